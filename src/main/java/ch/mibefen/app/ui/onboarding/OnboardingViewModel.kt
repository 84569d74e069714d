/*
 * Runs a three-step onboarding flow (Goal, Coach, Preview) and keeps all screen data in one state
 * flow that the UI observes. Each step fetches from the repository in viewModelScope, passing the
 * locale read from preferences at call time. Every fetch first sets its loading flag and clears
 * error, then on failure clears the flag and sets error, which retry uses to rerun the current
 * step's call. The flow ends when confirm succeeds and passes the new plan id to the caller's
 * callback.
 */
package ch.mibefen.app.ui.onboarding

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ch.mibefen.app.data.Analytics
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.OnboardingGoalDto
import ch.mibefen.app.data.OnboardingRepository
import ch.mibefen.app.data.OnboardingRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Drives the meta-onboarding. Catalog failures surface the retryable error state. */
class OnboardingViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = OnboardingRepository()
    private val prefs = AppPreferences(app)

    /**
     * All changes go through update with copy, so each write replaces the whole state atomically
     * and collectors see complete snapshots.
     */
    private val _state = MutableStateFlow(OnboardingUiState())
    val state: StateFlow<OnboardingUiState> = _state.asStateFlow()

    init {
        Analytics.capture("onboarding_started")
        loadGoals()
    }

    /**
     * Takes only the current preference value, so a locale change during the flow applies to the
     * next request.
     */
    private suspend fun locale(): String = prefs.locale.first()

    /** Load (or retry-load) the goal catalog. */
    fun loadGoals() {
        _state.update { it.copy(goalsLoading = true, error = false) }
        viewModelScope.launch {
            runCatching { repo.goals(locale()) }
                .onSuccess { goals -> _state.update { it.copy(goalsLoading = false, goals = goals) } }
                .onFailure { _state.update { it.copy(goalsLoading = false, error = true) } }
        }
    }

    /** Select a goal and advance to the coach step. */
    fun selectGoal(goal: OnboardingGoalDto) {
        Analytics.capture("onboarding_goal_selected", mapOf("goal" to goal.id))
        // Clearing the old list and slug stops a coach from a previously chosen goal from staying
        // selected until the new list arrives.
        _state.update { it.copy(step = OnboardingStep.Coach, selectedGoal = goal, coaches = emptyList(), selectedCoachSlug = "") }
        loadCoaches(goal.id)
    }

    private fun loadCoaches(goalId: String) {
        _state.update { it.copy(coachesLoading = true, error = false) }
        viewModelScope.launch {
            runCatching { repo.coaches(goalId, locale()) }
                .onSuccess { coaches ->
                    // Prefer the backend-recommended coach, else the first in the list, else none.
                    val preselect = coaches.firstOrNull { it.recommended }?.slug
                        ?: coaches.firstOrNull()?.slug
                        ?: ""
                    // For example, coaches [a, b(recommended)] preselect "b", while an empty list
                    // leaves "", which buildPreview and confirm treat as no coach and return
                    // early.
                    _state.update {
                        it.copy(coachesLoading = false, coaches = coaches, selectedCoachSlug = preselect)
                    }
                }
                .onFailure { _state.update { it.copy(coachesLoading = false, error = true) } }
        }
    }

    fun selectCoach(slug: String) = _state.update { it.copy(selectedCoachSlug = slug) }

    fun selectExperience(level: String) = _state.update { it.copy(experience = level) }

    /** Advance to the plan preview (calls the backend preview endpoint). */
    fun buildPreview() {
        // This snapshot is captured before the coroutine starts, so the request sends the
        // experience value as it was at this moment.
        val s = _state.value
        val goal = s.selectedGoal ?: return
        val coach = s.selectedCoachSlug.takeIf { it.isNotBlank() } ?: return
        Analytics.capture("onboarding_coach_selected", mapOf("goal" to goal.id, "coach_slug" to coach))
        // The step advances and the old preview is cleared before the request, so the Preview step
        // shows loading rather than stale data.
        _state.update { it.copy(step = OnboardingStep.Preview, previewLoading = true, preview = null, error = false) }
        viewModelScope.launch {
            val result = runCatching {
                repo.preview(OnboardingRequest(goal.id, coach, s.experience), locale())
            }
            result
                .onSuccess { dto ->
                    if (dto.ok) {
                        Analytics.capture("onboarding_plan_previewed", mapOf("coach_slug" to coach))
                        _state.update { it.copy(previewLoading = false, preview = dto) }
                    } else {
                        _state.update { it.copy(previewLoading = false, preview = dto) }
                    }
                }
                .onFailure { _state.update { it.copy(previewLoading = false, error = true) } }
        }
    }

    /** Activate the plan (calls the backend confirm endpoint) and hand the new plan id to [onActivated]. */
    fun confirm(onActivated: (String) -> Unit) {
        val s = _state.value
        val goal = s.selectedGoal ?: return
        val coach = s.selectedCoachSlug.takeIf { it.isNotBlank() } ?: return
        _state.update { it.copy(confirming = true, error = false) }
        viewModelScope.launch {
            val result = runCatching {
                repo.confirm(OnboardingRequest(goal.id, coach, s.experience), locale())
            }
            // A thrown exception becomes null and sets error, while a response with ok false
            // leaves error false and marks the stored preview not ok, so the two outcomes stay
            // apart.
            val confirm = result.getOrNull()
            if (confirm != null && confirm.ok) {
                Analytics.capture("onboarding_plan_activated", mapOf("coach_slug" to coach))
                _state.update { it.copy(confirming = false) }
                // Called only after confirming is cleared, on the coroutine launched in
                // viewModelScope.
                onActivated(confirm.planId)
            } else {
                _state.update {
                    it.copy(
                        confirming = false,
                        error = confirm == null,
                        preview = if (confirm != null) it.preview?.copy(ok = false) else it.preview,
                    )
                }
            }
        }
    }

    /** Handle back navigation inside the flow. Returns false when at the first step. */
    fun back(): Boolean {
        val current = _state.value
        return when (current.step) {
            OnboardingStep.Goal -> false
            OnboardingStep.Coach -> { _state.update { it.copy(step = OnboardingStep.Goal) }; true }
            // Going back from Preview drops the preview and error but keeps the chosen goal and
            // coach, so the Coach step reopens with the same selection.
            OnboardingStep.Preview -> { _state.update { it.copy(step = OnboardingStep.Coach, error = false, preview = null) }; true }
        }
    }

    /** Re-run the call for the current step after a failure. */
    fun retry() {
        when (_state.value.step) {
            OnboardingStep.Goal -> loadGoals()
            // Without a selected goal there is nothing to reload, so the call does nothing.
            OnboardingStep.Coach -> _state.value.selectedGoal?.let { loadCoaches(it.id) }
            // buildPreview checks goal and coach again, so a retry cannot send an incomplete
            // request.
            OnboardingStep.Preview -> buildPreview()
        }
    }
}
