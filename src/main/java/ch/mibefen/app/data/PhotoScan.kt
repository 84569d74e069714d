package ch.mibefen.app.data

/**
 * Outcome of a single photo scan: a [Found] food, [NoFood], or an [Error], which says whether
 * the rate cap was hit (parallel of [BarcodeLookup]).
 */
sealed interface PhotoScan {
    data class Found(val food: DescribedFoodDto) : PhotoScan
    data object NoFood : PhotoScan
    /**
     * rateLimited is true when the rate cap was hit, false for other failures.
     */
    data class Error(val rateLimited: Boolean) : PhotoScan
}
