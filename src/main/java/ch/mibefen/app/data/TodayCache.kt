package ch.mibefen.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/**
 * The last today feed per locale, kept on the device so a cold start can render it before the
 * network answers. Backed by [trainingStore], one JSON string per locale.
 */
class TodayCache(context: Context) {

    private val store: DataStore<Preferences> = context.applicationContext.trainingStore

    /**
     * encodeDefaults writes every field. ignoreUnknownKeys lets a feed stored with fields TodayDto
     * no longer has still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * One entry per locale, e.g. "today_cache_de", so feeds in different languages never overwrite
     * each other.
     */
    private fun key(locale: String) = stringPreferencesKey("today_cache_$locale")

    /** The cached feed for [locale]; null when none is stored or it no longer decodes. */
    suspend fun read(locale: String): TodayDto? {
        val raw = store.data.first()[key(locale)] ?: return null
        // A stored feed that no longer decodes reads as null, the same as no cache.
        return runCatching { json.decodeFromString(TodayDto.serializer(), raw) }.getOrNull()
    }

    /** Replaces the cached feed for [locale]. */
    suspend fun write(locale: String, today: TodayDto) {
        store.edit { it[key(locale)] = json.encodeToString(TodayDto.serializer(), today) }
    }
}
