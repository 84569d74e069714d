package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * One personal record. Every field has a default, so a record missing any of them still decodes;
 * [estimated] marks a value worked out (e.g. an estimated one-rep max) rather than lifted.
 */
@Serializable
data class PersonalRecordDto(
    val exerciseName: String = "",
    val value: Double = 0.0,
    val unit: String = "kg",
    val estimated: Boolean = false,
    val date: String = "",
)
