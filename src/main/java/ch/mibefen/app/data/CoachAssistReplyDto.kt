package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/** Response of POST /api/mobile/v1/coach-assist. */
@Serializable
data class CoachAssistReplyDto(
    val ok: Boolean = false,
    val reply: String = "",
    val source: String = "",
    val planChanged: Boolean = false,
    val error: String? = null,
)
