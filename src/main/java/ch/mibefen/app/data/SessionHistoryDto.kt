/*
 * Serializable history page; absent fields decode as an empty list, zero window, untruncated.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionHistoryDto(
    val sessions: List<SessionHistoryItemDto> = emptyList(),
    val windowDays: Int = 0,
    val truncated: Boolean = false,
)
