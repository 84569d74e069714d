// Stand-in for the backend's food database (search, barcode lookup, photo recognition, suggestions): a small seeded table of foods with per-100 g values.
package ch.mibefen.stubs

/**
 * One food: values per 100 g (null = not known), a typical [portionG] (the photo estimate and the
 * meal suggestions use it), and an EAN/UPC [barcode] for packaged products. [code] is the
 * barcode, or the table's own id for a food without one.
 */
class Food(
    val name: String,
    /** The German name: suggestion titles for `locale=de`; search matches it too. */
    val nameDe: String,
    val calories: Double?,
    val protein: Double?,
    val carbs: Double?,
    val fat: Double?,
    val salt: Double?,
    val portionG: Double,
    val brand: String? = null,
    val barcode: String? = null,
    val novaGroup: Int? = null,
    id: String = name.lowercase().replace(' ', '-'),
) {
    val code: String = barcode ?: "mib-$id"

    /** True when at least one of calories, protein, carbs and fat is known. */
    val hasNutrition: Boolean get() = listOf(calories, protein, carbs, fat).any { it != null }
}

object FoodTable {
    val foods: List<Food> = listOf(
        // The four foods PhotoRecognition names from the shipped placeholder photos.
        Food("Apple", "Apfel", 52.0, 0.3, 13.8, 0.2, 0.0, portionG = 180.0, novaGroup = 1),
        Food("Banana", "Banane", 89.0, 1.1, 22.8, 0.3, 0.0, portionG = 120.0, novaGroup = 1),
        Food("Carrot", "Karotte", 41.0, 0.9, 9.6, 0.2, 0.17, portionG = 80.0, novaGroup = 1),
        Food("Broccoli", "Brokkoli", 34.0, 2.8, 6.6, 0.4, 0.08, portionG = 150.0, novaGroup = 1),
        // Unpackaged staples.
        Food("Chicken breast", "Pouletbrust", 120.0, 22.5, 0.0, 2.6, 0.16, portionG = 150.0, novaGroup = 1),
        Food("Salmon fillet", "Lachsfilet", 208.0, 20.0, 0.0, 13.0, 0.15, portionG = 125.0, novaGroup = 1),
        Food("Eggs", "Eier", 143.0, 12.6, 0.7, 9.5, 0.36, portionG = 100.0, novaGroup = 1),
        Food("Cooked rice", "Reis gekocht", 130.0, 2.7, 28.0, 0.3, 0.0, portionG = 180.0, novaGroup = 1),
        Food("Cooked lentils", "Linsen gekocht", 116.0, 9.0, 20.0, 0.4, 0.0, portionG = 150.0, novaGroup = 1),
        // Packaged products (fictional brands; valid EAN-13 codes).
        Food(
            "Rolled oats", "Haferflocken", 379.0, 13.2, 67.7, 6.5, 0.02, portionG = 50.0,
            brand = "Alpenkorn", barcode = "7612345000015", novaGroup = 1,
        ),
        Food(
            "Greek yogurt 2%", "Griechischer Joghurt 2%", 73.0, 9.9, 3.9, 2.0, 0.1, portionG = 170.0,
            brand = "Bergmilch", barcode = "7612345000022", novaGroup = 3,
        ),
        Food(
            "Wholegrain bread", "Vollkornbrot", 247.0, 13.0, 41.0, 3.4, 1.1, portionG = 60.0,
            brand = "Sonnenkorn", barcode = "7612345000039", novaGroup = 3,
        ),
        Food(
            "Cottage cheese", "Hüttenkäse", 98.0, 11.0, 3.4, 4.3, 0.8, portionG = 150.0,
            brand = "Bergmilch", barcode = "7612345000046", novaGroup = 3,
        ),
        Food(
            "Peanut butter", "Erdnussbutter", 588.0, 25.0, 20.0, 50.0, 0.9, portionG = 20.0,
            brand = "Nussgold", barcode = "7612345000053", novaGroup = 3,
        ),
        Food(
            "Milk chocolate", "Milchschokolade", 535.0, 7.7, 59.0, 30.0, 0.2, portionG = 25.0,
            brand = "Chocolat Alpin", barcode = "7612345000060", novaGroup = 4,
        ),
        Food(
            "Whey protein vanilla", "Molkenprotein Vanille", 380.0, 78.0, 6.0, 5.0, 0.5, portionG = 30.0,
            brand = "PowerFuel", barcode = "7612345000077", novaGroup = 4,
        ),
        // A product the database knows without nutrition facts: found, but no per-100 g values.
        Food(
            "Alpine herbal tea", "Alpenkräutertee", null, null, null, null, null, portionG = 250.0,
            brand = "Kräuterhof", barcode = "7612345000084",
        ),
    )

    /** Foods whose English or German name contains [query] (case-insensitive), names starting with it first. */
    fun search(query: String): List<Food> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        return foods
            .filter { q in it.name.lowercase() || q in it.nameDe.lowercase() }
            .sortedBy { if (it.name.lowercase().startsWith(q) || it.nameDe.lowercase().startsWith(q)) 0 else 1 }
    }

    fun byBarcode(code: String): Food? = foods.firstOrNull { it.barcode == code }

    /** The food named [name] exactly (case-insensitive), e.g. a PhotoRecognition result. */
    fun byName(name: String): Food? = foods.firstOrNull { it.name.equals(name, ignoreCase = true) }

    /** True for an EAN-8, UPC-A (12), EAN-13 or GTIN-14 code with a valid check digit. */
    fun isProductCode(code: String): Boolean {
        if (code.length !in setOf(8, 12, 13, 14) || !code.all { it in '0'..'9' }) return false
        val digits = code.map { it - '0' }
        val sum = digits.dropLast(1).reversed().withIndex().sumOf { (i, d) -> if (i % 2 == 0) d * 3 else d }
        return (10 - sum % 10) % 10 == digits.last()
    }
}
