/*
 * Holds the settings screen's values, with defaults used before stored preferences arrive.
 */
package ch.mibefen.app.ui.settings

data class SettingsUiState(
    val email: String? = null,
    val locale: String = "en",
    val remindersEnabled: Boolean = true,
    val deleting: Boolean = false,
    val deleteError: String? = null,
)
