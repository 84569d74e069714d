package ch.mibefen.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Per-exercise "last session" history, keyed by [exerciseKey] of the exercise name.
 *
 * Backed by [trainingStore], storing the whole map as one JSON string under a
 * single key.
 */
class ExerciseHistoryStore(context: Context) {

    private val store: DataStore<Preferences> = context.applicationContext.trainingStore

    /**
     * ignoreUnknownKeys lets older readers decode entries carrying newer fields.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val key = stringPreferencesKey("exercise_last_sets")

    /** The working sets logged the last time [exerciseName] was recorded. */
    suspend fun lastSets(exerciseName: String): List<LoggedSet> {
        val raw = store.data.first()[key] ?: return emptyList()
        // Stored JSON that fails to decode is treated as no history, so a corrupt value reads as
        // an empty list rather than throwing.
        val map: Map<String, List<LoggedSet>> = runCatching {
            json.decodeFromString(
                MapSerializer(String.serializer(), ListSerializer(LoggedSet.serializer())),
                raw,
            )
        }.getOrElse { emptyMap() }
        return map[exerciseKey(exerciseName)].orEmpty()
    }

    /**
     * Saves [sets] as the new last-known history for [exerciseName],
     * replacing whatever was there. Only `done` sets that aren't warm-ups
     * are kept; if none remain, nothing is written.
     */
    suspend fun record(exerciseName: String, sets: List<LoggedSet>) {
        // Warm-ups and unfinished sets are excluded, so recording a session with none leaves the
        // prior history untouched.
        val working = sets.filter { it.done && it.type != "warmup" }
        if (working.isEmpty()) return
        store.edit { prefs ->
            val current: MutableMap<String, List<LoggedSet>> = runCatching {
                // Decoding runs inside the edit transaction, so the read-modify-write is applied
                // atomically against the latest stored value; an undecodable value is discarded
                // and replaced by a map holding only this entry.
                json.decodeFromString(
                    MapSerializer(String.serializer(), ListSerializer(LoggedSet.serializer())),
                    prefs[key] ?: "{}",
                )
            }.getOrElse { emptyMap() }.toMutableMap()
            // Replaces the previous list for this exercise outright; other exercises' entries are
            // kept.
            current[exerciseKey(exerciseName)] = working
            prefs[key] = json.encodeToString(
                MapSerializer(String.serializer(), ListSerializer(LoggedSet.serializer())),
                current,
            )
        }
    }
}
