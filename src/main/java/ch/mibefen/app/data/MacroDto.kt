/*
 * Serializable record of a current value, with an optional target and remaining amount, plus a
 * status.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MacroDto(
    val current: Double = 0.0,
    val target: Double? = null,
    val status: String = "no_target",
    val remaining: Double? = null,
)
