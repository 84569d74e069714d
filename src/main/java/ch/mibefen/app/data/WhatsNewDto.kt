/*
 * Serializable what's-new payload; missing fields default to revision 0 and no entries.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WhatsNewDto(
    val revision: Int = 0,
    val entries: List<WhatsNewEntryDto> = emptyList(),
)
