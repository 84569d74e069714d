/*
 * Fetches what's-new entries for the stored locale, keeps those meant for Android and publishes
 * them as WhatsNewUiState. Creating the ViewModel starts the first load, and load can be called
 * again to refresh or retry.
 */
package ch.mibefen.app.ui.whatsnew

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.BffClient
import ch.mibefen.app.data.WhatsNewDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WhatsNewViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = AppPreferences(app)

    private val _state = MutableStateFlow(WhatsNewUiState())
    val state: StateFlow<WhatsNewUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // The loading flag is set only while no entries exist yet, so a reload keeps the current
        // list on screen; any earlier error is cleared.
        _state.update { it.copy(isLoading = it.entries.isEmpty(), error = null) }
        viewModelScope.launch {
            try {
                val locale = prefs.locale.first()
                val dto = BffClient.getJson<WhatsNewDto>("/api/mobile/v1/whats-new", mapOf("locale" to locale))
                // An entry with an empty surfaces list counts for every platform; otherwise it
                // must name android.
                val surfaceEntries = dto.entries.filter {
                    it.surfaces.isEmpty() || "android" in it.surfaces
                }
                // The revision is saved as seen only after this state update, and never if the
                // request or parsing throws.
                _state.update {
                    it.copy(
                        isLoading = false,
                        entries = surfaceEntries,
                        revision = dto.revision,
                        error = null,
                    )
                }
                // Remember the revision that has now been shown.
                prefs.setWhatsNewSeenRevision(dto.revision)
            } catch (_: Throwable) {
                // On failure the earlier entries and revision stay; loading ends and an error text
                // is set.
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = "whats-new load failed",
                    )
                }
            }
        }
    }
}
