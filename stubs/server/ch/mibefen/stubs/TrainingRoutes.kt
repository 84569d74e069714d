// Stands in for the app's backend (training part): onboarding, today with its week strip and brief, the
// outbox writes (log-set in both shapes, session-complete), plan detail, list and actions, coach assist,
// and the technique pictures the seeded demos point at.
package ch.mibefen.stubs

import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.format.DateTimeParseException
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun trainingRoutes(b: BackendStub) {
    b.route("GET", "/api/mobile/v1/onboarding/goals") { call -> plainErrors { onboardingGoals(call) } }
    b.route("GET", "/api/mobile/v1/onboarding/coaches") { call -> plainErrors { onboardingCoaches(call) } }
    b.route("POST", "/api/mobile/v1/onboarding/preview") { call -> okErrors { onboarding(call, create = false) } }
    b.route("POST", "/api/mobile/v1/onboarding/confirm") { call -> okErrors { onboarding(call, create = true) } }
    b.route("GET", "/api/mobile/v1/today") { call -> plainErrors { today(call) } }
    b.route("POST", "/api/mobile/v1/log-set", ::logSet)
    b.route("POST", "/api/mobile/v1/session-complete", ::sessionComplete)
    b.route("GET", "/api/mobile/v1/plan") { call -> plainErrors { planDetail(call) } }
    b.route("GET", "/api/mobile/v1/plans") { call -> plainErrors { planList(call) } }
    b.route("POST", "/api/mobile/v1/plan", ::planAction)
    b.route("POST", "/api/mobile/v1/coach-assist") { call -> okErrors({ assistDefaults() }) { coachAssist(call) } }
    b.publicRoute("GET", "/stub-media/demo/{file}", ::demoPicture)
    AccountExport.section("training") { user -> trainingExport(user[TRAINING]) }
}

// ── Shared helpers of the training route files ──────────────────────────────────────────────────

internal fun localeOf(call: Call): String = normLocale(call.query["locale"])

/**
 * Runs a GET handler; an [HttpError] becomes a plain-text reply, since the app decodes any JSON
 * body as its DTO (a JSON error object would read as an empty feed).
 */
internal inline fun plainErrors(handler: () -> Reply): Reply = try {
    handler()
} catch (e: HttpError) {
    Reply.bytes((e.message ?: "Error").encodeToByteArray(), "text/plain; charset=utf-8", e.status)
}

internal fun JsonObject.textField(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

internal fun JsonObject.intField(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

internal fun JsonObject.boolField(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

internal fun JsonObject.requiredText(key: String): String =
    textField(key)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "$key is required")

internal fun parseDay(value: String): LocalDate = try {
    LocalDate.parse(value)
} catch (e: DateTimeParseException) {
    throw HttpError(400, "day must be an ISO date (yyyy-MM-dd)")
}

/**
 * Runs a handler whose reply the app reads `ok` from, decoding it whatever the status: an
 * [HttpError] (e.g. a malformed body) becomes an `{"ok": false, "error": …}` reply.
 */
internal inline fun okErrors(noinline extra: JsonObjectBuilder.() -> Unit = {}, handler: () -> Reply): Reply = try {
    handler()
} catch (e: HttpError) {
    refusal(e.status, e.message ?: "Error", extra)
}

/** An `{"ok": false, "error": …}` answer for the calls whose reply the app reads `ok` from. */
internal fun refusal(status: Int, error: String, extra: JsonObjectBuilder.() -> Unit = {}): Reply = Reply.json(buildJsonObject {
    put("ok", false)
    put("error", error)
    extra()
}, status)

/** The plan [planId] names (404 when it is none of the user's), or the current plan when [planId] is blank. */
internal fun planOrCurrent(st: TrainingState, planId: String?): Plan? =
    if (planId.isNullOrBlank()) st.current() else st.plan(planId) ?: throw HttpError(404, "Unknown plan")

internal fun sessionJson(st: TrainingState, session: PlannedSession, locale: String, host: String?) = buildJsonObject {
    put("id", session.id)
    put("title", session.title.of(locale))
    put("dateLabel", TrainingText.date(session.date, locale))
    put("durationMinutes", session.minutes)
    put("completionStatus", st.sessionStatus(session))
    putJsonArray("blocks") {
        for (block in session.blocks) addJsonObject {
            put("id", block.id)
            put("title", block.title.of(locale))
            put("blockType", block.type)
            put("guidance", block.guidance.of(locale))
            putJsonArray("items") {
                for (item in block.items) addJsonObject {
                    put("id", item.id)
                    put("exerciseName", item.exercise.name.of(locale))
                    put("itemOrder", item.order)
                    put("targetSets", item.sets)
                    put("targetReps", item.targetReps)
                    put("targetRestSeconds", item.rest)
                    put("profile", item.profile)
                    putJsonObject("demo") {
                        if (item.exercise.demo && host != null) {
                            put("kind", "image")
                            put("url", "http://$host/stub-media/demo/${item.exercise.id}.png")
                        } else {
                            put("kind", "none")
                            put("url", "")
                        }
                        put("orientation", "landscape")
                    }
                }
            }
        }
    }
}

/** What week [weekNumber] of [plan] works on: the main lifts under the plan's style, or its intervals. */
internal fun weekFocus(plan: Plan, weekNumber: Int, locale: String): String {
    val week = plan.week(weekNumber) ?: return ""
    val items = week.sessions.flatMap { it.items }
    val mains = items.filter { it.main }.map { it.exercise.name.of(locale) }.distinct()
    if (mains.isNotEmpty()) {
        val style = TrainingCatalog.style(plan.mainStyle)?.label?.of(locale).orEmpty()
        return Tx("$style on ${mains.joinToString(", ")}", "$style bei ${mains.joinToString(", ")}").of(locale)
    }
    val timed = items.filter { it.profile != null }.map { it.exercise.name.of(locale) }.distinct()
    return Tx("Intervals: ${timed.joinToString(", ")}", "Intervalle: ${timed.joinToString(", ")}").of(locale)
}

// ── Onboarding ──────────────────────────────────────────────────────────────────────────────────

private fun onboardingGoals(call: Call): Reply {
    val locale = localeOf(call)
    return Reply.json(buildJsonObject {
        putJsonArray("goals") {
            for (goal in TrainingCatalog.goals) addJsonObject {
                put("id", goal.id)
                put("name", goal.name.of(locale))
            }
        }
    })
}

private fun onboardingCoaches(call: Call): Reply {
    val locale = localeOf(call)
    val goalId = call.query["goal"]?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "goal is required")
    val goal = TrainingCatalog.goal(goalId) ?: throw HttpError(404, "Unknown goal")
    return Reply.json(buildJsonObject {
        putJsonArray("coaches") {
            for (coach in TrainingCatalog.coaches.filter { goal.id in it.goals }) addJsonObject {
                put("slug", coach.slug)
                put("name", coach.name)
                put("avatarUrl", null as String?)
                put("tagline", coach.tagline.of(locale))
                put("recommended", goal.id in coach.recommendedFor)
            }
        }
    })
}

/** Preview ([create] false: builds the plan without storing it) or confirm (stores and activates it). */
private fun onboarding(call: Call, create: Boolean): Reply {
    val locale = localeOf(call)
    val body = call.jsonObject
    val goal = TrainingCatalog.goal(body.textField("goal")) ?: return refusal(422, Tx("Unknown goal", "Unbekanntes Ziel").of(locale))
    val coach = TrainingCatalog.coach(body.textField("coachSlug")) ?: return refusal(422, Tx("Unknown coach", "Unbekannter Coach").of(locale))
    if (goal.id !in coach.goals) {
        return refusal(422, Tx("${coach.name} doesn't coach \"${goal.name.en}\".", "${coach.name} betreut das Ziel „${goal.name.de}“ nicht.").of(locale))
    }
    val experience = body.textField("experience") ?: "beginner"
    if (experience !in TrainingCatalog.experienceSetDelta) {
        return refusal(422, Tx("Unknown experience level", "Unbekannte Erfahrungsstufe").of(locale))
    }
    val template = TrainingCatalog.templateFor(goal.id) ?: return refusal(422, "No plan for this goal")
    val today = TrainingClock.today()
    val st = call.user[TRAINING]
    val plan = TrainingState.build(template, coach, experience, mondayOf(today), if (create) ACTIVE else PREVIEW)
    if (create) {
        plan.createdOn = today
        st.plans += plan
        st.activate(plan)
        return Reply.json(buildJsonObject {
            put("ok", true)
            put("error", "")
            put("planId", plan.id)
        })
    }
    return Reply.json(buildJsonObject {
        put("ok", true)
        put("error", "")
        put("planTitle", plan.title(locale))
        put("coachName", coach.name)
        put("coachPhilosophy", coach.philosophy.of(locale))
        put("blockCount", 1)
        put("weekCount", plan.weeks.size)
        put("sessionCount", plan.sessions.size)
        putJsonArray("methods") {
            add(JsonPrimitive(TrainingCatalog.style(coach.method)!!.label.of(locale)))
            template.secondaryMethods.forEach { add(JsonPrimitive(it.of(locale))) }
        }
        putJsonArray("sampleSessions") {
            for (session in plan.weeks.first().sessions) addJsonObject {
                put("title", session.title.of(locale))
                put("weekLabel", TrainingText.week(1, plan.weeks.size, locale))
                putJsonArray("exercises") {
                    session.blocks.filter { it.type != "warmup" }.flatMap { it.items }
                        .forEach { add(JsonPrimitive(it.exercise.name.of(locale))) }
                }
            }
        }
    })
}

// ── Today ───────────────────────────────────────────────────────────────────────────────────────

private fun today(call: Call): Reply {
    val locale = localeOf(call)
    val now = TrainingClock.today()
    val shown = call.query["day"]?.let(::parseDay) ?: now
    val st = call.user[TRAINING]
    val plan = st.current() ?: return Reply.json(buildJsonObject { put("hasPlan", false) })
    val active = plan.status == ACTIVE
    val monday = mondayOf(shown)
    val days = (0L..6L).map { monday.plusDays(it) }
    val sessionOf = days.associateWith { if (active) plan.sessionOn(it) else null }
    val weekSessions = sessionOf.values.filterNotNull()
    val completed = weekSessions.count(st::completed)
    val weekNumber = plan.weekNumberOf(monday)
    val todaySession = sessionOf[shown]
    val host = call.header("Host")
    val next = if (!active) null else plan.sessions.firstOrNull { it.date > shown && !st.completed(it) }
    return Reply.json(buildJsonObject {
        put("hasPlan", true)
        put("planTitle", plan.title(locale))
        put("coachName", plan.coach.name)
        put("weekLabel", weekNumber?.let { TrainingText.week(it, plan.weeks.size, locale) } ?: "")
        put("weekProgressPercent", if (weekSessions.isEmpty()) 0 else completed * 100 / weekSessions.size)
        put("weekCompletedSessions", completed)
        put("weekTotalSessions", weekSessions.size)
        put("nextSessionLabel", when {
            !active -> Tx("Plan paused — resume it in your plan.", "Plan pausiert — setze ihn in deinem Plan fort.").of(locale)
            todaySession != null || next == null -> ""
            else -> Tx("Next: ", "Als Nächstes: ").of(locale) + TrainingText.day(next.date, locale) + " · " + next.title.of(locale)
        })
        putJsonArray("weekDays") {
            for (day in days) addJsonObject {
                val session = sessionOf[day]
                put("dateKey", day.toString())
                put("dayLabel", TrainingText.dayTwoLetters(day, locale))
                put("hasSession", session != null)
                put("sessionType", session?.type ?: "")
                put("completed", session != null && st.completed(session))
                put("isToday", day == now)
                put("isSelected", day == shown)
                if (session != null) put("session", sessionJson(st, session, locale, host))
            }
        }
        put("prevWeekDayKey", if (monday > plan.start) shown.minusDays(7).toString() else null)
        put("nextWeekDayKey", if (monday.plusDays(7) <= plan.end) shown.plusDays(7).toString() else null)
        if (todaySession != null) put("todaySession", sessionJson(st, todaySession, locale, host))
        if (weekNumber != null) put("weekBrief", weekBrief(st, plan, weekNumber, locale, now))
    })
}

/** The week's brief, from the plan's phase, the week's sessions and what has been logged and completed. */
private fun weekBrief(st: TrainingState, plan: Plan, weekNumber: Int, locale: String, today: LocalDate) = buildJsonObject {
    val week = plan.week(weekNumber)!!
    val lastHardWeek = plan.weeks.filter { !it.deload }.maxOf { it.number }
    val done = week.sessions.count(st::completed)
    put("weekLabel", TrainingText.week(weekNumber, plan.weeks.size, locale))
    put("headline", when {
        week.deload -> Tx("Deload: recover and consolidate", "Deload: erholen und festigen")
        weekNumber == 1 -> Tx("Set your baselines", "Ausgangswerte setzen")
        weekNumber == lastHardWeek -> Tx("Push the top end", "Die Spitze ausreizen")
        else -> Tx("Build on last week", "Auf der letzten Woche aufbauen")
    }.of(locale))
    val titles = week.sessions.joinToString(", ") { it.title.of(locale) }
    put("lead", Tx(
        "${week.sessions.size} sessions this week: $titles. $done done so far.",
        "${week.sessions.size} Einheiten diese Woche: $titles. $done davon erledigt.",
    ).of(locale))
    put("focus", weekFocus(plan, weekNumber, locale))
    val rir = (4 - weekNumber).coerceIn(1, 3)
    put("effort", if (week.deload) {
        Tx("Keep every set easy — about 4 reps in reserve.", "Jeden Satz locker halten — etwa 4 Wiederholungen Reserve.")
    } else {
        Tx("Stop about $rir reps short of failure on the main lifts.", "Bei den Hauptübungen etwa $rir Wiederholungen vor dem Muskelversagen aufhören.")
    }.of(locale))
    val lifts = st.liftSessions(plan.id)
    val watched = lifts.lastOrNull()
    put("watching", if (watched == null) {
        Tx("Your first logged sets set the baseline for this block.", "Deine ersten eingetragenen Sätze legen die Ausgangswerte für diesen Block fest.").of(locale)
    } else {
        val best = lifts.filter { it.exercise.id == watched.exercise.id }.maxOf { it.bestE1rm }
        val name = watched.exercise.name.of(locale)
        Tx("$name: best e1RM ${kgText(best, locale)} kg so far.", "$name: bisher bestes e1RM ${kgText(best, locale)} kg.").of(locale)
    })
    val previous = plan.week(weekNumber - 1)
    val reactive = if (previous == null || previous.sessions.isEmpty() || previous.sessions.last().date >= today) {
        null
    } else {
        val prevDone = previous.sessions.count(st::completed)
        val n = previous.sessions.size
        if (prevDone < n) {
            Tx("Last week: $prevDone of $n sessions done — loads stay where they were.", "Letzte Woche: $prevDone von $n Einheiten erledigt — die Gewichte bleiben, wo sie waren.")
        } else {
            Tx("Last week: all $n sessions done — keep building.", "Letzte Woche: alle $n Einheiten erledigt — weiter aufbauen.")
        }.of(locale)
    }
    put("reactiveNote", reactive)
}

// ── Outbox writes ───────────────────────────────────────────────────────────────────────────────

/** Both shapes: LogSetRequest (`loggedSets`, `actualDone`) and LogActualRequest (`done`, free-text actuals). */
private fun logSet(call: Call): Reply {
    val body = call.jsonObject
    val sessionId = body.requiredText("plannedSessionId")
    val itemId = body.requiredText("plannedSessionItemId")
    val st = call.user[TRAINING]
    val (plan, session) = st.findSession(sessionId) ?: throw HttpError(404, "Unknown planned session")
    val item = session.items.firstOrNull { it.id == itemId } ?: throw HttpError(404, "Unknown planned session item")
    val today = TrainingClock.today()
    val setsJson = body["loggedSets"]
    val log = if (setsJson != null) {
        val sets = (setsJson as? JsonArray ?: throw HttpError(400, "loggedSets must be a list")).map { el ->
            val set = el as? JsonObject ?: throw HttpError(400, "a logged set must be an object")
            SetEntry(
                type = set.textField("type") ?: "working",
                weightKg = parseDecimal(set.textField("weight")),
                reps = set.textField("reps")?.trim()?.toIntOrNull(),
                rpe = parseDecimal(set.textField("rpe")),
                done = set.boolField("done") ?: false,
            )
        }
        ItemLog(
            itemId, sessionId, plan.id, item.exercise, body.textField("exerciseName") ?: item.exercise.name.en,
            body.intField("itemOrder") ?: item.order, body.boolField("actualDone") ?: sets.any { it.done }, sets,
            "", "", "", "", null, today,
        )
    } else {
        ItemLog(
            itemId, sessionId, plan.id, item.exercise, body.textField("exerciseName") ?: item.exercise.name.en,
            body.intField("itemOrder") ?: item.order, body.boolField("done") ?: false, emptyList(),
            body.textField("actualDuration").orEmpty(), body.textField("load").orEmpty(), body.textField("rpe").orEmpty(),
            body.textField("notesText").orEmpty(), body.intField("completion"), today,
        )
    }
    if (plan.status == DELETED) return Reply.json(buildJsonObject { put("ok", true) })
    st.logs.remove(itemId)
    st.logs[itemId] = log
    st.activity.getOrPut(sessionId) { SessionActivity(today) }
    return Reply.json(buildJsonObject { put("ok", true) })
}

private fun sessionComplete(call: Call): Reply {
    val sessionId = call.jsonObject.requiredText("plannedSessionId")
    val st = call.user[TRAINING]
    val (plan, _) = st.findSession(sessionId) ?: throw HttpError(404, "Unknown planned session")
    if (plan.status == DELETED) return Reply.json(buildJsonObject { put("ok", true) })
    val today = TrainingClock.today()
    val activity = st.activity.getOrPut(sessionId) { SessionActivity(today) }
    if (activity.completedOn == null) activity.completedOn = today
    return Reply.json(buildJsonObject { put("ok", true) })
}

// ── Plans ───────────────────────────────────────────────────────────────────────────────────────

private fun planDetail(call: Call): Reply {
    val locale = localeOf(call)
    val st = call.user[TRAINING]
    val today = TrainingClock.today()
    val plan = planOrCurrent(st, call.query["planId"])
        ?: return Reply.json(buildJsonObject {
            put("hasPlan", false)
            put("planId", "")
        })
    val current = plan.currentWeek(today)
    val style = TrainingCatalog.style(plan.mainStyle)
    val perWeek = plan.template.sessions.size
    return Reply.json(buildJsonObject {
        put("hasPlan", true)
        put("planId", plan.id)
        put("name", plan.title(locale))
        put("planTitle", plan.title(locale))
        put("status", plan.status)
        put("totalWeeks", plan.weeks.size)
        put("currentWeekNumber", current)
        put("phaseCount", plan.weeks.map { it.deload }.distinct().size)
        put("totalSessions", plan.sessions.size)
        put("reviewDue", reviewDue(st, plan, today))
        putJsonObject("coach") {
            val coach = plan.coach
            put("name", coach.name)
            put("category", coach.category)
            put("avatarUrl", null as String?)
            put("domainLabel", coach.domainLabel.of(locale))
            put("philosophy", coach.philosophy.of(locale))
            putJsonArray("principles") { coach.principles.forEach { add(JsonPrimitive(it.of(locale))) } }
            put("whatINeedFromYou", coach.whatINeedFromYou.of(locale))
        }
        putJsonObject("why") {
            val goal = plan.goal.name.of(locale)
            put("headline", Tx("Built for: $goal", "Ausgelegt auf: $goal").of(locale))
            put("summary", Tx(
                "$perWeek sessions a week for ${plan.weeks.size} weeks; week ${plan.template.deloadWeek} is a deload.",
                "$perWeek Einheiten pro Woche über ${plan.weeks.size} Wochen; Woche ${plan.template.deloadWeek} ist ein Deload.",
            ).of(locale))
            put("primaryMethod", style?.label?.of(locale))
            putJsonArray("secondaryMethods") { plan.template.secondaryMethods.forEach { add(JsonPrimitive(it.of(locale))) } }
            put("weeklyFocus", weekFocus(plan, current, locale))
            put("progressionStyle", style?.what?.of(locale))
            put("equipmentSummary", plan.template.equipment.of(locale))
            put("motivationQuote", plan.coach.quote.of(locale))
        }
        putJsonArray("weeks") {
            for (week in plan.weeks) addJsonObject {
                put("weekKey", "w${week.number}")
                put("label", Tx("Week ${week.number}", "Woche ${week.number}").of(locale))
                put("isCurrent", week.number == current)
                put("isDeload", week.deload)
                put("sessionCount", week.sessions.size)
                putJsonArray("sessions") {
                    week.sessions.forEach { add(JsonPrimitive(TrainingText.day(it.date, locale) + ": " + it.title.of(locale))) }
                }
            }
        }
    })
}

private fun planList(call: Call): Reply {
    val st = call.user[TRAINING]
    return Reply.json(buildJsonObject {
        putJsonArray("plans") {
            for (plan in st.listed().asReversed()) addJsonObject {
                put("planId", plan.id)
                put("planTitle", plan.title("en"))
                put("goalName", plan.goal.name.en)
            }
        }
    })
}

private fun planAction(call: Call): Reply {
    val body = call.jsonObject
    val action = body.requiredText("action")
    val st = call.user[TRAINING]
    val plan = st.plan(body.requiredText("planId"))?.takeIf { it.status != PREVIEW } ?: throw HttpError(404, "Unknown plan")
    when (action) {
        "pause" -> when (plan.status) {
            ACTIVE -> plan.status = PAUSED
            PAUSED -> Unit
            else -> throw HttpError(409, "Only an active plan can be paused")
        }
        "resume" -> when (plan.status) {
            PAUSED -> st.activate(plan)
            ACTIVE -> Unit
            else -> throw HttpError(409, "Only a paused plan can be resumed")
        }
        "archive" -> if (plan.status != ARCHIVED) {
            plan.status = ARCHIVED
            plan.closedOn = TrainingClock.today()
            st.plans.filter { it.status == PREVIEW && it.priorPlanId == plan.id }.forEach { st.plans.remove(it) }
        }
        "delete" -> st.delete(plan)
        else -> throw HttpError(400, "Unknown action")
    }
    return Reply.json(buildJsonObject {
        put("ok", true)
        put("status", plan.status)
    })
}

// ── Coach assist ────────────────────────────────────────────────────────────────────────────────

/** Answers questions about the user's training from their state: today's session, the week, records. */
private fun coachAssist(call: Call): Reply {
    val locale = localeOf(call)
    val body = call.jsonObject
    val message = body.textField("message")?.trim().orEmpty()
    if (message.isEmpty()) return refusal(400, "message is required") { assistDefaults() }
    if (body["history"] != null && body["history"] !is JsonArray) return refusal(400, "history must be a list") { assistDefaults() }
    val st = call.user[TRAINING]
    val today = TrainingClock.today()
    val plan = st.current()
    val text = message.lowercase()
    fun has(vararg words: String) = words.any { it in text }
    val reply = when {
        plan == null -> Tx(
            "You don't have a training plan yet. Pick a goal and a coach to get one.",
            "Du hast noch keinen Trainingsplan. Wähle ein Ziel und einen Coach, um einen zu bekommen.",
        ).of(locale)
        has("record", "best", "pr", "rekord", "bestleistung", "stärk", "strong") -> {
            val bests = st.liftSessions().groupBy { it.exercise.id }.values
                .map { sessions -> sessions.maxBy { it.bestE1rm } }
                .sortedByDescending { it.bestE1rm }.take(3)
            if (bests.isEmpty()) {
                Tx("No weighted sets logged yet — log your working sets and I'll track your bests.",
                    "Noch keine Sätze mit Gewicht eingetragen — trag deine Arbeitssätze ein, dann verfolge ich deine Bestwerte.").of(locale)
            } else {
                val list = bests.joinToString("; ") { "${it.exercise.name.of(locale)} ${kgText(it.bestE1rm, locale)} kg" }
                Tx("Your best estimated 1RMs: $list.", "Deine besten geschätzten 1RM: $list.").of(locale)
            }
        }
        has("week", "woche") -> {
            val number = plan.currentWeek(today)
            val week = plan.week(number)!!
            val done = week.sessions.count(st::completed)
            Tx("${TrainingText.week(number, plan.weeks.size, "en")}: $done of ${week.sessions.size} sessions done.",
                "${TrainingText.week(number, plan.weeks.size, "de")}: $done von ${week.sessions.size} Einheiten erledigt.").of(locale)
        }
        else -> {
            val session = if (plan.status == ACTIVE) plan.sessionOn(today) else null
            val next = if (plan.status == ACTIVE) plan.sessions.firstOrNull { it.date > today && !st.completed(it) } else null
            when {
                plan.status != ACTIVE -> Tx("Your plan \"${plan.title("en")}\" is paused; resume it to get sessions again.",
                    "Dein Plan „${plan.title("de")}“ ist pausiert; setze ihn fort, um wieder Einheiten zu bekommen.").of(locale)
                session != null -> {
                    val work = session.items.filter { it.sets != null }.joinToString(", ") {
                        "${it.exercise.name.of(locale)} ${it.sets} × ${it.targetReps}"
                    }
                    val state = if (st.completed(session)) Tx(" (done)", " (erledigt)").of(locale) else ""
                    Tx("Today: ${session.title.en}$state — $work.", "Heute: ${session.title.de}$state — $work.").of(locale)
                }
                next != null -> Tx(
                    "No session today. Next: ${TrainingText.day(next.date, "en")} · ${next.title.en}.",
                    "Heute keine Einheit. Als Nächstes: ${TrainingText.day(next.date, "de")} · ${next.title.de}.",
                ).of(locale)
                else -> Tx("Your plan has no sessions left — time for your block review.",
                    "Dein Plan hat keine Einheiten mehr — Zeit für deinen Block-Rückblick.").of(locale)
            }
        }
    }
    return Reply.json(buildJsonObject {
        put("ok", true)
        put("reply", reply)
        put("source", "rules")
        put("planChanged", false)
        put("error", null as String?)
    })
}

private fun JsonObjectBuilder.assistDefaults() {
    put("reply", "")
    put("source", "rules")
    put("planChanged", false)
}

// ── Data export ─────────────────────────────────────────────────────────────────────────────────

/** The user's training data for the account export: plans, logged items, sessions and review answers. */
private fun trainingExport(st: TrainingState) = buildJsonObject {
    putJsonArray("plans") {
        for (plan in st.listed()) addJsonObject {
            put("planId", plan.id)
            put("title", plan.title("en"))
            put("goal", plan.goal.id)
            put("coach", plan.coach.slug)
            put("experience", plan.experience)
            put("status", plan.status)
            put("startDate", plan.start.toString())
            put("progressionStyle", plan.mainStyle)
        }
    }
    putJsonArray("loggedItems") {
        for (log in st.logs.values) addJsonObject {
            put("plannedSessionId", log.sessionId)
            put("plannedSessionItemId", log.itemId)
            put("exerciseName", log.exerciseName)
            put("date", log.loggedOn.toString())
            put("done", log.done)
            putJsonArray("sets") {
                for (set in log.sets) addJsonObject {
                    put("type", set.type)
                    put("weightKg", set.weightKg)
                    put("reps", set.reps)
                    put("rpe", set.rpe)
                    put("done", set.done)
                }
            }
            put("actualDuration", log.actualDuration)
            put("load", log.load)
            put("rpe", log.rpe)
            put("notes", log.notes)
        }
    }
    putJsonArray("sessions") {
        for ((sessionId, activity) in st.activity) addJsonObject {
            put("plannedSessionId", sessionId)
            put("startedOn", activity.startedOn.toString())
            put("completedOn", activity.completedOn?.toString())
        }
    }
    putJsonArray("reviews") {
        for ((planId, feedback) in st.feedback) addJsonObject {
            put("planId", planId)
            put("enjoyment", feedback.enjoyment)
            put("workloadSustainable", feedback.workloadSustainable)
            put("pain", feedback.pain)
            put("goalDirection", feedback.goalDirection)
        }
    }
}

// ── Technique pictures ──────────────────────────────────────────────────────────────────────────

/** A drawn picture for an exercise whose demo points here (`<exercise id>.png`). */
private fun demoPicture(call: Call): Reply {
    val file = call.pathParams.getValue("file")
    val exercise = TrainingCatalog.exercises[file.removeSuffix(".png")]?.takeIf { file.endsWith(".png") && it.demo }
        ?: throw HttpError(404, "Not found")
    val image = BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color(0x1E2A38)
    g.fillRect(0, 0, image.width, image.height)
    val hue = (exercise.id.hashCode() and 0xFFFF) / 65535f
    g.color = Color.getHSBColor(hue, 0.55f, 0.9f)
    g.stroke = BasicStroke(8f)
    // a lifter under a bar: head, body, legs and the bar with its plates
    g.drawOval(220, 60, 40, 40)
    g.drawLine(240, 100, 240, 170)
    g.drawLine(240, 170, 205, 230)
    g.drawLine(240, 170, 275, 230)
    g.drawLine(120, 110, 360, 110)
    g.fillRect(110, 80, 16, 60)
    g.fillRect(354, 80, 16, 60)
    g.dispose()
    val out = ByteArrayOutputStream()
    ImageIO.write(image, "png", out)
    return Reply.bytes(out.toByteArray(), "image/png")
}
