/*
 * Serializable session record; omitted fields decode to null duration, "pending" status and no
 * blocks.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionDto(
    val id: String,
    val title: String,
    val dateLabel: String,
    val durationMinutes: Int? = null,
    val completionStatus: String = "pending",
    val blocks: List<BlockDto> = emptyList(),
)
