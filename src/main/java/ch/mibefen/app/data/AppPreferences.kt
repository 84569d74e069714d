package ch.mibefen.app.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Small settings kept in DataStore: UI language, reminder toggle and seen "What's new" revision. */
class AppPreferences(context: Context) {

    /**
     * Using the application context lets this object be created from an Activity without holding
     * it; all instances share the one DataStore file.
     */
    private val store = context.applicationContext.dataStore

    /** "en" or "de"; defaults to German. */
    val locale: Flow<String> = store.data.map { it[LOCALE] ?: "de" }

    /** Reminder toggle; on by default. */
    val remindersEnabled: Flow<Boolean> = store.data.map { it[REMINDERS] ?: true }

    /** Last "What's new" revision the user has already seen (0 = never). */
    val whatsNewSeenRevision: Flow<Int> = store.data.map { it[WHATS_NEW_SEEN] ?: 0 }

    /**
     * No check against SUPPORTED here, so any string is stored and later emitted by locale as-is.
     */
    suspend fun setLocale(value: String) { store.edit { it[LOCALE] = value } }
    suspend fun setRemindersEnabled(value: Boolean) { store.edit { it[REMINDERS] = value } }
    suspend fun setWhatsNewSeenRevision(value: Int) { store.edit { it[WHATS_NEW_SEEN] = value } }

    /**
     * Renaming a key string orphans the saved value and falls back to its default.
     */
    companion object {
        val SUPPORTED = listOf("en", "de")
        private val LOCALE = stringPreferencesKey("locale")
        private val REMINDERS = booleanPreferencesKey("reminders_enabled")
        private val WHATS_NEW_SEEN = intPreferencesKey("whats_new_seen_revision")
    }
}
