package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply carrying only ok and error still decodes; planId is the
 * id of the plan the confirm created and activated.
 */
@Serializable
data class OnboardingConfirmResponse(
    val ok: Boolean = false,
    val error: String = "",
    val planId: String = "",
)
