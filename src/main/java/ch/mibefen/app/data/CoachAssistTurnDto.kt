/*
 * Holds one turn as a role string plus its text, serializable with kotlinx.serialization.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CoachAssistTurnDto(val role: String, val text: String)
