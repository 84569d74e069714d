package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/** One logged set. Values are kept as Strings. */
@Serializable
data class LoggedSet(
    val type: String = "working",
    val weight: String = "",
    val reps: String = "",
    val rpe: String = "",
    val done: Boolean = false,
)
