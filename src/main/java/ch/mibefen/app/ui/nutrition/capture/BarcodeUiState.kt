package ch.mibefen.app.ui.nutrition.capture

import ch.mibefen.app.data.FoodSearchHitDto

/** Barcode engine outcomes (parallel of [PhotoUiState]). */
sealed interface BarcodeUiState {
    /** The initial state and the one resetBarcode returns to; the only one that accepts a detection. */
    data object Scanning : BarcodeUiState
    /**
     * Only Scanning accepts a detection, so a code detected while a lookup runs is not looked up.
     */
    data class LookingUp(val code: String) : BarcodeUiState   // lookup in flight
    data class Found(val hit: FoodSearchHitDto) : BarcodeUiState
    data object NotFound : BarcodeUiState
    data object Error : BarcodeUiState
}
