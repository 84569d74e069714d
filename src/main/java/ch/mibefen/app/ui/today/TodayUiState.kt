package ch.mibefen.app.ui.today

import ch.mibefen.app.data.LoggedItem
import ch.mibefen.app.data.TodayDto

/**
 * Starts loading with nothing loaded. isLoading drives the full-screen spinner, isRefreshing only
 * the pull indicator.
 */
data class TodayUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val today: TodayDto? = null,
    val error: String? = null,
    /** Logged items of the shown session, by plannedSessionItemId. */
    val logged: Map<String, LoggedItem> = emptyMap(),
    /** Outbox entries not yet delivered. */
    val pendingCount: Int = 0,
    val restTimer: RestTimerState? = null,
    val summary: SessionSummary? = null,
)
