/*
 * Serializable date-and-value point; both fields have defaults, so decoding tolerates either being
 * absent.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SeriesPointDto(
    val date: String = "",
    val value: Double = 0.0,
)
