package ch.mibefen.app.ui.whatsnew

import ch.mibefen.app.data.WhatsNewEntryDto

/**
 * Starts loading with no entries. [entries] holds only the entries meant for Android, [revision]
 * is the feed's revision, and [error] is set by the last failed load, which keeps older entries.
 */
data class WhatsNewUiState(
    val isLoading: Boolean = true,
    val entries: List<WhatsNewEntryDto> = emptyList(),
    val revision: Int = 0,
    val error: String? = null,
)
