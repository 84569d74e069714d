package ch.mibefen.app.ui.review

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ch.mibefen.app.data.Analytics
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.ReviewFeedbackDto
import ch.mibefen.app.data.ReviewRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ReviewViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ReviewRepository()
    private val prefs = AppPreferences(app)
    private val _state = MutableStateFlow(ReviewUiState())
    val state: StateFlow<ReviewUiState> = _state.asStateFlow()

    // Plan id pinned by the first start() call; later calls are ignored.
    private var started = false
    private var pinnedPlanId: String? = null

    /** Start loading the review for one plan. Idempotent: only the first call
     *  has an effect. */
    fun start(planId: String?) {
        // Later calls, even with a different plan id, neither reload nor change the pinned plan.
        if (started) return
        started = true
        pinnedPlanId = planId
        load()
    }

    fun load() {
        // Only show the loading state while no review is on screen yet.
        _state.update { it.copy(loading = it.review == null, loadFailed = false) }
        viewModelScope.launch {
            try {
                // Only the locale value current at load time is used; later locale changes do not
                // trigger a reload.
                val locale = prefs.locale.first()
                val r = repo.review(locale, planId = pinnedPlanId)
                _state.update { s ->
                    // A submitted feedback pre-fills the form on the first load
                    // only; later reloads keep the edits already in progress.
                    val sf = r.submittedFeedback
                    // The fresh check runs inside update, against the state current at that
                    // moment, so a review set by a concurrent load counts as already loaded.
                    val fresh = s.review == null
                    s.copy(
                        loading = false, loadFailed = false, review = r,
                        enjoyment = if (fresh) (sf?.enjoyment ?: "") else s.enjoyment,
                        workload = if (fresh) sf?.workloadSustainable
                            else s.workload,
                        pain = if (fresh) (sf?.pain ?: "") else s.pain,
                        goalDirection = if (fresh) (sf?.goalDirection ?: "")
                            else s.goalDirection,
                    )
                }
            } catch (e: Throwable) {
                // A failed reload keeps the review already on screen and only reports a failure
                // when there is nothing to show.
                _state.update { s -> s.copy(loading = false,
                    loadFailed = s.review == null) }
            }
        }
    }

    /**
     * Each edit clears saved, so the saved indicator only ever reflects the current form values.
     */
    fun onEnjoymentChange(v: String) =
        _state.update { it.copy(enjoyment = v, saved = false) }
    fun onWorkloadChange(v: String) =
        _state.update { it.copy(workload = v, saved = false) }
    fun onPainChange(v: String) =
        _state.update { it.copy(pain = v, saved = false) }
    fun onGoalDirectionChange(v: String) =
        _state.update { it.copy(goalDirection = v, saved = false) }

    fun save() {
        // Without a loaded review, save does nothing and leaves the state untouched.
        val review = _state.value.review ?: return
        // Only a non-blank plan id of the loaded review is a valid target.
        val targetPlanId = review.planId?.takeIf { it.isNotBlank() } ?: return
        _state.update { it.copy(saving = true, saved = false) }
        viewModelScope.launch {
            // Submit the form values as they are when the request starts.
            val submitted = _state.value
            val ok = runCatching {
                repo.submitFeedback(targetPlanId, ReviewFeedbackDto(
                    enjoyment = submitted.enjoyment, workloadSustainable = submitted.workload,
                    pain = submitted.pain, goalDirection = submitted.goalDirection))
            }.getOrDefault(false)
            if (ok) Analytics.capture("plan_review_submitted")
            // saved becomes true only after a successful submit; any setter resets it to false.
            _state.update { it.copy(saving = false, saved = ok) }
        }
    }

    /** Asks the server to prepare the next block for the reviewed plan; the
     *  result is kept as a preview until it is confirmed or discarded. */
    fun prepareNextBlock() {
        val review = _state.value.review ?: return
        // Only a non-blank plan id of the loaded review is a valid target.
        val targetPlanId = review.planId?.takeIf { it.isNotBlank() } ?: return
        // An earlier action failure is cleared as soon as a new attempt starts.
        _state.update { it.copy(preparingNext = true, actionFailed = false) }
        viewModelScope.launch {
            val locale = prefs.locale.first()
            val resp = runCatching { repo.prepareNextBlock(targetPlanId, "continue", locale) }
                .getOrNull()
            // A response with ok false counts as a failure, the same as a thrown call.
            if (resp != null && resp.ok) {
                Analytics.capture("plan_next_block_prepared")
                _state.update { it.copy(preparingNext = false,
                    continuation = resp.continuation,
                    previewPlanId = resp.previewPlanId) }
            } else {
                // A failed or rejected preparation leaves no preview behind.
                _state.update { it.copy(preparingNext = false, actionFailed = true) }
            }
        }
    }

    /** Confirms the prepared preview; onStarted runs only if the server
     *  accepted it. */
    fun confirmNextBlock(onStarted: () -> Unit) {
        val preview = _state.value.previewPlanId ?: return
        _state.update { it.copy(confirming = true, actionFailed = false) }
        viewModelScope.launch {
            val ok = runCatching { repo.confirmNextBlock(preview) }.getOrDefault(false)
            _state.update { it.copy(confirming = false) }
            if (ok) Analytics.capture("plan_next_block_started")
            // confirming is already cleared when onStarted runs, and the preview ids stay set
            // after a successful confirm.
            if (ok) onStarted() else _state.update { it.copy(actionFailed = true) }
        }
    }

    /** Drops the prepared preview locally and asks the server to discard it. */
    fun discardNextBlock() {
        val preview = _state.value.previewPlanId ?: return
        // The preview is cleared locally before the server call; the result or failure of the
        // discard request is ignored.
        _state.update { it.copy(continuation = null, previewPlanId = null, actionFailed = false) }
        viewModelScope.launch { runCatching { repo.discardNextBlock(preview) } }
    }

}
