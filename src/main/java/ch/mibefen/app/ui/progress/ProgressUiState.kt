package ch.mibefen.app.ui.progress

import ch.mibefen.app.data.ProgressDto
import ch.mibefen.app.data.SessionHistoryDto

/** Screen state. [history] is best-effort. */
data class ProgressUiState(
  val loading: Boolean = true,
  val progress: ProgressDto? = null,
  val history: SessionHistoryDto? = null,
  val error: String? = null,
)
