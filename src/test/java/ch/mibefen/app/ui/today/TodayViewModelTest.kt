/*
 * Tests TodayViewModel against the test backend and the real local stores, and holds the helpers
 * that the Today screen tests share. io and until run suspend work off the main thread while they
 * idle the Robolectric main looper, which DataStore writes started by view models need in order to
 * finish. freshDevice clears outbox work, the Room tables, the training store and the locale.
 * userWithPlan pins today, signs in and onboards a strength plan. Each test acts on a view model
 * from a ViewModelStore, then polls until its state, the outbox, the backend or a local store
 * shows the change.
 */
package ch.mibefen.app.ui.today

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import ch.mibefen.app.TestSupport
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.AuthRepository
import ch.mibefen.app.data.ExerciseHistoryStore
import ch.mibefen.app.data.LoggedSet
import ch.mibefen.app.data.OnboardingRepository
import ch.mibefen.app.data.OnboardingRequest
import ch.mibefen.app.data.PersonalBestStore
import ch.mibefen.app.data.TodayCache
import ch.mibefen.app.data.TodayRepository
import ch.mibefen.app.data.exerciseKey
import ch.mibefen.app.data.local.GmcDatabase
import ch.mibefen.app.data.trainingStore
import ch.mibefen.stubs.TrainingClock
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Shared by X2's tests.
internal val app: Application get() = ApplicationProvider.getApplicationContext()
/**
 * The database is looked up on each read; dao.pending() serves here as the list of logs not yet
 * delivered.
 */
internal val dao get() = GmcDatabase.get(app).logDao()

/**
 * Runs [block] off the main thread and idles the main looper until it ends: a DataStore edit runs
 * its transform in the caller's context, so a ViewModel's pending write needs the main looper.
 */
internal fun <T> io(end: Long = System.currentTimeMillis() + 20_000, block: suspend () -> T): T {
    // The block runs on the IO pool while this thread idles the main looper every 10 ms, so work
    // the block posts to the main thread can finish.
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    while (!result.isCompleted) {
        // The deadline is an absolute time, so until can pass one limit to many calls.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // The job is complete here, so await returns its value at once or rethrows the block's
    // exception.
    return runBlocking { result.await() }
}

/** Polls [cond] (up to [ms]), idling the main looper between checks. */
internal fun until(ms: Long = 20_000, cond: suspend () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    // Each check runs through io with the same end, so a slow condition still counts against the
    // single limit.
    while (!io(end, cond)) {
        check(System.currentTimeMillis() < end) { "condition not met within $ms ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** No outbox run queued; empty outbox, logged items and training store; English feed; clock unpinned. */
internal fun freshDevice() = io {
    TestSupport.stubs()
    TrainingClock.fixedToday = null
    // Waiting on WorkManager's result makes the cancel take effect before the tables are cleared.
    WorkManager.getInstance(app).cancelUniqueWork("outbox").result.get()
    GmcDatabase.get(app).clearAllTables()
    // The DataStore edit runs inside io, which keeps the main looper idling until the write
    // completes.
    app.trainingStore.edit { it.clear() }
    AppPreferences(app).setLocale("en")
}

/** A fresh user onboarded to Strength Foundations (Mon Lower A, Wed Upper A); the backend's today is a Wednesday. */
internal fun userWithPlan() = io {
    // Pinned before sign-in and onboarding, so the plan is created relative to this Wednesday.
    TrainingClock.fixedToday = LocalDate.of(2026, 3, 4)
    TestSupport.signInFreshUser()
    val repo = OnboardingRepository()
    // first throws if the goals list has no strength goal; the first coach offered for it is used.
    val goal = repo.goals().first { it.id == "strength" }.id
    val request = OnboardingRequest(goal, repo.coaches(goal).first().slug, "intermediate")
    repo.preview(request)
    // Setup fails here unless confirming reports ok.
    check(repo.confirm(request).ok)
}

/**
 * Positional arguments are type, weight, reps, an empty fourth field and done; a set is a done
 * working set unless told otherwise.
 */
internal fun set(w: String, r: String, done: Boolean = true, type: String = "working") = LoggedSet(type, w, r, "", done)

@RunWith(RobolectricTestRunner::class)
class TodayViewModelTest {
    // Holds the view models so tearDown can clear them; distinct keys give separate instances,
    // which the cold-start test needs.
    private val models = ViewModelStore()
    private lateinit var vm: TodayViewModel
    private val st get() = vm.state.value
    // Notifications posted so far, read through the Robolectric shadow.
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val bests get() = PersonalBestStore(app)

    @Before fun setUp() {
        freshDevice()
        userWithPlan()
        // Granted so that the rest timer may post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        vm = model("today")
        // Waits for the first load of today's session to finish before any test acts.
        until { st.today?.todaySession != null && !st.isRefreshing }
    }

    @After fun tearDown() {
        models.clear()
        freshDevice()
    }

    private fun model(key: String) = ViewModelProvider(models, AndroidViewModelFactory.getInstance(app))[key, TodayViewModel::class.java]

    private fun item(name: String) = st.today!!.todaySession!!.blocks.flatMap { it.items }.first { it.exerciseName == name }

    // Looks up the item by name in today's loaded session and logs it with its id and order.
    private fun log(name: String, vararg sets: LoggedSet, rest: Int? = null) =
        item(name).let { vm.logExercise(it.id, name, it.itemOrder, sets.toList(), rest) }

    private fun summary(): SessionSummary {
        // Closing first makes the wait below see a summary built from the current log and board,
        // which repeated calls such as prsOver rely on.
        vm.closeSummary()
        vm.openSummary()
        until { st.summary != null }
        return st.summary!!
    }

    // Job 4: sets → Room + outbox → backend, synced; last sets; rest timer with notification; logActual.
    @Test fun loggedSetsAreDeliveredAndRememberedAndStartTheRest() {
        val bench = item("Bench Press")
        // A rest of 120 with at least one done set starts the timer at 120 of 120 and posts one
        // notification.
        log("Bench Press", set("60", "5", type = "warmup"), set("80", "5"), set("85", "5", done = false), rest = 120)
        assertEquals(RestTimerState(120, 120), st.restTimer)
        assertEquals(1, notifications.size)
        // Adding 30 s raises both total and remaining: 150 of 150.
        vm.adjustRest(30)
        assertEquals(RestTimerState(150, 150), st.restTimer)
        vm.stopRest()
        assertNull(st.restTimer)
        assertTrue(notifications.isEmpty())

        until { st.logged[bench.id]?.synced == true && dao.pending().isEmpty() }
        // All three sets are stored, the warm-up and the unfinished one included.
        assertEquals(3, st.logged[bench.id]!!.sets.size)
        val backend = io { TodayRepository().today("en") }
        assertEquals("in_progress", backend.todaySession!!.completionStatus)
        // The brief's best is 80 × (1 + 5/30) = 93.3 kg; the 85 kg set isn't done and doesn't
        // count.
        assertEquals("Bench Press: best e1RM 93.3 kg so far.", backend.weekBrief!!.watching)
        // Only the done working set is kept as the exercise's last sets, looked up by the
        // lowercase name.
        until { ExerciseHistoryStore(app).lastSets("bench press") == listOf(set("80", "5")) }

        val flow = item("Mobility flow")
        // A free-text actual padded with spaces and marked done; only the first of the four text
        // fields is filled.
        vm.logActual(flow.id, flow.exerciseName, flow.itemOrder, " 6 min ", "", "", "", markDone = true)
        until { st.logged[flow.id]?.let { it.done && it.synced } == true && dao.pending().isEmpty() }
    }

    // Job 5: summary (volume without warm-ups, PRs against the board), finish → board, session-complete.
    @Test fun finishingSummarisesSavesPrsAndCompletesTheSession() {
        // The board starts with a best of 100 for the bench, below the e1RM these sets give.
        io { bests.merge(mapOf(exerciseKey("Bench Press") to 100.0)) }
        log("Bench Press", set("60", "5", type = "warmup"), set("100", "5"), set("100", "5"), set("110", "5", done = false))
        log("Barbell Row", set("70", "8"))
        until { st.logged.size == 2 }
        val s = summary()
        // Only done working sets count: 100 × 5 twice plus 70 × 8 is 1000 + 560 = 1560 kg, over
        // three sets and two exercises.
        assertEquals(listOf(2, 3, 1560), listOf(s.exerciseCount, s.workingSetCount, s.volumeKg))
        // The row has no board entry yet: a first-ever lift is no PR.
        assertEquals(listOf(ExercisePr("Bench Press", 100 * (1 + 5 / 30.0), 100.0, 5)), s.prs)

        vm.finishSession()
        assertNull(st.summary)
        // Finishing clears the summary at once; the backend marks the session completed after
        // delivery.
        until { TodayRepository().today("en").todaySession?.completionStatus == "completed" }
        val board = io { bests.current() }
        assertEquals(116.67, board[exerciseKey("Bench Press")]!!, 0.01)
        // The row enters the board with its e1RM, 70 × (1 + 8/30) ≈ 88.67, even though it was no
        // PR.
        assertEquals(88.67, board[exerciseKey("Barbell Row")]!!, 0.01)
        until { dao.pending().isEmpty() }
    }

    @Test fun onlyAHigherE1rmThanTheStoredBestIsAPr() {
        // e1RM 116.67 from 100 × 5; the heavy warm-up and the unfinished set never count.
        log("Bench Press", set("200", "1", type = "warmup"), set("100", "5"), set("150", "1", done = false))
        until { st.logged.isNotEmpty() }
        fun prsOver(best: Double?): List<String> {
            // merge runs only when a best is given, and the board is never reset between calls.
            best?.let { io { bests.merge(mapOf(exerciseKey("Bench Press") to it)) } }
            return summary().prs.map { "${it.exerciseName} ${it.topWeightKg}x${it.reps}" }
        }
        assertEquals(emptyList<String>(), prsOver(null))
        // 116.67 beats 110, so the PR is reported with its weight and reps.
        assertEquals(listOf("Bench Press 100.0x5"), prsOver(110.0))
        // A stored best of 116.65, just under the e1RM, still yields no PR.
        assertEquals(emptyList<String>(), prsOver(116.65))
        assertEquals(emptyList<String>(), prsOver(120.0))
    }

    @Test fun weekStripServesTheLoadedWeekLocallyAndFetchesOthers() {
        val today = st.today!!
        val monday = today.weekDays.first()
        // Monday is in the loaded week, so the state is read without waiting.
        vm.selectDay(monday.dateKey)
        // Served at once from the loaded week.
        assertEquals("Lower A", st.today!!.todaySession!!.title)
        assertEquals(listOf(monday.dateKey), st.today!!.weekDays.filter { it.isSelected }.map { it.dateKey })

        // A day in the following week is not in the loaded feed, so it has to be fetched.
        val nextWeek = today.nextWeekDayKey!!
        vm.selectDay(nextWeek)
        until { st.today!!.weekDays.any { it.dateKey == nextWeek && it.isSelected } && !st.isRefreshing }
        // The fetched week shows a different session from today's.
        assertNotEquals(today.todaySession!!.id, st.today!!.todaySession!!.id)
        // A week jump never replaces the cached today feed.
        until { TodayCache(app).read("en") == today }

        vm.goToToday()
        // Going back restores the exact feed that was loaded for today.
        until { st.today == today && !st.isRefreshing }

        // A week jump answered only after the way back to today neither shows nor caches that week.
        TestSupport.answeredLast({ vm.selectDay(nextWeek) }) {
            vm.goToToday()
            until { st.today == today && !st.isRefreshing }
        }
        // Checked after answeredLast returns: neither the state nor the cache took the late week.
        assertEquals(today, st.today)
        assertEquals(today, io { TodayCache(app).read("en") })
    }

    @Test fun coldStartShowsTheCachedFeedWhenTheNetworkFails() {
        // The first load has cached the feed; only then does signing out make the network fail.
        until { TodayCache(app).read("en") != null }
        io { AuthRepository().signOut() }
        // A new key gives a second view model whose own first load fails.
        val cold = model("cold")
        until { cold.state.value.error != null }
        // The failing model still shows the cached feed, equal to what the first model loaded.
        assertEquals(st.today, cold.state.value.today)
    }

    @Test fun restCountsDownAdjustsWithinBoundsAndNeverShowsZero() {
        // A rest of zero starts no timer.
        vm.startRest(0)
        assertNull(st.restTimer)
        // Logging only an unfinished set doesn't start the rest, even with a rest given.
        log("Bench Press", set("80", "5", done = false), rest = 90)
        assertNull(st.restTimer)

        vm.startRest(3)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // RestTimerState reads as (total, remaining): one second after a 3 s start, 2 remain.
        assertEquals(RestTimerState(3, 2), st.restTimer)
        vm.adjustRest(-15)
        // Remaining floors at 1, while the total stays 3.
        assertEquals(RestTimerState(3, 1), st.restTimer)
        vm.adjustRest(30)
        // Remaining becomes 1 + 30 = 31, which passes the total, so the total rises to 31 as well.
        assertEquals(RestTimerState(31, 31), st.restTimer)
        vm.adjustRest(-30)
        // Remaining drops to 31 − 30 = 1, and the total stays at 31.
        assertEquals(RestTimerState(31, 1), st.restTimer)
        assertEquals(1, notifications.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The last second ends the timer and removes its notification.
        assertNull(st.restTimer)
        assertTrue(notifications.isEmpty())
    }
}
