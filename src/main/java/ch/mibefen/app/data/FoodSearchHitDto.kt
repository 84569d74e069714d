/*
 * One food search hit as serialized data; brand, novaGroup and per100g take defaults when absent
 * from input.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FoodSearchHitDto(
    val code: String,
    val name: String,
    val brand: String? = null,
    val per100g: FoodMacrosDto = FoodMacrosDto(),
    val novaGroup: Int? = null,
)
