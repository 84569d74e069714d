/*
 * Serializable onboarding payload of goal, coach slug and experience, which defaults to "beginner"
 * when omitted.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingRequest(
    val goal: String,
    val coachSlug: String,
    val experience: String = "beginner"
)
