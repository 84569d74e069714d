/*
 * Review feedback data that kotlinx serialization can encode and decode.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Any field missing from input takes its default; only workloadSustainable can be null.
 */
@Serializable
data class ReviewFeedbackDto(
    val enjoyment: String = "",
    val workloadSustainable: String? = null,
    val pain: String = "",
    val goalDirection: String = "",
)
