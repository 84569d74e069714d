/*
 * Holds one week's volume in kilograms; defaults let absent fields decode.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VolumePointDto(
    val weekStart: String = "",
    val volumeKg: Double = 0.0,
)
