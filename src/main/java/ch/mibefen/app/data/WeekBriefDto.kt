/*
 * Holds a week's label and text sections; any field may be absent when decoding, and only
 * reactiveNote accepts null.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WeekBriefDto(
    val weekLabel: String = "",
    val headline: String = "",
    val lead: String = "",
    val focus: String = "",
    val effort: String = "",
    val watching: String = "",
    val reactiveNote: String? = null,
)
