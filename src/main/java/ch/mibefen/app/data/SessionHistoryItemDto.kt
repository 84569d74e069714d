/*
 * Holds one session history entry, with defaults filling any fields missing from the serialized
 * data.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * An entry without a status reads as "in_progress", and an absent duration stays null.
 */
@Serializable
data class SessionHistoryItemDto(
    val dateKey: String,
    val title: String = "",
    val exerciseCount: Int = 0,
    val status: String = "in_progress",
    val durationMinutes: Int? = null,
)
