package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/** Progressions-Übergang: wie die Gewichte in den neuen Mesozyklus mitgezogen wurden. */
@Serializable
data class ContinuationDto(
    val headline: String = "",
    val newWeights: Int = 0,
    val carried: Int = 0,
    val newExercises: Int = 0,
    val rotatedOut: Int = 0,
    val items: List<ContinuationItemDto> = emptyList(),
    val rotatedOutExercises: List<String> = emptyList()
)
