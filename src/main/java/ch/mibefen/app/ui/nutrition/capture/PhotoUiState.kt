package ch.mibefen.app.ui.nutrition.capture

import ch.mibefen.app.data.DescribedFoodDto

/** Photo engine outcomes (parallel of [BarcodeUiState]). */
sealed interface PhotoUiState {
    /**
     * This is the initial state and the one resetPhoto returns to.
     */
    data object Idle : PhotoUiState
    data object Scanning : PhotoUiState      // scan in flight
    data object NoFood : PhotoUiState        // no food recognised
    data class Found(val food: DescribedFoodDto) : PhotoUiState
    /**
     * rateLimited is true only when the scan reports it, so the screen can tell throttling apart
     * from other failures.
     */
    data class Error(val rateLimited: Boolean) : PhotoUiState
}
