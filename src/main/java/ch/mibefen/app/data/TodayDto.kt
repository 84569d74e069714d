/*
 * Bundles plan details, weekly progress counts, per-day entries and an optional session and brief
 * into one record that kotlinx.serialization can encode and decode.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when the input leaves out any field.
 */
@Serializable
data class TodayDto(
    val hasPlan: Boolean = false,
    val planTitle: String = "",
    val coachName: String = "",
    val weekLabel: String = "",
    val weekProgressPercent: Int = 0,
    val weekCompletedSessions: Int = 0,
    val weekTotalSessions: Int = 0,
    val nextSessionLabel: String = "",
    val weekDays: List<WeekDayDto> = emptyList(),
    val prevWeekDayKey: String? = null,
    val nextWeekDayKey: String? = null,
    val todaySession: SessionDto? = null,
    val weekBrief: WeekBriefDto? = null,
)
