/*
 * Holds one plan week as a plain serializable value with no behaviour.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out when decoding; only weekKey must be present.
 */
@Serializable
data class PlanWeekDto(
    val weekKey: String,
    val label: String = "",
    val isCurrent: Boolean = false,
    val isDeload: Boolean = false,
    val sessionCount: Int = 0,
    val sessions: List<String> = emptyList()
)
