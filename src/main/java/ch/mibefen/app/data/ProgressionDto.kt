package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Progression picture of one plan item: how it progresses now and the styles to choose from.
 * Every field has a default; [available] false means the item offers no progression choice.
 */
@Serializable
data class ProgressionDto(
    val available: Boolean = false,
    val planId: String? = null,
    val itemName: String = "",
    val summary: String = "",
    val options: List<ProgressionOptionDto> = emptyList(),
)
