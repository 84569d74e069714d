package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Nutrient fields are null when unknown rather than zero; omitted fields fall back to a snacks
 * meal, manual confidence and one serving.
 */
@Serializable
data class AddFoodRequest(
    val description: String,
    val meal: String = "snacks",
    val confidence: String = "manual",
    val calories: Double? = null,
    val protein: Double? = null,
    val carbs: Double? = null,
    val fat: Double? = null,
    val salt: Double? = null,
    /** Number of servings of this item (0.5 / 1 / 1.5 ...). */
    val servings: Double = 1.0,
    /** NOVA ultra-processing group (1-4), when known. */
    val novaGroup: Int? = null,
)
