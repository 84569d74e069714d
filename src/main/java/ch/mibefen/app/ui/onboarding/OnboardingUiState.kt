package ch.mibefen.app.ui.onboarding

import ch.mibefen.app.data.OnboardingCoachDto
import ch.mibefen.app.data.OnboardingGoalDto
import ch.mibefen.app.data.OnboardingPreviewDto

/**
 * Onboarding flow state. It starts on the goal step; experience defaults to "beginner", the same
 * default as OnboardingRequest. A blank selectedCoachSlug means no coach is chosen.
 */
data class OnboardingUiState(
    val step: OnboardingStep = OnboardingStep.Goal,
    // Catalog or preview call failed; the screen offers retry().
    val error: Boolean = false,
    val goalsLoading: Boolean = false,
    val goals: List<OnboardingGoalDto> = emptyList(),
    val selectedGoal: OnboardingGoalDto? = null,
    val coachesLoading: Boolean = false,
    val coaches: List<OnboardingCoachDto> = emptyList(),
    val selectedCoachSlug: String = "",
    val experience: String = "beginner",
    val previewLoading: Boolean = false,
    // The preview reply; ok = false means the backend refused it (or refused the confirm).
    val preview: OnboardingPreviewDto? = null,
    val confirming: Boolean = false,
)
