package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/** One progression style alternative. */
@Serializable
data class ProgressionOptionDto(
    val style: String,
    val label: String = "",
    val what: String = "",
    val isCurrent: Boolean = false,
    val isCoachPick: Boolean = false,
)
