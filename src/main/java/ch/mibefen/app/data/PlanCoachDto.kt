/*
 * Describes a coach as a data class that kotlinx.serialization can encode and decode.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default (an empty string, null or an empty list), so kotlinx.serialization
 * treats each key as optional and an absent one does not fail decoding.
 */
@Serializable
data class PlanCoachDto(
    val name: String = "",
    val category: String? = null,
    val avatarUrl: String? = null,
    val domainLabel: String = "",
    val philosophy: String? = null,
    val principles: List<String> = emptyList(),
    val whatINeedFromYou: String? = null,
)
