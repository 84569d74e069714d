/*
 * Checks that the history store keeps, per exercise, the done working sets of the latest log that
 * has any.
 */
package ch.mibefen.app.data

import androidx.datastore.preferences.core.edit
import ch.mibefen.app.ui.today.app
import ch.mibefen.app.ui.today.io
import ch.mibefen.app.ui.today.set
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExerciseHistoryStoreTest {
    @Test fun keepsDoneWorkingSetsAndIgnoresALogWithNone() = io {
        // Clears the training store so that earlier data cannot affect the lookups.
        app.trainingStore.edit { it.clear() }
        val store = ExerciseHistoryStore(app)
        store.record("Back Squat", listOf(set("60", "5", type = "warmup"), set("100", "5"), set("105", "5", done = false)))
        store.record("Deadlift", listOf(set("140", "3")))
        // The warm-up and the undone 105 set are dropped, and a name with other case and extra
        // spaces still matches.
        assertEquals(listOf(set("100", "5")), store.lastSets("  back   SQUAT "))
        // Only warm-ups and unfinished sets: the earlier history stays.
        store.record("Back Squat", listOf(set("60", "5", type = "warmup"), set("110", "5", done = false)))
        assertEquals(listOf(set("100", "5")), store.lastSets("Back Squat"))
        // A newer log replaces the list whole, so both 102.5 sets come back in order.
        store.record("Back Squat", listOf(set("102.5", "5"), set("102.5", "4")))
        assertEquals(listOf(set("102.5", "5"), set("102.5", "4")), store.lastSets("Back Squat"))
        assertEquals(listOf(set("140", "3")), store.lastSets("Deadlift"))
        assertEquals(emptyList<LoggedSet>(), store.lastSets("Bench Press"))
    }
}
