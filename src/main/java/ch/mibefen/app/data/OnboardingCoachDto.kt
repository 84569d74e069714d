/*
 * One onboarding coach; only slug must be present, and missing fields take defaults.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingCoachDto(
    val slug: String,
    val name: String = "",
    val avatarUrl: String? = null,
    val tagline: String = "",
    val recommended: Boolean = false,
)
