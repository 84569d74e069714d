/*
 * Holds a serializable onboarding preview: a success flag, error text, plan and coach details,
 * counts, method names and sample sessions.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field; a missing ok then
 * reads as false.
 */
@Serializable
data class OnboardingPreviewDto(
    val ok: Boolean = false,
    val error: String = "",
    val planTitle: String = "",
    val coachName: String = "",
    val coachPhilosophy: String? = null,
    val blockCount: Int = 0,
    val weekCount: Int = 0,
    val sessionCount: Int = 0,
    val methods: List<String> = emptyList(),
    val sampleSessions: List<OnboardingSampleSessionDto> = emptyList(),
)
