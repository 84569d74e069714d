/*
 * Holds the list of search hits; a missing results field decodes to an empty list.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class FoodSearchResponse(
    val results: List<FoodSearchHitDto> = emptyList(),
)
