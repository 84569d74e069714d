package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; a missing id fails decoding, while name falls back to an empty string.
 */
@Serializable
data class OnboardingGoalDto(
    val id: String,
    val name: String = "",
)
