package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * A nutrition-profile write; [kind] is required, every other field is optional.
 */
@Serializable
data class NutritionProfileWrite(
    val kind: String,
    val goal: String? = null,
    val sex: String? = null,
    val age: Int? = null,
    val heightCm: Int? = null,
    val lifestyle: String? = null,
    val avgSteps: Int? = null,
    val calories: Double? = null,
    val proteinGrams: Double? = null,
    val carbsGrams: Double? = null,
    val fatGrams: Double? = null,
    val fluidMl: Int? = null,
    val delta: Int? = null,
)
