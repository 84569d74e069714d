/*
 * Progression sheet state, starting as loading with no data, failure, saving or save result.
 */
package ch.mibefen.app.ui.coach

import ch.mibefen.app.data.ProgressionDto

data class ProgressionUiState(
    val loading: Boolean = true,
    val data: ProgressionDto? = null,
    val failed: Boolean = false,
    val saving: Boolean = false,
    val savedCount: Int? = null,
    val saveError: Boolean = false,
)
