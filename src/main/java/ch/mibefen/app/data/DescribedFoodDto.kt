package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * The food a meal photo was recognised as, with estimated macros for the pictured portion.
 * `found:false` means nothing was recognised; every field has a default.
 */
@Serializable
data class DescribedFoodDto(
    val found: Boolean = false,
    val name: String = "",
    val calories: Double? = null,
    val protein: Double? = null,
    val carbs: Double? = null,
    val fat: Double? = null,
)
