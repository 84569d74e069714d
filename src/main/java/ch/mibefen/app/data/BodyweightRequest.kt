/*
 * Serializable payload carrying one required Double weight; it has no default value.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BodyweightRequest(
    val weightKg: Double
)
