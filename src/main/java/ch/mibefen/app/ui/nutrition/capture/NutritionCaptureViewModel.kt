package ch.mibefen.app.ui.nutrition.capture

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ch.mibefen.app.data.Analytics
import ch.mibefen.app.data.BarcodeLookup
import ch.mibefen.app.data.NutritionCaptureRepository
import ch.mibefen.app.data.PhotoScan
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * View model for the shared capture engines. A detected barcode is looked up once, the result
 * is exposed as state, and the engine stays put until it is reset.
 */
class NutritionCaptureViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = NutritionCaptureRepository()

    private val _barcode = MutableStateFlow<BarcodeUiState>(BarcodeUiState.Scanning)
    val barcode: StateFlow<BarcodeUiState> = _barcode.asStateFlow()

    private val _photo = MutableStateFlow<PhotoUiState>(PhotoUiState.Idle)
    val photo: StateFlow<PhotoUiState> = _photo.asStateFlow()

    /**
     * Returning to Scanning is the only way to accept another detection, since every other state
     * makes onBarcodeDetected return early.
     */
    fun resetBarcode() { _barcode.value = BarcodeUiState.Scanning }

    /** Only acted on while Scanning; later detections are ignored until reset. */
    fun onBarcodeDetected(code: String, fallbackName: String) {
        // Because the guard and the LookingUp write run on the caller's thread before any
        // suspension, a burst of detections from the camera starts only one lookup.
        if (_barcode.value !is BarcodeUiState.Scanning) return
        _barcode.value = BarcodeUiState.LookingUp(code)
        viewModelScope.launch {
            // Each lookup outcome maps to exactly one terminal state, and the engine stays there
            // until resetBarcode is called.
            _barcode.value = when (val r = repo.lookupBarcode(code, fallbackName)) {
                is BarcodeLookup.Found -> {
                    // Analytics records only successful lookups, not misses or errors.
                    Analytics.capture("nutrition_barcode_scanned")
                    BarcodeUiState.Found(r.hit)
                }
                BarcodeLookup.NotFound -> BarcodeUiState.NotFound
                BarcodeLookup.Error -> BarcodeUiState.Error
            }
        }
    }

    fun resetPhoto() { _photo.value = PhotoUiState.Idle }

    /** The photo couldn't be used → surface a plain, not rate-limited error. */
    fun onPhotoUnreadable() { _photo.value = PhotoUiState.Error(rateLimited = false) }

    /** Sends a data: URL to the photo scan and maps the outcome to a UI state. */
    fun scanPhoto(dataUrl: String) {
        // Unlike the barcode engine, there is no guard here, so a second call while Scanning
        // starts another request and the last one to finish sets the state.
        _photo.value = PhotoUiState.Scanning
        viewModelScope.launch {
            _photo.value = when (val r = repo.describePhoto(dataUrl)) {
                is PhotoScan.Found -> {
                    Analytics.capture("nutrition_photo_scanned")
                    PhotoUiState.Found(r.food)
                }
                PhotoScan.NoFood -> PhotoUiState.NoFood
                is PhotoScan.Error -> PhotoUiState.Error(rateLimited = r.rateLimited)
            }
        }
    }
}
