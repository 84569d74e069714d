/*
 * Fetches session history for the locale stored in preferences and publishes it as a state flow.
 * Construction starts the first fetch, and each later load call fetches again, keeping earlier
 * history if the new fetch fails.
 */
package ch.mibefen.app.ui.sessions

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.SessionHistoryRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Loads [SessionHistoryRepository.history] against the preference-resolved
 * locale. Calling [load] again retries or refreshes.
 */
class SessionHistoryViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = SessionHistoryRepository()
    private val prefs = AppPreferences(app)

    private val _state = MutableStateFlow(SessionHistoryUiState())
    val state: StateFlow<SessionHistoryUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        // The spinner shows only while no history exists yet, so a refresh keeps the old list
        // visible while it reloads.
        _state.update { it.copy(loading = it.history == null, error = false) }
        viewModelScope.launch {
            try {
                // Reads only the current locale value; later locale changes do not trigger a
                // reload.
                val locale = prefs.locale.first()
                _state.update { it.copy(loading = false, history = repo.history(locale), error = false) }
            } catch (_: Throwable) {
                // Any failure, including reading the locale, sets the error flag and leaves
                // history untouched.
                _state.update { it.copy(loading = false, error = true) }
            }
        }
    }
}
