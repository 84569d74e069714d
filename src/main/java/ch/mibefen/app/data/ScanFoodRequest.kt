/*
 * Serializable request body holding one required image string; decoding fails without it.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ScanFoodRequest(val image: String)
