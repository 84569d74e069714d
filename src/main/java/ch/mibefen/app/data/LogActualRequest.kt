package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Body of POST /api/mobile/v1/log-set for an item logged without sets: free-text actuals and the
 * done flag. completion is 1 when the item is marked done, otherwise null.
 */
@Serializable
data class LogActualRequest(
    val plannedSessionId: String,
    val plannedSessionItemId: String,
    val exerciseName: String,
    val itemOrder: Int,
    val done: Boolean = false,
    val actualDuration: String = "",
    val load: String = "",
    val rpe: String = "",
    val notesText: String = "",
    val completion: Int? = null,
)
