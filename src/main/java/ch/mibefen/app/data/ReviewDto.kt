/*
 * Holds one plan review as a kotlinx-serializable data class, combining session counts, a
 * completion rate, text summaries, strength signals and optional submitted feedback.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a field is missing; averageRpe,
 * averageSessionMinutes, fatigueTrend and submittedFeedback default to null instead of a
 * placeholder value.
 */
@Serializable
data class ReviewDto(
    val reviewDue: Boolean = false,
    val hasPlan: Boolean = false,
    val planId: String = "",
    val planTitle: String = "",
    val statusLabel: String = "",
    val completedSessions: Int = 0,
    val plannedSessions: Int = 0,
    val skippedSessions: Int = 0,
    val completionRate: Double = 0.0,
    val consistency: String = "none",
    val averageRpe: Double? = null,
    val averageSessionMinutes: Int? = null,
    val coachRead: String = "",
    val nextRecommendation: String = "",
    val progressSummary: String = "",
    val fatigueTrend: String? = null,
    val strengthSignals: List<ReviewStrengthSignalDto> = emptyList(),
    val submittedFeedback: ReviewFeedbackDto? = null,
    val alreadyReviewed: Boolean = false,
    val continuationEnabled: Boolean = false,
)
