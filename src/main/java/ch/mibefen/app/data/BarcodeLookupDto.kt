/*
 * Holds a decoded barcode lookup response, where found stays false unless the payload sets it.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * JSON keys that are missing decode to the declared defaults instead of failing.
 */
@Serializable
data class BarcodeLookupDto(
    val found: Boolean = false,
    val name: String? = null,
    val brand: String? = null,
    val per100g: FoodMacrosDto = FoodMacrosDto(),
    val novaGroup: Int? = null,
)
