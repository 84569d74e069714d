package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * A nutrition-profile write; [action] is required, every other field is optional.
 */
@Serializable
data class NutritionProfileWrite(
    val action: String,
    val goal: String? = null,
    val sex: String? = null,
    val age: Int? = null,
    val heightCm: Int? = null,
    val lifestyle: String? = null,
    val avgSteps: Int? = null,
    val calorieTarget: Double? = null,
    val proteinTarget: Double? = null,
    val carbsTarget: Double? = null,
    val fatTarget: Double? = null,
    val fluidTargetMl: Int? = null,
    val delta: Int? = null,
)
