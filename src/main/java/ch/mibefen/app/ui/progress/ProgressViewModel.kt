package ch.mibefen.app.ui.progress

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.BffClient
import ch.mibefen.app.data.PlanRepository
import ch.mibefen.app.data.SessionHistoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads the progress summary from the BFF and, best-effort, the session history for the
 * stored locale.
 */
class ProgressViewModel(app: Application) : AndroidViewModel(app) {
  private val sessions = SessionHistoryRepository()
  private val plans = PlanRepository()
  private val prefs = AppPreferences(app)

  private val _state = MutableStateFlow(ProgressUiState())
  val state: StateFlow<ProgressUiState> = _state.asStateFlow()

  init {
    load()
  }

  fun load() {
    // A retry keeps the old progress on screen and shows the spinner only when nothing has loaded
    // yet.
    _state.update { it.copy(loading = it.progress == null, error = null) }
    viewModelScope.launch {
      try {
        // The earlier error is cleared only after the fetch succeeds, and any failure leaves the
        // last progress in place.
        _state.update { it.copy(loading = false, progress = BffClient.progress(), error = null) }
      } catch (e: Throwable) {
        // BffClient throws IllegalStateException when no session cookie is stored.
        _state.update { st -> st.copy(loading = false, error = if (e is IllegalStateException) ProgressError.SessionExpired else ProgressError.Message("Couldn't load progress. Pull to retry.")) }
      }
    }
    // History loads on its own coroutine, so a failure or slow response there never blocks or
    // fails the progress load.
    viewModelScope.launch {
      runCatching { sessions.history(prefs.locale.first()) }
        .getOrNull()
        ?.let { h -> _state.update { it.copy(history = h) } }
    }
    // The current plan, for the menu's archive entry; without one (or on failure) the entry hides.
    viewModelScope.launch {
      val plan = runCatching { plans.detail(prefs.locale.first()) }.getOrNull()
      _state.update { it.copy(plan = plan?.takeIf { p -> !p.planId.isNullOrBlank() }) }
    }
  }

  /** Archives the current plan, then reloads so the menu follows the plan that is current now. */
  fun archivePlan() {
    val id = _state.value.plan?.planId ?: return
    viewModelScope.launch {
      runCatching { plans.manage("archive", id) }
      load()
    }
  }
}
