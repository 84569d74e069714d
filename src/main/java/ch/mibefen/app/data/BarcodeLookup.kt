package ch.mibefen.app.data

/**
 * Outcome of a single barcode lookup: a [Found] hit, [NotFound], or
 * an [Error] during the lookup.
 */
sealed interface BarcodeLookup {
    /**
     * Only a hit carries data; the other two outcomes are singletons.
     */
    data class Found(val hit: FoodSearchHitDto) : BarcodeLookup
    data object NotFound : BarcodeLookup
    data object Error : BarcodeLookup
}
