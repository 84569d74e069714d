package ch.mibefen.app.ui.sessions

import ch.mibefen.app.data.SessionHistoryDto

/**
 * Session history screen state.
 *
 * [history] is null until the first successful fetch, then retained across a
 * failed refresh rather than wiped. [error] tracks the most recent fetch
 * attempt's failure so the UI can surface it without losing [history].
 */
data class SessionHistoryUiState(
    val loading: Boolean = true,
    val history: SessionHistoryDto? = null,
    val error: Boolean = false,
)
