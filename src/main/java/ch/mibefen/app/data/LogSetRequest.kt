/*
 * Serializable payload carrying one planned session item's logged sets, its done flag, load unit
 * and order.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LogSetRequest(
    val plannedSessionId: String,
    val plannedSessionItemId: String,
    val exerciseName: String,
    val itemOrder: Int,
    val actualDone: Boolean,
    val loadUnit: String,
    val loggedSets: List<LoggedSet>
)
