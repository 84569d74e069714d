// Stands in for the app's backend (training part): the block review — completion, effort and strength
// signals of a plan, the feedback form, and the next block (prepared as a continuation, confirmed or
// discarded).
package ch.mibefen.stubs

import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun reviewRoutes(b: BackendStub) {
    b.route("GET", "/api/mobile/v1/review") { call -> plainErrors { review(call) } }
    b.route("POST", "/api/mobile/v1/review") { call ->
        val body = call.jsonObject
        when (body.textField("action")) {
            "submit-feedback" -> submitFeedback(call, body)
            "prepare-next-block" -> okErrors { prepareNextBlock(call, body) }
            "confirm-next-block" -> confirmNextBlock(call, body)
            "discard-next-block" -> discardNextBlock(call, body)
            else -> throw HttpError(400, "Unknown action")
        }
    }
}

private val WORKLOAD_ANSWERS = setOf("yes", "mostly", "no", "unsure")

/** Reps written as a count or a range ("10", "6-8"): a loaded exercise whose weight carries over. */
private val COUNTED_REPS = Regex("""\d+(-\d+)?""")

/** The next block that followed [plan] (confirmed), if any. */
internal fun successor(st: TrainingState, plan: Plan): Plan? =
    st.plans.firstOrNull { it.priorPlanId == plan.id && (it.status == ACTIVE || it.status == PAUSED || it.status == ARCHIVED) }

/** The block is nearly done: [today] is in its last week or later. */
internal fun nearlyDone(plan: Plan, today: LocalDate): Boolean = !today.isBefore(plan.start.plusWeeks(plan.weeks.size - 1L))

/** A review is due for a running plan in its last week, with or without feedback, until a next block follows. */
internal fun reviewDue(st: TrainingState, plan: Plan, today: LocalDate): Boolean =
    (plan.status == ACTIVE || plan.status == PAUSED) && nearlyDone(plan, today) && successor(st, plan) == null

/** The next block can be prepared for a running plan that is due or reviewed and has no next block yet. */
private fun continuationEnabled(st: TrainingState, plan: Plan, today: LocalDate): Boolean =
    (plan.status == ACTIVE || plan.status == PAUSED) && successor(st, plan) == null &&
        (nearlyDone(plan, today) || plan.id in st.feedback)

private fun review(call: Call): Reply {
    val locale = localeOf(call)
    val st = call.user[TRAINING]
    val today = TrainingClock.today()
    val plan = planOrCurrent(st, call.query["planId"])
        ?: return Reply.json(buildJsonObject {
            put("hasPlan", false)
            put("reviewDue", false)
        })
    // the block so far: every week up to the current one (all of them once the block has ended)
    val weeksCovered = if (today > plan.end) plan.weeks.size else plan.currentWeek(today)
    val planned = plan.weeks.take(weeksCovered).flatMap { it.sessions }
    val completed = planned.count(st::completed)
    val skipped = planned.count { it.date < today && st.activity[it.id] == null }
    val rate = if (planned.isEmpty()) 0.0 else oneDecimal(completed * 100.0 / planned.size)
    val consistency = when {
        completed == 0 -> "none"
        rate >= 80 -> "high"
        rate >= 50 -> "moderate"
        else -> "low"
    }
    val rpes = st.rpeValues(plan)
    val averageRpe = if (rpes.isEmpty()) null else oneDecimal(rpes.average())
    val completedSessions = plan.sessions.filter(st::completed)
    val averageMinutes = if (completedSessions.isEmpty()) null else completedSessions.map { it.minutes }.average().roundToInt()
    val signals = strengthSignals(st, plan, locale)
    val feedback = st.feedback[plan.id]
    val due = reviewDue(st, plan, today)
    val rateText = rate.roundToInt()
    val top = signals.maxByOrNull { it.gain }?.takeIf { it.gain > 0 }
    val coachRead = buildString {
        append(Tx("You completed $completed of ${planned.size} planned sessions ($rateText%).",
            "Du hast $completed von ${planned.size} geplanten Einheiten erledigt ($rateText %).").of(locale))
        if (top != null) {
            append(' ')
            append(Tx("${top.name} is up ${kgText(top.gain, "en")} kg e1RM.", "${top.name} hat beim e1RM ${kgText(top.gain, "de")} kg zugelegt.").of(locale))
        }
        if (averageRpe != null) {
            append(' ')
            append(Tx("Average effort: RPE ${kgText(averageRpe, "en")}.", "Durchschnittliche Anstrengung: RPE ${kgText(averageRpe, "de")}.").of(locale))
        }
    }
    val next = when {
        !feedback?.pain.isNullOrBlank() ->
            Tx("Keep the next block's loads where they are and swap anything that hurts.",
                "Halte die Gewichte im nächsten Block, wo sie sind, und tausche alles aus, was schmerzt.")
        feedback?.workloadSustainable == "no" || consistency == "low" || consistency == "none" ->
            Tx("Repeat this block's loads and aim to complete every session before adding weight.",
                "Wiederhole die Gewichte dieses Blocks und schaffe jede Einheit, bevor du steigerst.")
        consistency == "high" ->
            Tx("Continue: carry your loads over and add weight where you hit every rep.",
                "Weiter so: Gewichte übernehmen und steigern, wo du jede Wiederholung geschafft hast.")
        else ->
            Tx("Keep the structure; add weight only on lifts where you completed every set.",
                "Struktur beibehalten; nur bei Übungen steigern, in denen du jeden Satz geschafft hast.")
    }.of(locale)
    val statusLabel = when (plan.status) {
        ARCHIVED -> Tx("Archived", "Archiviert").of(locale)
        PREVIEW -> Tx("Preview", "Vorschau").of(locale)
        else -> TrainingText.week(plan.currentWeek(today), plan.weeks.size, locale) + when {
            feedback != null -> Tx(" · Reviewed", " · Bewertet").of(locale)
            due -> Tx(" · Review due", " · Rückblick fällig").of(locale)
            else -> ""
        }
    }
    return Reply.json(buildJsonObject {
        put("reviewDue", due)
        put("hasPlan", true)
        put("alreadyReviewed", feedback != null)
        put("planId", plan.id)
        put("planTitle", plan.title(locale))
        put("statusLabel", statusLabel)
        put("completedSessions", completed)
        put("plannedSessions", planned.size)
        put("skippedSessions", skipped)
        put("completionRate", rate)
        put("consistency", consistency)
        put("averageRpe", averageRpe)
        put("averageSessionMinutes", averageMinutes)
        put("coachRead", coachRead)
        put("nextRecommendation", next)
        put("progressSummary", Tx(
            "${signals.count { it.gain > 0 }} of ${signals.size} tracked lifts up.",
            "${signals.count { it.gain > 0 }} von ${signals.size} erfassten Übungen gesteigert.",
        ).of(locale))
        put("fatigueTrend", null as String?)
        putJsonArray("strengthSignals") {
            for (signal in signals) addJsonObject {
                put("exercise", signal.name)
                put("detail", signal.detail)
            }
        }
        if (feedback != null) putJsonObject("submittedFeedback") {
            put("enjoyment", feedback.enjoyment)
            put("workloadSustainable", feedback.workloadSustainable)
            put("pain", feedback.pain)
            put("goalDirection", feedback.goalDirection)
        }
        put("continuationEnabled", continuationEnabled(st, plan, today))
    })
}

private class StrengthSignal(val name: String, val detail: String, val gain: Double)

/** Per lift logged in [plan]: its first session's e1RM against its best. */
private fun strengthSignals(st: TrainingState, plan: Plan, locale: String): List<StrengthSignal> =
    st.liftSessions(plan.id).groupBy { it.exercise.id }.values.map { sessions ->
        val name = sessions.first().exercise.name.of(locale)
        val first = sessions.first().bestE1rm
        val best = sessions.maxOf { it.bestE1rm }
        val gain = oneDecimal(best - first)
        val detail = if (sessions.size < 2) {
            Tx("Baseline e1RM ${kgText(first, "en")} kg", "Ausgangswert e1RM ${kgText(first, "de")} kg").of(locale)
        } else {
            "e1RM ${kgText(first, locale)} → ${kgText(best, locale)} kg (+${kgText(gain, locale)} kg)"
        }
        StrengthSignal(name, detail, gain)
    }

private fun submitFeedback(call: Call, body: JsonObject): Reply {
    val st = call.user[TRAINING]
    val plan = st.plan(body.requiredText("planId"))?.takeIf { it.status != PREVIEW } ?: throw HttpError(404, "Unknown plan")
    val workload = body.textField("workloadSustainable")
    if (workload != null && workload !in WORKLOAD_ANSWERS) throw HttpError(400, "workloadSustainable must be yes, mostly, no or unsure")
    st.feedback[plan.id] = ReviewFeedback(
        enjoyment = body.textField("enjoyment").orEmpty(),
        workloadSustainable = workload,
        pain = body.textField("pain").orEmpty(),
        goalDirection = body.textField("goalDirection").orEmpty(),
    )
    return Reply.json(buildJsonObject { put("ok", true) })
}

/**
 * Builds the next block from the reviewed one: the same template, coach and style, the rotating
 * exercises swapped, and each lift's load carried over — raised where the last logged session hit
 * the top of its rep target. Stored as a preview until it is confirmed.
 */
private fun prepareNextBlock(call: Call, body: JsonObject): Reply {
    val locale = localeOf(call)
    val st = call.user[TRAINING]
    val today = TrainingClock.today()
    val plan = st.plan(body.textField("planId"))?.takeIf { it.status != PREVIEW }
        ?: return refusal(404, Tx("Unknown plan", "Unbekannter Plan").of(locale))
    if ((body.textField("mode") ?: "continue") != "continue") return refusal(422, "Unsupported mode")
    if (!continuationEnabled(st, plan, today)) {
        return refusal(409, Tx("The next block opens when this block is nearly done.",
            "Der nächste Block öffnet sich, wenn dieser Block fast geschafft ist.").of(locale))
    }
    st.plans.removeAll { it.status == PREVIEW && it.priorPlanId == plan.id }
    val nextBlock = plan.blockNumber + 1
    val lifts = st.liftSessions(plan.id)
    val startLoads = mutableMapOf<String, Double>()
    val rotatedOut = mutableListOf<String>()
    val items = mutableListOf<JsonObject>()
    var newWeights = 0
    var carried = 0
    var newExercises = 0
    val templateItems = plan.template.sessions.flatMap { s -> s.blocks.flatMap { it.items } }
        .filter { it.sets != null && it.profile == null && (it.main || COUNTED_REPS.matches(it.reps)) }
        .distinctBy { it.exercise }
    for (tpl in templateItems) {
        val old = TrainingCatalog.exercise(TrainingState.rotated(tpl.exercise, plan.blockNumber))
        val new = TrainingCatalog.exercise(TrainingState.rotated(tpl.exercise, nextBlock))
        val name = new.name.of(locale)
        if (new.id != old.id) {
            newExercises++
            rotatedOut += old.name.of(locale)
            items += item("new", name, null, Tx("Rotated in for ${old.name.en}.", "Ersetzt ${old.name.de}.").of(locale))
            continue
        }
        val last = lifts.lastOrNull { it.exercise.id == old.id }
        if (last == null) {
            carried++
            items += item("carried", name, null, Tx("Not logged yet — start with a weight you can move for every rep.",
                "Noch nicht eingetragen — beginne mit einem Gewicht, das du für alle Wiederholungen schaffst.").of(locale))
            continue
        }
        val top = last.sets.maxOf { it.weightKg ?: 0.0 }
        val targetReps = tpl.repHigh ?: Regex("""\d+""").findAll(tpl.reps).lastOrNull()?.value?.toInt()
        val hit = targetReps != null && last.sets.filter { it.weightKg == top }.all { (it.reps ?: 0) >= targetReps }
        if (hit) {
            val raised = top + if (old.lowerBody) 5.0 else 2.5
            newWeights++
            startLoads[new.id] = raised
            items += item("new_weight", name, "${kgText(raised, locale)} kg", Tx(
                "Every set at ${kgText(top, "en")} kg reached $targetReps reps last time.",
                "Zuletzt hat jeder Satz mit ${kgText(top, "de")} kg $targetReps Wiederholungen erreicht.",
            ).of(locale))
        } else {
            carried++
            startLoads[new.id] = top
            items += item("carried", name, "${kgText(top, locale)} kg", if (targetReps != null) Tx(
                "Stay at ${kgText(top, "en")} kg until every set reaches $targetReps reps.",
                "Bleib bei ${kgText(top, "de")} kg, bis jeder Satz $targetReps Wiederholungen erreicht.",
            ).of(locale) else Tx("Carried over from your last session.", "Aus deiner letzten Einheit übernommen.").of(locale))
        }
    }
    val preview = TrainingState.build(
        template = plan.template,
        coach = plan.coach,
        experience = plan.experience,
        start = mondayOf(today).plusWeeks(1),
        status = PREVIEW,
        blockNumber = nextBlock,
        priorPlanId = plan.id,
        startLoads = startLoads,
        styles = plan.mainItems.associate { it.exercise.id to (it.style ?: plan.coach.method) },
    )
    preview.createdOn = today
    st.plans += preview
    return Reply.json(buildJsonObject {
        put("ok", true)
        put("error", null as String?)
        put("previewPlanId", preview.id)
        put("priorPlanId", plan.id)
        putJsonObject("continuation") {
            put("headline", Tx(
                "${preview.title("en")}: $newWeights new weight${if (newWeights == 1) "" else "s"}, $carried carried over, " +
                    "$newExercises new exercise${if (newExercises == 1) "" else "s"}.",
                "${preview.title("de")}: $newWeights ${if (newWeights == 1) "neues Gewicht" else "neue Gewichte"}, $carried übernommen, " +
                    "$newExercises ${if (newExercises == 1) "neue Übung" else "neue Übungen"}.",
            ).of(locale))
            put("newWeights", newWeights)
            put("carried", carried)
            put("newExercises", newExercises)
            put("rotatedOut", rotatedOut.size)
            putJsonArray("items") { items.forEach { add(it) } }
            putJsonArray("rotatedOutExercises") { rotatedOut.forEach { add(JsonPrimitive(it)) } }
        }
    })
}

private fun item(changeType: String, exerciseName: String, load: String?, why: String) = buildJsonObject {
    put("changeType", changeType)
    put("exerciseName", exerciseName)
    put("load", load)
    put("why", why)
}

/** The prepared next block becomes the active plan; the block it continues is archived. */
private fun confirmNextBlock(call: Call, body: JsonObject): Reply {
    val st = call.user[TRAINING]
    val today = TrainingClock.today()
    val id = body.requiredText("previewPlanId")
    val preview = st.plans.firstOrNull { it.id == id && it.status == PREVIEW } ?: throw HttpError(404, "Unknown preview")
    st.plan(preview.priorPlanId)?.takeIf { it.status == ACTIVE || it.status == PAUSED }?.let {
        it.status = ARCHIVED
        it.closedOn = today
    }
    preview.createdOn = today
    st.activate(preview)
    return Reply.json(buildJsonObject {
        put("ok", true)
        put("planId", preview.id)
    })
}

private fun discardNextBlock(call: Call, body: JsonObject): Reply {
    val st = call.user[TRAINING]
    val id = body.requiredText("previewPlanId")
    val preview = st.plans.firstOrNull { it.id == id && it.status == PREVIEW } ?: throw HttpError(404, "Unknown preview")
    st.plans.remove(preview)
    return Reply.json(buildJsonObject { put("ok", true) })
}
