/*
 * Exercises the outbox worker against a backend that refuses an unknown session. The refused head
 * entry gains one attempt per run, holds back the entries queued behind it, and leaves the
 * session's status at pending. Once that head is deleted, the next run sends the logged set, marks
 * it synced and moves the session to in_progress. Each test reruns the unique work named outbox by
 * hand to control when a run happens.
 */
package ch.mibefen.app.data.sync

import androidx.work.WorkInfo
import androidx.work.WorkManager
import ch.mibefen.app.data.LogRepository
import ch.mibefen.app.data.LogSetRequest
import ch.mibefen.app.data.TodayRepository
import ch.mibefen.app.ui.today.app
import ch.mibefen.app.ui.today.dao
import ch.mibefen.app.ui.today.freshDevice
import ch.mibefen.app.ui.today.io
import ch.mibefen.app.ui.today.set
import ch.mibefen.app.ui.today.until
import ch.mibefen.app.ui.today.userWithPlan
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutboxWorkerTest {
    @Before fun setUp() {
        freshDevice()
        userWithPlan()
    }

    @After fun tearDown() = freshDevice()

    /**
     * Waits for the cancel to complete before enqueueing, so the next run comes from the new
     * enqueue and not from the retry left by the failed run.
     */
    private fun rerun() {
        WorkManager.getInstance(app).cancelUniqueWork("outbox").result.get()
        OutboxWorker.enqueue(app)
    }

    private fun status() = io { TodayRepository().today("en").todaySession!! }

    @Test fun aFailedPostCountsAnAttemptStopsTheRunAndRetries() {
        val repo = LogRepository(app)
        val session = status()
        val item = session.blocks.flatMap { it.items }.first { it.exerciseName == "Bench Press" }
        // The backend refuses an unknown session (404).
        io { repo.completeSession("no-such-session") }
        // until polls: the first run counts one attempt on the lone queued row.
        until { dao.pending().single().attempts == 1 }
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("outbox").get()
        // The failed run leaves the work enqueued for a retry, with at least one run attempt
        // recorded.
        assertTrue(infos.any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount >= 1 })

        io { repo.logSet(LogSetRequest(session.id, item.id, item.exerciseName, item.itemOrder, true, "kg", listOf(set("80", "5")))) }
        rerun()
        until { dao.pending().first().attempts == 2 }
        // The later entry waits behind the refused one: still queued, never sent.
        assertEquals(listOf(2, 0), io { dao.pending().map { it.attempts } })
        // Both entries still count as pending.
        assertEquals(2, io { repo.pendingCount.first() })
        assertEquals("pending", status().completionStatus)

        // Deletes the refused head entry, which is what holds the queue back.
        io { dao.delete(dao.pending().first().id) }
        rerun()
        // Waits for the queue to empty and the set to show as synced locally.
        until { dao.pending().isEmpty() && repo.loggedForSession(session.id).first()[item.id]?.synced == true }
        assertEquals("in_progress", status().completionStatus)
    }
}
