package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Nutrient fields are null when unknown rather than zero; omitted fields fall back to a snacks
 * meal, manual source and one portion.
 */
@Serializable
data class AddFoodRequest(
    val name: String,
    val meal: String = "snacks",
    val source: String = "manual",
    val calories: Double? = null,
    val proteinGrams: Double? = null,
    val carbsGrams: Double? = null,
    val fatGrams: Double? = null,
    val saltGrams: Double? = null,
    /** Number of servings of this item (0.5 / 1 / 1.5 ...). */
    val portion: Double = 1.0,
    /** NOVA ultra-processing group (1-4), when known. */
    val novaGroup: Int? = null,
)
