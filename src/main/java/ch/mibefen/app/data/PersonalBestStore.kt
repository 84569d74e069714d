package ch.mibefen.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The local PR board: best estimated 1RM (kg) per exercise, keyed by [exerciseKey].
 *
 * Backed by [trainingStore], storing the whole map as one JSON string under a single key.
 */
class PersonalBestStore(context: Context) {

    private val store: DataStore<Preferences> = context.applicationContext.trainingStore

    private val json = Json { ignoreUnknownKeys = true }
    private val key = stringPreferencesKey("personal_best_e1rm")
    private val serializer = MapSerializer(String.serializer(), Double.serializer())

    /** The whole board; empty when nothing is stored or the stored value does not decode. */
    suspend fun current(): Map<String, Double> {
        val raw = store.data.first()[key] ?: return emptyMap()
        // A stored value that does not decode counts as an empty board; the next merge overwrites
        // it.
        return runCatching { json.decodeFromString(serializer, raw) }.getOrElse { emptyMap() }
    }

    /** Merges [best] into the board, keeping the higher value per exercise. */
    suspend fun merge(best: Map<String, Double>) {
        // An empty map skips the write entirely.
        if (best.isEmpty()) return
        // edit reads and writes in one step, so two merges running at once lose neither's values.
        store.edit { prefs ->
            val board = runCatching { json.decodeFromString(serializer, prefs[key] ?: "{}") }
                .getOrElse { emptyMap() }
                .toMutableMap()
            for ((k, v) in best) {
                // Only a strictly higher value replaces. An unknown exercise compares against 0.0,
                // so zero or negative values never enter. With 100.0 stored, 102.5 replaces it and
                // 95.0 is dropped.
                if (v > (board[k] ?: 0.0)) board[k] = v
            }
            prefs[key] = json.encodeToString(serializer, board)
        }
    }
}
