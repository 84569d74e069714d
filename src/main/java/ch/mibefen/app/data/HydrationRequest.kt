/*
 * Serializable pair of an amountMl and a kind, which defaults to "water".
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HydrationRequest(val amountMl: Int, val kind: String = "water")
