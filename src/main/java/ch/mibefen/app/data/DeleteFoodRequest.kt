/*
 * Serializable request holding one required id; decoding fails if id is absent.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeleteFoodRequest(val id: String)
