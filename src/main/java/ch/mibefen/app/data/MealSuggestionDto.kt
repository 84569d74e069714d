package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * A suggested meal with explicit macros; every field has a default, so a sparse entry decodes.
 */
@Serializable
data class MealSuggestionDto(
    val title: String = "",
    val meal: String = "snacks",
    val calories: Double? = null,
    val protein: Double? = null,
    val carbs: Double? = null,
    val fat: Double? = null,
)
