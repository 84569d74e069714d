// Stands in for the app's backend (training part): progress (body weight, strength series, records,
// weekly volume), the session history, and the progression picture and style choice of the main lifts.
package ch.mibefen.stubs

import java.time.LocalDate
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Days of history the session list covers. */
private const val HISTORY_WINDOW_DAYS = 365

private val LEVELS = listOf("beginner", "novice", "intermediate", "advanced", "elite")

fun progressRoutes(b: BackendStub) {
    b.route("GET", "/api/mobile/v1/progress") { call -> plainErrors { progress(call) } }
    b.route("GET", "/api/mobile/v1/sessions") { call -> plainErrors { sessionHistory(call) } }
    b.route("GET", "/api/mobile/v1/progression") { call -> plainErrors { progression(call) } }
    b.route("POST", "/api/mobile/v1/progression") { call -> okErrors { saveProgression(call) } }
}

// ── Progress ────────────────────────────────────────────────────────────────────────────────────

private fun progress(call: Call): Reply {
    val st = call.user[TRAINING]
    val today = TrainingClock.today()
    val weights = call.user[BODY_WEIGHTS].latestPerDay()
    val lifts = st.liftSessions()
    val byExercise = lifts.groupBy { it.exercise.id }.values.sortedByDescending { it.last().date }
    return Reply.json(buildJsonObject {
        put("currentWeightKg", weights.values.lastOrNull())
        put("weightChangeSinceFirst", if (weights.size < 2) null else oneDecimal(weights.values.last() - weights.values.first()))
        putJsonArray("weightPoints") {
            for ((date, kg) in weights) addJsonObject {
                put("date", date.toString())
                put("kg", kg)
            }
        }
        putJsonArray("exercises") {
            for (sessions in byExercise) addJsonObject {
                // one point per day: the day's best e1RM
                val points = sessions.groupBy { it.date }.map { (date, s) -> date to oneDecimal(s.maxOf { it.bestE1rm }) }
                val best = points.maxOf { it.second }
                put("name", sessions.last().exerciseName)
                put("unit", "kg")
                put("best", best)
                put("first", points.first().second)
                put("last", points.last().second)
                putJsonArray("points") {
                    for ((date, value) in points) addJsonObject {
                        put("date", date.toString())
                        put("value", value)
                    }
                }
                val levels = sessions.first().exercise.levelsKg
                if (levels != null) putJsonObject("rating") {
                    val index = levels.count { best >= it }
                    val floor = if (index == 0) 0.0 else levels[index - 1]
                    val next = levels.getOrNull(index)
                    put("level", LEVELS[index])
                    put("levelIndex", index)
                    put("nextLevelGapKg", next?.let { oneDecimal(it - best) })
                    put("progressToNext", if (next == null) 1.0 else ((best - floor) / (next - floor)).coerceIn(0.0, 1.0))
                }
            }
        }
        putJsonArray("records") {
            val records = byExercise.map { sessions -> sessions.maxBy { it.bestE1rm } }.sortedByDescending { it.date }
            for (record in records) addJsonObject {
                put("exerciseName", record.exerciseName)
                put("value", oneDecimal(record.bestE1rm))
                put("unit", "kg")
                put("estimated", (record.best.reps ?: 0) > 1)
                put("date", record.date.toString())
            }
        }
        putJsonArray("weeklyVolume") {
            if (lifts.isNotEmpty()) {
                val volume = lifts.groupBy { mondayOf(it.date) }.mapValues { (_, s) -> s.sumOf { it.volume } }
                var week = volume.keys.min()
                val last = maxOf(volume.keys.max(), mondayOf(today))
                while (week <= last) {
                    val kg = volume[week] ?: 0.0
                    addJsonObject {
                        put("weekStart", week.toString())
                        put("volumeKg", oneDecimal(kg))
                    }
                    week = week.plusWeeks(1)
                }
            }
        }
    })
}

// ── Session history ─────────────────────────────────────────────────────────────────────────────

private class HistoryRow(val date: LocalDate, val order: Int, val title: String, val exercises: Int, val status: String, val minutes: Int?)

/**
 * Every session of the user's plans that was logged or completed (dated by its first log), and the
 * planned sessions that passed without either (skipped), newest first.
 */
private fun sessionHistory(call: Call): Reply {
    val locale = localeOf(call)
    val st = call.user[TRAINING]
    val today = TrainingClock.today()
    val rows = mutableListOf<HistoryRow>()
    var order = 0
    for (plan in st.listed()) {
        val stop = listOfNotNull(today, plan.closedOn).min()
        for (session in plan.sessions) {
            order++
            val activity = st.activity[session.id]
            if (activity != null) {
                val completed = activity.completedOn != null
                rows += HistoryRow(
                    date = activity.startedOn,
                    order = order,
                    title = session.title.of(locale),
                    exercises = st.logsOf(session.id).size,
                    status = if (completed) "completed" else "in_progress",
                    minutes = if (completed) session.minutes else null,
                )
            } else if (session.date < stop && session.date >= plan.createdOn) {
                rows += HistoryRow(session.date, order, session.title.of(locale), 0, "skipped", null)
            }
        }
    }
    val since = today.minusDays(HISTORY_WINDOW_DAYS - 1L)
    val shown = rows.filter { it.date >= since }.sortedWith(compareByDescending<HistoryRow> { it.date }.thenByDescending { it.order })
    return Reply.json(buildJsonObject {
        putJsonArray("sessions") {
            for (row in shown) addJsonObject {
                put("dateKey", row.date.toString())
                put("title", row.title)
                put("exerciseCount", row.exercises)
                put("status", row.status)
                put("durationMinutes", row.minutes)
            }
        }
        put("windowDays", HISTORY_WINDOW_DAYS)
        put("truncated", rows.size > shown.size)
    })
}

// ── Progression ─────────────────────────────────────────────────────────────────────────────────

/**
 * The progression picture of one plan item ([itemId]) or of the plan's main lifts (no item), from
 * its logged history; the plan is [planId] or the current plan.
 */
private fun progression(call: Call): Reply {
    val locale = localeOf(call)
    val st = call.user[TRAINING]
    val plan = planOrCurrent(st, call.query["planId"]) ?: return Reply.json(buildJsonObject { put("available", false) })
    val itemId = call.query["itemId"]?.takeIf { it.isNotBlank() }
    val item = itemId?.let { plan.findItem(it) ?: throw HttpError(404, "Unknown item") }
    val style = item?.style ?: plan.mainStyle
    val styleInfo = TrainingCatalog.style(style)
    val available = if (item != null) item.main else plan.mainItems.isNotEmpty()
    val summary = when {
        item != null && !item.main -> Tx(
            "${item.exercise.name.en} follows the session's format; it has no progression style to choose.",
            "${item.exercise.name.de} folgt dem Format der Einheit; hier gibt es keinen Progressionsstil zu wählen.",
        ).of(locale)
        item != null -> itemSummary(st, item, locale)
        !available -> Tx("This plan has no main lifts to progress.", "Dieser Plan hat keine Hauptübungen zum Steigern.").of(locale)
        else -> {
            val lifts = plan.mainItems.map { it.exercise.id }.distinct()
            val logged = st.liftSessions(plan.id).map { it.exercise.id }.filter { it in lifts }.distinct().size
            Tx("${styleInfo?.label?.en} on ${lifts.size} main lifts ($logged logged so far). ${styleInfo?.what?.en}",
                "${styleInfo?.label?.de} bei ${lifts.size} Hauptübungen (bisher $logged eingetragen). ${styleInfo?.what?.de}").of(locale)
        }
    }
    return Reply.json(buildJsonObject {
        put("available", available)
        put("planId", plan.id)
        put("itemName", item?.exercise?.name?.of(locale) ?: Tx("Main lifts", "Hauptübungen").of(locale))
        put("summary", summary)
        putJsonArray("options") {
            if (available) for (option in TrainingCatalog.styles) addJsonObject {
                put("style", option.id)
                put("label", option.label.of(locale))
                put("what", option.what.of(locale))
                put("isCurrent", option.id == style)
                put("isCoachPick", option.id == plan.coach.method)
            }
        }
    })
}

/** How a main lift progresses now: its last logged session and what the style does next. */
private fun itemSummary(st: TrainingState, item: PlannedItem, locale: String): String {
    val name = item.exercise.name
    val last = st.liftSessions().lastOrNull { it.exercise.id == item.exercise.id }
    val step = if (item.exercise.lowerBody) 5.0 else 2.5
    if (last == null) {
        val start = item.startLoadKg
        return if (start != null) {
            Tx("No sets logged yet; start at ${kgText(start, "en")} kg. ", "Noch keine Sätze eingetragen; beginne mit ${kgText(start, "de")} kg. ").of(locale) +
                TrainingCatalog.style(item.style)?.what?.of(locale).orEmpty()
        } else {
            Tx("No sets logged yet. ", "Noch keine Sätze eingetragen. ").of(locale) + TrainingCatalog.style(item.style)?.what?.of(locale).orEmpty()
        }
    }
    val top = last.sets.maxOf { it.weightKg ?: 0.0 }
    val sets = last.sets.joinToString(", ") { "${kgText(it.weightKg ?: 0.0, locale)} kg × ${it.reps ?: 0}" }
    val lastText = Tx("Last time: $sets (e1RM ${kgText(last.bestE1rm, "en")} kg). ",
        "Zuletzt: $sets (e1RM ${kgText(last.bestE1rm, "de")} kg). ").of(locale)
    val low = item.repLow!!
    val high = item.repHigh!!
    val topSets = last.sets.filter { it.weightKg == top }
    val next = when (item.style) {
        TrainingCatalog.LINEAR -> if (topSets.all { (it.reps ?: 0) >= low }) {
            Tx("Next: ${kgText(top + step, "en")} kg × $low.", "Als Nächstes: ${kgText(top + step, "de")} kg × $low.")
        } else {
            Tx("Next: repeat ${kgText(top, "en")} kg × $low.", "Als Nächstes: ${kgText(top, "de")} kg × $low wiederholen.")
        }
        TrainingCatalog.TOP_SET -> Tx(
            "Top set around ${kgText(last.bestE1rm * 0.81, "en")} kg × $low at RPE 8, back-off sets at ${kgText(last.bestE1rm * 0.73, "en")} kg.",
            "Top-Satz um ${kgText(last.bestE1rm * 0.81, "de")} kg × $low bei RPE 8, Back-off-Sätze mit ${kgText(last.bestE1rm * 0.73, "de")} kg.",
        )
        else -> if (topSets.all { (it.reps ?: 0) >= high }) {
            Tx("All sets reached $high: next ${kgText(top + step, "en")} kg for $low-$high.",
                "Alle Sätze bei $high: als Nächstes ${kgText(top + step, "de")} kg für $low-$high.")
        } else {
            Tx("Stay at ${kgText(top, "en")} kg until every set reaches $high reps.",
                "Bleib bei ${kgText(top, "de")} kg, bis jeder Satz $high Wiederholungen erreicht.")
        }
    }.of(locale)
    return "${name.of(locale)} · $lastText$next"
}

/** Sets the plan's main lifts to the chosen style; answers how many exercises changed. */
private fun saveProgression(call: Call): Reply {
    val body = call.jsonObject
    val st = call.user[TRAINING]
    val plan = st.plan(body.textField("planId"))?.takeIf { it.status != DELETED } ?: return refusal(404, "Unknown plan")
    val style = TrainingCatalog.style(body.textField("mainMethod")) ?: return refusal(422, "Unknown progression style")
    if (plan.mainItems.isEmpty()) return refusal(409, "This plan has no main lifts")
    val changed = plan.mainItems.filter { it.style != style.id }
    changed.forEach { it.style = style.id }
    return Reply.json(buildJsonObject {
        put("ok", true)
        put("itemsChanged", changed.map { it.exercise.id }.distinct().size)
    })
}
