package ch.mibefen.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.util.Locale

/** App settings (AppPreferences). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** Training data kept on the device (ExerciseHistoryStore). */
val Context.trainingStore: DataStore<Preferences> by preferencesDataStore(name = "training")

/** Key for an exercise name: case, outer and repeated blanks do not make another exercise. */
fun exerciseKey(name: String): String = name.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
