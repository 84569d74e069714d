package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * A missing goals key decodes as an empty list rather than an error.
 */
@Serializable
data class OnboardingGoalsResponse(val goals: List<OnboardingGoalDto> = emptyList())
