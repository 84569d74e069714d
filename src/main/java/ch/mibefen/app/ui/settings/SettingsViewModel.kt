/*
 * Backs the settings screen with one state flow, exposed read-only and seeded with the account
 * email. Two collectors started in init keep locale and the reminder flag in step with stored
 * preferences. Setters save in coroutines but apply their side effects at once, so the state
 * changes only after the preference flow emits. Deletion sets a busy flag first and clears it,
 * with a message, on failure.
 */
package ch.mibefen.app.ui.settings

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import ch.mibefen.app.data.AccountRepository
import ch.mibefen.app.data.Analytics
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.AuthRepository
import ch.mibefen.app.data.sync.TrainingReminderWorker

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    private val auth = AuthRepository()
    private val account = AccountRepository()
    private val prefs = AppPreferences(app)

    private val _state = MutableStateFlow(SettingsUiState(email = account.email))
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    init {
        // Each collector runs until the view model is cleared, and each update copies only its own
        // field so the other values stay intact.
        viewModelScope.launch { prefs.locale.collect { locale -> _state.update { it.copy(locale = locale) } } }
        viewModelScope.launch {
            prefs.remindersEnabled.collect { on -> _state.update { it.copy(remindersEnabled = on) } }
        }
    }

    fun setLocale(value: String) {
        viewModelScope.launch { prefs.setLocale(value) }
        // The locale applies right away, before the launched write finishes; "de" becomes a
        // one-entry locale list.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(value))
        Analytics.capture("language_changed", mapOf("locale" to value))
    }

    fun setRemindersEnabled(value: Boolean) {
        viewModelScope.launch { prefs.setRemindersEnabled(value) }
        TrainingReminderWorker.sync(getApplication<Application>(), value)
        Analytics.capture("reminders_toggled", mapOf("enabled" to value))
    }

    fun signOut() {
        Analytics.capture("signed_out")
        Analytics.reset()
        // runCatching swallows any sign-out failure, so the state shows no error for it.
        viewModelScope.launch { runCatching { auth.signOut() } }
    }

    fun deleteAccount() {
        // Clearing the old error here means a retry never shows a stale message while it runs.
        _state.update { it.copy(deleting = true, deleteError = null) }
        viewModelScope.launch {
            // A failed call counts the same as a refused deletion
            if (!runCatching { account.deleteAccount() }.getOrDefault(false)) {
                // Only the failure path resets deleting; a successful deletion leaves the state
                // unchanged here.
                _state.update {
                    it.copy(
                        deleting = false,
                        deleteError = "We couldn't delete your account. Please try again or contact support.",
                    )
                }
            }
        }
    }
}
