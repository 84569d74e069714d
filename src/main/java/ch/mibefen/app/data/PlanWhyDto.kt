package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Transparency block: explains how/why the week is structured this way.
 * Fully optional; every field falls back to a default when absent.
 */
@Serializable
data class PlanWhyDto(
    val headline: String? = null,
    val summary: String? = null,
    val primaryMethod: String? = null,
    val secondaryMethods: List<String> = emptyList(),
    val weeklyFocus: String? = null,
    val progressionStyle: String? = null,
    val equipmentSummary: String? = null,
    val motivationQuote: String? = null,
)
