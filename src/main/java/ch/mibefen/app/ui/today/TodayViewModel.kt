/*
 * Drives the Today training screen: it loads the day's plan, records what the user logs, builds an
 * end-of-session recap and runs a rest countdown, all through one state flow that the UI observes.
 * Loading reads the offline cache first and then the network, and the load counter ensures that
 * only the most recent request updates the screen. Each time a session is shown, one collector of
 * its logged sets is attached, and that logged map then feeds the summary, the personal-record
 * detection and the finish step. The rest timer is a single cancellable coroutine that counts down
 * the remaining seconds stored in state.
 */
package ch.mibefen.app.ui.today

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import ch.mibefen.app.data.Analytics
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.ExerciseHistoryStore
import ch.mibefen.app.data.HealthConnectManager
import ch.mibefen.app.data.LogActualRequest
import ch.mibefen.app.data.LogRepository
import ch.mibefen.app.data.LogSetRequest
import ch.mibefen.app.data.LoggedSet
import ch.mibefen.app.data.PersonalBestStore
import ch.mibefen.app.data.RestTimerNotifier
import ch.mibefen.app.data.StrengthMath
import ch.mibefen.app.data.Supabase
import ch.mibefen.app.data.TodayCache
import ch.mibefen.app.data.TodayRepository
import ch.mibefen.app.data.exerciseKey

import io.github.jan.supabase.auth.auth

import java.time.Instant

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update

/**
 * Extends AndroidViewModel so that getApplication() can be handed to the rest-timer notifier from
 * any method.
 */
class TodayViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = TodayRepository()
    private val logs = LogRepository(app)
    private val prefs = AppPreferences(app)
    private val personalBests = PersonalBestStore(app)
    private val history = ExerciseHistoryStore(app)
    private val healthConnect = HealthConnectManager(app)
    private val todayCache = TodayCache(app)

    /**
     * Every change goes through update with copy, so concurrent coroutines each edit the latest
     * snapshot rather than replacing whole fields.
     */
    private val _state = MutableStateFlow(TodayUiState())
    val state: StateFlow<TodayUiState> = _state.asStateFlow()

    /**
     * Stays "en" only until the first locale emission, which also triggers the first load.
     */
    private var locale = "en"
    // Counts the loads; only the latest one applies its reply.
    private var loadSeq = 0
    /**
     * Only one logged-sets collector is live at a time; observeLogged replaces it.
     */
    private var loggedJob: Job? = null
    /**
     * Holds the running countdown so that a new rest or stopRest can cancel it.
     */
    private var restJob: Job? = null
    // null = today; otherwise the chosen day in the week strip.
    private var selectedDay: String? = null

    init {
        // Identifies the user for analytics only if someone is already signed in when the model is
        // created.
        Supabase.client.auth.currentUserOrNull()?.let { Analytics.identify(it.id, it.email) }
        viewModelScope.launch {
            // The initial load comes from here, and distinctUntilChanged stops a repeated emission
            // of the same language from refetching.
            prefs.locale.distinctUntilChanged().collect { lang ->
                locale = lang
                load()
            }
        }
        viewModelScope.launch {
            // Mirrors the count of queued, not-yet-synced log writes into state.
            logs.pendingCount.collect { c -> _state.update { it.copy(pendingCount = c) } }
        }
    }

    fun load(isRefresh: Boolean = false) {
        // The full-screen spinner shows only on a non-refresh load with nothing on screen, so a
        // refresh keeps the old plan visible.
        _state.update {
            it.copy(
                isLoading = !isRefresh && it.today == null,
                isRefreshing = isRefresh,
                error = null,
            )
        }
        // Captured before launching, so each coroutine can later tell whether it is still the
        // newest load.
        val seq = ++loadSeq
        viewModelScope.launch {
            // Cache-first on a cold start (today only): render the cached plan
            // instantly, then let the network response replace it below.
            if (!isRefresh && selectedDay == null && _state.value.today == null) {
                todayCache.read(locale)?.let { cached ->
                    _state.update { if (it.today == null) it.copy(isLoading = false, today = cached) else it }
                    cached.todaySession?.let { observeLogged(it.id) }
                }
            }

            runCatching {
                val dto = repo.today(locale, selectedDay)
                // A newer load has started meanwhile, so this older reply shows nothing and isn't
                // cached.
                if (seq != loadSeq) return@launch
                _state.update {
                    it.copy(isLoading = false, isRefreshing = false, today = dto, error = null)
                }
                // Only persist the default today feed — a transient week-jump
                // must not clobber the offline cache.
                if (selectedDay == null) todayCache.write(locale, dto)
                // Switches the logged-sets collector to the fetched session, replacing any
                // collector the cache path started.
                dto.todaySession?.let { observeLogged(it.id) }
            }
                .onFailure {
                    // Stale failures are hidden too, so an old error cannot cover a newer
                    // successful result.
                    if (seq != loadSeq) return@launch
                    _state.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            error = "We couldn't load your training just now. Pull to retry.",
                        )
                    }
                }
        }
    }

    private fun observeLogged(plannedSessionId: String) {
        // Cancelling first keeps the logged map tied to the session currently shown.
        loggedJob?.cancel()
        loggedJob = viewModelScope.launch {
            logs.loggedForSession(plannedSessionId).collect { map ->
                _state.update { it.copy(logged = map) }
            }
        }
    }

    /** Called by a card when its exercise is finished; enqueues one log row. */
    fun logExercise(
        plannedSessionItemId: String,
        exerciseName: String,
        itemOrder: Int,
        sets: List<LoggedSet>,
        restSeconds: Int?,
    ) {
        // Does nothing when no plan or no session is loaded, because every log row needs the
        // session id.
        val today = _state.value.today ?: return
        val session = today.todaySession ?: return
        // The exercise counts as done if at least one of its sets is ticked.
        val done = sets.any { it.done }
        viewModelScope.launch {
            logs.logSet(
                LogSetRequest(
                    plannedSessionId = session.id,
                    plannedSessionItemId = plannedSessionItemId,
                    exerciseName = exerciseName,
                    itemOrder = itemOrder,
                    actualDone = done,
                    loadUnit = "kg",
                    loggedSets = sets,
                ),
            )
            // Remember this exercise's latest weights/reps.
            history.record(exerciseName, sets)
        }
        // Rest starts only after real work with a positive rest length.
        if (done && restSeconds != null && restSeconds > 0) startRest(restSeconds)
        // Reports only ticked sets, so 3 ticked out of 4 sends 3.
        Analytics.capture("set_logged", mapOf("exercise" to exerciseName, "working_sets" to sets.count { it.done }))
    }

    /** Logs free-text actuals (duration, load, RPE, notes) for one item. */
    fun logActual(
        plannedSessionItemId: String,
        exerciseName: String,
        itemOrder: Int,
        duration: String,
        load: String,
        rpe: String,
        notes: String,
        markDone: Boolean,
    ) {
        val today = _state.value.today ?: return
        val session = today.todaySession ?: return
        viewModelScope.launch {
            // Text fields are trimmed, and completion is 1 when the item is marked done and null
            // otherwise.
            logs.logActual(
                LogActualRequest(
                    plannedSessionId = session.id,
                    plannedSessionItemId = plannedSessionItemId,
                    exerciseName = exerciseName,
                    itemOrder = itemOrder,
                    done = markDone,
                    actualDuration = duration.trim(),
                    load = load.trim(),
                    rpe = rpe.trim(),
                    notesText = notes.trim(),
                    completion = if (markDone) 1 else null,
                ),
            )
        }
        Analytics.capture("actual_logged", mapOf("exercise" to exerciseName, "done" to markDone))
    }

    /** Week strip: tap a day to render that day's workout. */
    fun selectDay(dateKey: String) {
        // Tapping the day already selected does nothing.
        if (dateKey == selectedDay) return
        val current = _state.value.today
        val tapped = current?.weekDays?.firstOrNull { it.dateKey == dateKey }
        // If the tapped day is missing from the loaded week strip, or nothing is loaded, the day
        // is fetched; because selectedDay is set, load skips the cache and does not overwrite it.
        if (current == null || tapped == null) {
            // Week jump can't be served from the loaded feed — refetch.
            selectedDay = dateKey
            load(isRefresh = true)
        } else {
            selectedDay = dateKey
            // A day that is already loaded is swapped in locally, without a network call, by
            // moving its session into todaySession and moving the isSelected flag.
            _state.update {
                it.copy(
                    today = current.copy(
                        todaySession = tapped.session,
                        weekDays = current.weekDays.map { d -> d.copy(isSelected = d.dateKey == dateKey) },
                    ),
                )
            }
            tapped.session?.let { observeLogged(it.id) }
        }
        Analytics.capture("day_selected")
    }

    /** Jump back to today's plan (no-op when already there). */
    fun goToToday() {
        // Clearing selectedDay before refetching makes the reply eligible for the offline cache
        // again.
        if (selectedDay == null) return
        selectedDay = null
        load(isRefresh = true)
        Analytics.capture("week_today")
    }

    // --------------------------------------------------- session complete ---

    private data class BestSet(val e1rm: Double, val topWeightKg: Double, val reps: Int)

    /** Best estimated-1RM per exercise logged this session (by display name). */
    private fun sessionBestByExercise(): Map<String, BestSet> {
        val session = _state.value.today?.todaySession ?: return emptyMap()
        /**
         * Maps each item id to its exercise name across all blocks of the session.
         */
        val nameByItem = session.blocks.flatMap { it.items }.associate { it.id to it.exerciseName }
        return buildMap {
            for ((itemId, logged) in _state.value.logged) {
                val name = nameByItem[itemId] ?: continue
                // Only ticked non-warmup sets count. A weight such as "62,5" parses as 62.5 and
                // unparseable text becomes 0, then sets without a positive estimate are dropped
                // and the highest estimate is kept.
                val top = logged.sets
                    .filter { it.done && it.type != "warmup" }
                    .map { s ->
                        val w = s.weight.replace(',', '.').toDoubleOrNull() ?: 0.0
                        val r = s.reps.toIntOrNull() ?: 0
                        BestSet(StrengthMath.epley1Rm(w, r), w, r)
                    }
                    .filter { it.e1rm > 0 }
                    .maxByOrNull { it.e1rm }
                // Items that share a name collapse to the better one; for example, squat items at
                // estimates of 100 and 105 keep 105.
                if (top != null && (get(name)?.e1rm ?: -1.0) < top.e1rm) put(name, top)
            }
        }
    }

    /** Build the completion recap (volume + new PRs) and surface it. */
    fun openSummary() {
        // An item counts as done when any of its sets is ticked.
        val doneItems = _state.value.logged.values.filter { it.sets.any { set -> set.done } }
        val workingSets = doneItems.flatMap { it.sets }.filter { it.done && it.type != "warmup" }
        // Volume is weight times reps over working sets, truncated: 60×5 plus "62,5"×5 gives 300 +
        // 312.5 = 612.5, which becomes 612.
        val volume = workingSets.sumOf { s ->
            (s.weight.replace(',', '.').toDoubleOrNull() ?: 0.0) *
                (s.reps.toIntOrNull() ?: 0)
        }.toInt()

        val best = sessionBestByExercise()
        viewModelScope.launch {
            // The board is keyed by exerciseKey, not by display name.
            val board = personalBests.current()
            val prs = best.mapNotNull { (name, b) ->
                val existing = board[exerciseKey(name)] ?: 0.0
                // A PR needs an existing positive record beaten by more than 0.05, so an exercise
                // seen for the first time is never reported. Against a record of 100.0, 100.04 is
                // not a PR but 100.1 is.
                if (existing > 0 && b.e1rm > existing + 0.05) {
                    ExercisePr(name, b.e1rm, b.topWeightKg, b.reps)
                } else null
            }.sortedByDescending { it.e1rmKg }
            _state.update {
                it.copy(summary = SessionSummary(doneItems.size, workingSets.size, volume, prs))
            }
        }
    }

    fun closeSummary() = _state.update { it.copy(summary = null) }

    /** Finish: persist PRs, mark the session complete, log to Health Connect. */
    fun finishSession() {
        val s = _state.value.today?.todaySession ?: return
        // Is 0 when the summary was never opened, because the PR list is only built there.
        val prCount = _state.value.summary?.prs?.size ?: 0
        val best = sessionBestByExercise()
        viewModelScope.launch {
            // Bump the local PR board.
            personalBests.merge(best.mapKeys { exerciseKey(it.key) }.mapValues { it.value.e1rm })
            logs.completeSession(s.id)
            val end = Instant.now()
            // A missing duration becomes 45 minutes and any value is clamped to 5–240; for
            // example, 45 minutes sets the workout start 2700 s before now.
            val minutes = (s.durationMinutes ?: 45).coerceIn(5, 240)
            healthConnect.writeWorkout(s.title, end.minusSeconds(minutes * 60L), end)
        }
        // The recap closes immediately, without waiting for the saves above to finish.
        _state.update { it.copy(summary = null) }
        Analytics.capture("session_finished", mapOf("prs" to prCount))
    }

    // --------------------------------------------------------------- rest ---

    fun startRest(seconds: Int) {
        if (seconds <= 0) return
        // Cancelling the earlier loop prevents two coroutines from decrementing the same timer.
        restJob?.cancel()
        _state.update { it.copy(restTimer = RestTimerState(seconds, seconds)) }
        RestTimerNotifier.show(getApplication(), seconds)
        restJob = viewModelScope.launch {
            // Ticks once per second; for a 3 s rest, the ticks show 2, then 1, and the third tick
            // clears the timer and the notification.
            while (_state.value.restTimer != null) {
                delay(1000)
                // Rereading after each delay picks up adjustRest changes and an earlier stopRest.
                val t = _state.value.restTimer ?: break
                val next = t.remainingSeconds - 1
                if (next <= 0) {
                    _state.update { it.copy(restTimer = null) }
                    RestTimerNotifier.cancel(getApplication())
                    break
                }
                _state.update { it.copy(restTimer = t.copy(remainingSeconds = next)) }
            }
        }
    }

    /** Adjust the live rest countdown ([deltaSeconds] negative to subtract).
     *  The total only grows. */
    fun adjustRest(deltaSeconds: Int) {
        // Does nothing when no countdown is running.
        _state.update { s ->
            val t = s.restTimer ?: return@update s
            // The floor of 1 keeps an adjustment from ending the timer: 10 s left minus 15 gives
            // 1. Adding 30 to 50 s left with a total of 60 gives 80 remaining and a total of 80.
            val remaining = (t.remainingSeconds + deltaSeconds).coerceAtLeast(1)
            s.copy(
                restTimer = t.copy(
                    totalSeconds = maxOf(t.totalSeconds, remaining),
                    remainingSeconds = remaining,
                ),
            )
        }
        // Reposts the notification so it shows the adjusted time.
        _state.value.restTimer?.let { RestTimerNotifier.show(getApplication(), it.remainingSeconds) }
    }

    fun stopRest() {
        restJob?.cancel()
        _state.update { it.copy(restTimer = null) }
        RestTimerNotifier.cancel(getApplication())
    }

    override fun onCleared() {
        super.onCleared()
        // Only the notification needs explicit removal, since viewModelScope cancels the
        // coroutines when the model is cleared.
        RestTimerNotifier.cancel(getApplication())
    }
}
