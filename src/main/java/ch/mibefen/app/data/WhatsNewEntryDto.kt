package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * One "What's new" entry. Only id must be present; [href] is an optional app-relative link and an
 * empty [surfaces] list means every platform.
 */
@Serializable
data class WhatsNewEntryDto(
    val id: String,
    val title: String = "",
    val body: String = "",
    val tag: String = "",
    val date: String = "",
    val href: String? = null,
    val surfaces: List<String> = emptyList(),
)
