/*
 * Serializable sample session in which every field has a default, so any missing field decodes as
 * empty text or list.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingSampleSessionDto(
    val title: String = "",
    val weekLabel: String = "",
    val exercises: List<String> = emptyList(),
)
