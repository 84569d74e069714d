/*
 * Holds one planned session item's logged sets, with separate done and synced flags.
 */
package ch.mibefen.app.data

data class LoggedItem(
    val plannedSessionItemId: String,
    val sets: List<LoggedSet>,
    val done: Boolean,
    val synced: Boolean
)
