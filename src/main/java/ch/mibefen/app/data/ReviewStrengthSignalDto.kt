/*
 * Serializable exercise-and-detail pair; either field may be absent when decoding JSON.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReviewStrengthSignalDto(
    val exercise: String = "",
    val detail: String = "",
)
