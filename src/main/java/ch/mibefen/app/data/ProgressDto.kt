/*
 * Bundles a serializable progress snapshot: optional current weight and change, plus lists of
 * weight points, exercise progress, records and weekly volume.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that lacks a field yields null or an empty list
 * instead of failing.
 */
@Serializable
data class ProgressDto(
    val currentWeightKg: Double? = null,
    val weightChangeSinceFirst: Double? = null,
    val weightPoints: List<ProgressPointDto> = emptyList(),
    val exercises: List<ExerciseProgressDto> = emptyList(),
    val records: List<PersonalRecordDto> = emptyList(),
    val weeklyVolume: List<VolumePointDto> = emptyList(),
)
