package ch.mibefen.app.data

import kotlinx.serialization.Serializable

// Nutrition profile as sent by the backend. Every field has a default, so a
// missing field reads as the default instead of failing the decode.
@Serializable
data class NutritionProfileDto(
    val goal: String? = null,
    val intent: String = "maintain",
    val sex: String? = null,
    val age: Int? = null,
    val heightCm: Int? = null,
    val lifestyle: String? = null,
    val avgSteps: Int? = null,
    val adaptiveKcalDelta: Int? = null,
    val manualCalories: Double? = null,
    val manualProtein: Double? = null,
    val manualCarbs: Double? = null,
    val manualFat: Double? = null,
    val fluidTargetMl: Int? = null,
    val calorieSource: String? = null,
    val effCalories: Double? = null,
)
