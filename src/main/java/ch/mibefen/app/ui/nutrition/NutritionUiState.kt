/*
 * Holds the nutrition screen state, with separate flags for saving, food search and history
 * loading, so each can be shown while the day's data stays in place.
 */
package ch.mibefen.app.ui.nutrition

import ch.mibefen.app.data.FoodSearchHitDto
import ch.mibefen.app.data.NutritionDto
import ch.mibefen.app.data.NutritionHistoryDto

data class NutritionUiState(
    val loading: Boolean = true,
    val day: NutritionDto? = null,
    val error: String? = null,
    val saving: Boolean = false,
    val searching: Boolean = false,
    val searchResults: List<FoodSearchHitDto> = emptyList(),
    /** Adherence history. */
    val history: NutritionHistoryDto? = null,
    val historyLoading: Boolean = false,
)
