/*
 * Holds one day of a week view as serializable data, where only dateKey must be supplied.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, any field missing from the input takes its default shown here.
 */
@Serializable
data class WeekDayDto(
    val dateKey: String,
    val dayLabel: String = "",
    val hasSession: Boolean = false,
    val sessionType: String = "",
    val completed: Boolean = false,
    val isToday: Boolean = false,
    val isSelected: Boolean = false,
    val session: SessionDto? = null,
)
