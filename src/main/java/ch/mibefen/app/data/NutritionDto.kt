package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * The nutrition day as the BFF reports it: macros against targets, the logged foods, water,
 * body weight, the goal profile and meal suggestions. Every field has a default, so a partial
 * response decodes.
 */
@Serializable
data class NutritionDto(
    val date: String = "",
    val calories: MacroDto = MacroDto(),
    val protein: MacroDto = MacroDto(),
    val carbs: MacroDto = MacroDto(),
    val fat: MacroDto = MacroDto(),
    val foods: List<FoodEntryDto> = emptyList(),
    val waterMl: Int = 0,
    val fluidTargetMl: Int? = null,
    val weightKg: Double? = null,
    val profile: NutritionProfileDto = NutritionProfileDto(),
    val suggestions: List<MealSuggestionDto> = emptyList(),
)

/** One logged food of the day; [id] is what a delete names. */
@Serializable
data class FoodEntryDto(
    val id: String,
    val description: String = "",
    val meal: String = "snacks",
    val confidence: String = "manual",
    val calories: Double? = null,
    val protein: Double? = null,
    val carbs: Double? = null,
    val fat: Double? = null,
)
