/*
 * Serializable block record; guidance and items fall back to empty when missing from input.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BlockDto(
    val id: String,
    val title: String,
    val blockType: String,
    val guidance: String = "",
    val items: List<ItemDto> = emptyList()
)
