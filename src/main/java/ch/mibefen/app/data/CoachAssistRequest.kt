package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/** Body of POST /api/mobile/v1/coach-assist. */
@Serializable
data class CoachAssistRequest(
    val message: String,
    /** Earlier turns of the conversation. */
    val history: List<CoachAssistTurnDto> = emptyList(),
)
