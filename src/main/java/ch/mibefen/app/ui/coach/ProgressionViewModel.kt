/*
 * Loads one progression item for the given item and plan ids in the stored locale and exposes it
 * as a StateFlow of ProgressionUiState. Saving a main method sends it for the plan of the loaded
 * data and, on success, calls the caller's callback and reloads. Load and save both run in
 * viewModelScope, so their results are dropped once the ViewModel is cleared.
 */
package ch.mibefen.app.ui.coach

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ch.mibefen.app.data.Analytics
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.ProgressionRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Loads a progression item with its controls and saves the chosen main method. */
class ProgressionViewModel(
    app: Application,
    private val itemId: String?,
    private val planId: String?,
) : AndroidViewModel(app) {
    private val repo = ProgressionRepository()
    private val prefs = AppPreferences(app)
    private val _state = MutableStateFlow(ProgressionUiState())
    val state: StateFlow<ProgressionUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        // The loading flag is set only while no data exists yet, so a reload after a save keeps
        // the old detail on screen instead of a spinner.
        _state.update { it.copy(loading = it.data == null, failed = false) }
        viewModelScope.launch {
            // The locale is read once per load, so a later locale change shows up only on the next
            // call to load.
            val locale = prefs.locale.first()
            // Any repository failure becomes null, so errors and missing items both end up as
            // failed.
            val data = runCatching { repo.get(itemId, planId, locale) }.getOrNull()
            _state.update { it.copy(loading = false, data = data, failed = data == null) }
        }
    }

    /** Persists a control change, then reloads. */
    fun save(mainMethod: String, onChanged: () -> Unit) {
        // The plan id comes from the loaded data, not the constructor, so a save before loading
        // finishes or with a blank id returns without any state change.
        val planId = _state.value.data?.planId?.takeIf { it.isNotBlank() } ?: return
        _state.update { it.copy(saving = true, savedCount = null, saveError = false) }
        Analytics.capture("progression_method_changed")
        viewModelScope.launch {
            val res = runCatching { repo.save(planId, mainMethod) }.getOrNull()
            // A thrown exception (null result) and a response with ok false both end as saveError.
            if (res != null && res.ok) {
                _state.update { it.copy(saving = false, savedCount = res.itemsChanged) }
                onChanged()
                load()        // reload the detail
            } else {
                _state.update { it.copy(saving = false, saveError = true) }
            }
        }
    }

    companion object {
        fun factory(itemId: String?, planId: String?): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                ProgressionViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application, itemId, planId)
            }
        }
    }
}
