package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Macros per 100 g. A value the server doesn't know stays null rather than zero, so a barcode
 * response without any component reads as a miss.
 */
@Serializable
data class FoodMacrosDto(
    val calories: Double? = null,
    val protein: Double? = null,
    val carbs: Double? = null,
    val fat: Double? = null,
    val salt: Double? = null,
)
