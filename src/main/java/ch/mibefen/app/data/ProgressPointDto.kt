/*
 * Serializable pair of a date string and a kilogram value, one entry of the weight series.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProgressPointDto(val date: String, val kg: Double)
