package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * One exercise's strength progress: its logged series plus the first, last and best values.
 * Only name must be present in the payload; every other field falls back to a default.
 */
@Serializable
data class ExerciseProgressDto(
    val name: String,
    val unit: String = "kg",
    val best: Double = 0.0,
    val first: Double = 0.0,
    val last: Double = 0.0,
    val points: List<SeriesPointDto> = emptyList(),
    val rating: StrengthRatingDto? = null,
)

/**
 * Strength level of an exercise: [levelIndex] counts from 0 (lowest level), [nextLevelGapKg] is
 * null at the top level, [progressToNext] is the fraction 0..1 of the way to the next level.
 */
@Serializable
data class StrengthRatingDto(
    val level: String = "",
    val levelIndex: Int = 0,
    val nextLevelGapKg: Double? = null,
    val progressToNext: Double = 0.0,
)
