package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply for a user without a plan (hasPlan false, no planId)
 * still decodes; absent nested blocks decode to their empty defaults.
 */
@Serializable
data class PlanDto(
    val hasPlan: Boolean = false,
    val planId: String = "",
    val name: String = "",
    val planTitle: String = "",
    val status: String = "",
    val totalWeeks: Int = 0,
    val currentWeekNumber: Int = 0,
    val phaseCount: Int = 0,
    val totalSessions: Int = 0,
    val reviewDue: Boolean = false,
    val coach: PlanCoachDto = PlanCoachDto(),
    val why: PlanWhyDto = PlanWhyDto(),
    val weeks: List<PlanWeekDto> = emptyList(),
)
