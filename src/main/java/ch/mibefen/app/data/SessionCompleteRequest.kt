/*
 * Serializable wrapper for one planned session id, required when decoding.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionCompleteRequest(
    val plannedSessionId: String,
)
