/*
 * Logs the same item twice and then free-text actuals, and checks that the outbox keeps one entry
 * per item key, holding the newest payload, next to a separate session-complete entry. The local
 * logged row tracks the newest entry, is marked done and is not synced, and pendingCount matches
 * the queue size.
 */
package ch.mibefen.app.data

import ch.mibefen.app.ui.today.app
import ch.mibefen.app.ui.today.dao
import ch.mibefen.app.ui.today.freshDevice
import ch.mibefen.app.ui.today.set
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogRepositoryTest {
    /**
     * Annotated for both phases, so the reset runs before and after every test in this class.
     */
    @Before @After fun reset() = freshDevice()

    // The backend refuses this unknown session, so the entries stay queued for inspection.
    @Test fun aNewerLogOfAnItemReplacesItsQueuedEntry() = runBlocking {
        val repo = LogRepository(app)
        fun req(weight: String) = LogSetRequest("gone", "gone.i1", "Back Squat", 1, true, "kg", listOf(set(weight, "5")))
        // Maps each pending row's dedupKey to its payload parsed as a JSON object; the key and
        // size checks below confirm there is one row per key.
        suspend fun queued() = dao.pending().associate { it.dedupKey to Json.parseToJsonElement(it.payload).jsonObject }
        suspend fun row() = repo.loggedForSession("gone").first().values.single()

        repo.logSet(req("100"))
        repo.logSet(req("105"))
        repo.completeSession("gone")
        var q = queued()
        // Two logSet calls for item i1 leave one log-set entry, and completing the session adds
        // its own entry under a separate key.
        assertEquals(setOf("log-set:gone.i1", "session-complete:gone"), q.keys)
        // The queued payload carries the second request's sets (105 kg), not the first's.
        assertEquals(listOf(set("105", "5")), Json.decodeFromString<LogSetRequest>(q["log-set:gone.i1"].toString()).loggedSets)
        // The single local row shows the latest sets, done but unsynced because nothing reached
        // the backend.
        assertEquals(LoggedItem("gone.i1", listOf(set("105", "5")), done = true, synced = false), row())

        // Free-text actuals share the item's key: they replace the queued sets, locally too.
        repo.logActual(LogActualRequest("gone", "gone.i1", "Back Squat", 1, done = true, actualDuration = "20 min"))
        q = queued()
        assertEquals(2, q.size)
        assertEquals("\"20 min\"", q["log-set:gone.i1"]!!["actualDuration"].toString())
        assertEquals(LoggedItem("gone.i1", emptyList(), done = true, synced = false), row())
        // pendingCount agrees with the two queued rows.
        assertEquals(2, repo.pendingCount.first())
    }
}
