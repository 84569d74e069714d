/*
 * Serializable continuation item; fields missing from input decode to empty strings, and load to
 * null.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContinuationItemDto(
    val changeType: String = "",
    val exerciseName: String = "",
    val load: String? = null,
    val why: String = "",
)
