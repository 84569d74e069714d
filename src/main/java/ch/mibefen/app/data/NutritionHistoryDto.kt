package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/** Recorded past days as the BFF reports them; every field defaults so a partial response decodes. */
@Serializable
data class NutritionHistoryDto(
    val days: List<HistoryDayDto> = emptyList(),
    val windowDays: Int = 0,
    val truncated: Boolean = false
)
