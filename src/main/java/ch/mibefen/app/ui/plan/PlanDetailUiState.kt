/*
 * Holds one immutable snapshot of the plan detail screen; the view model replaces it through copy
 * on each change.
 */
package ch.mibefen.app.ui.plan

import ch.mibefen.app.data.PlanDto
import ch.mibefen.app.data.PlanSummaryDto

/**
 * Starts in loading with no plan; error is set only when a load fails while no plan is held.
 */
data class PlanDetailUiState(
    val loading: Boolean = true,
    val plan: PlanDto? = null,
    val error: Boolean = false,
    val busy: Boolean = false, // pause/resume/delete in flight
    val plans: List<PlanSummaryDto> = emptyList(),
)
