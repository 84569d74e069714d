package ch.mibefen.app.ui.progress

import ch.mibefen.app.data.PlanDto
import ch.mibefen.app.data.ProgressDto
import ch.mibefen.app.data.SessionHistoryDto

/** Screen state. [history] and [plan] (the current plan, for the menu) are best-effort. */
data class ProgressUiState(
  val loading: Boolean = true,
  val progress: ProgressDto? = null,
  val history: SessionHistoryDto? = null,
  val error: ProgressError? = null,
  val plan: PlanDto? = null,
)
