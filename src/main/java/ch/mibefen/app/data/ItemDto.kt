package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * One prescribed exercise in a block. Only id and exerciseName are required; absent targets decode
 * as null (or an empty reps text), an absent profile as null and an absent demo as "none".
 */
@Serializable
data class ItemDto(
    val id: String,
    val exerciseName: String,
    val itemOrder: Int = 0,
    val targetSets: Int? = null,
    val targetReps: String = "",
    val targetRestSeconds: Int? = null,
    val profile: String? = null,
    val demo: DemoDto = DemoDto(),
)
