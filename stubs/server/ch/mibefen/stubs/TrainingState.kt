// Stands in for the app's backend (training part): each user's training state — plans built from the
// catalog's templates, logged items, session completions, review feedback — and the figures derived
// from it (lift history, e1RM, weekly volume) that today, progress, review and the PDF share.
package ch.mibefen.stubs

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import kotlin.math.roundToInt

const val ACTIVE = "active"
const val PAUSED = "paused"
const val ARCHIVED = "archived"
/** A next block prepared by the review, not yet confirmed. */
const val PREVIEW = "preview"
/** Kept as a tombstone so late outbox writes for it still land (and are dropped). */
const val DELETED = "deleted"

class PlannedItem(
    val id: String,
    val exercise: Exercise,
    val order: Int,
    val sets: Int?,
    private val reps: String,
    val rest: Int?,
    val profile: String?,
    val repLow: Int?,
    val repHigh: Int?,
    /** The progression style of a main lift; null for the others. */
    var style: String?,
    /** The load the next block carried over for this lift (kg), if any. */
    val startLoadKg: Double?,
) {
    val main: Boolean get() = repLow != null && repHigh != null

    val targetReps: String get() = if (main) TrainingCatalog.repsFor(style, repLow!!, repHigh!!) else reps
}

class PlannedBlock(val id: String, val title: Tx, val type: String, val guidance: Tx, val items: List<PlannedItem>)

class PlannedSession(
    val id: String,
    val week: Int,
    val date: LocalDate,
    val title: Tx,
    val type: String,
    val minutes: Int,
    val blocks: List<PlannedBlock>,
) {
    val items: List<PlannedItem> get() = blocks.flatMap { it.items }
}

class PlanWeek(val number: Int, val deload: Boolean, val sessions: List<PlannedSession>)

class Plan(
    val id: String,
    val template: PlanTemplate,
    val coach: Coach,
    val experience: String,
    val blockNumber: Int,
    /** A Monday: week 1 starts here. */
    val start: LocalDate,
    var status: String,
    val priorPlanId: String?,
    val weeks: List<PlanWeek>,
) {
    /** Order of activation: the newest active (or paused) plan is the current one. */
    var activatedSeq: Long = 0
    /** When the plan was archived (its later sessions don't count as skipped). */
    var closedOn: LocalDate? = null
    var createdOn: LocalDate = start

    val goal: Goal get() = TrainingCatalog.goal(template.goal)!!
    val end: LocalDate get() = start.plusDays(weeks.size * 7L - 1)
    val sessions: List<PlannedSession> get() = weeks.flatMap { it.sessions }
    val mainItems: List<PlannedItem> get() = sessions.flatMap { it.items }.filter { it.main }

    /** The plan's main-lift style (all its main lifts share it); the coach's pick when it has none. */
    val mainStyle: String get() = mainItems.firstOrNull()?.style ?: coach.method

    fun title(locale: String): String =
        template.title.of(locale) + if (blockNumber > 1) " · " + Tx("Block $blockNumber", "Block $blockNumber").of(locale) else ""

    fun weekNumberOf(date: LocalDate): Int? {
        if (date < start || date > end) return null
        return (ChronoUnit.DAYS.between(start, date) / 7).toInt() + 1
    }

    /** The week [today] falls in, clamped to the plan's weeks (week 1 before it starts, the last after it ends). */
    fun currentWeek(today: LocalDate): Int =
        (Math.floorDiv(ChronoUnit.DAYS.between(start, today), 7L).toInt() + 1).coerceIn(1, weeks.size)

    fun week(number: Int): PlanWeek? = weeks.getOrNull(number - 1)

    fun sessionOn(date: LocalDate): PlannedSession? = sessions.firstOrNull { it.date == date }

    fun findItem(itemId: String): PlannedItem? = sessions.asSequence().flatMap { it.items }.firstOrNull { it.id == itemId }
}

/** One logged set as typed in the app, parsed. */
class SetEntry(val type: String, val weightKg: Double?, val reps: Int?, val rpe: Double?, val done: Boolean) {
    /** A done set that is not a warm-up. */
    val working: Boolean get() = done && type != "warmup"
    val e1rm: Double get() = epley(weightKg ?: 0.0, reps ?: 0)
}

/** The latest log of one planned item (a newer log-set for the item replaces it). */
class ItemLog(
    val itemId: String,
    val sessionId: String,
    val planId: String,
    val exercise: Exercise,
    /** The name the app sent (the one the user saw). */
    val exerciseName: String,
    val itemOrder: Int,
    val done: Boolean,
    val sets: List<SetEntry>,
    val actualDuration: String,
    val load: String,
    val rpe: String,
    val notes: String,
    val completion: Int?,
    val loggedOn: LocalDate,
)

/** When a planned session was first logged and when it was completed. */
class SessionActivity(var startedOn: LocalDate, var completedOn: LocalDate? = null)

class ReviewFeedback(val enjoyment: String, val workloadSustainable: String?, val pain: String, val goalDirection: String)

/** One exercise in one session: its working sets with a weight and reps. */
class LiftSession(
    val exercise: Exercise,
    val exerciseName: String,
    val planId: String,
    val sessionId: String,
    val date: LocalDate,
    val sets: List<SetEntry>,
) {
    val best: SetEntry get() = sets.maxBy { it.e1rm }
    val bestE1rm: Double get() = best.e1rm
    val volume: Double get() = sets.sumOf { (it.weightKg ?: 0.0) * (it.reps ?: 0) }
}

class TrainingState {
    val plans = mutableListOf<Plan>()
    /** By plannedSessionItemId, in the order first logged. */
    val logs = linkedMapOf<String, ItemLog>()
    /** By plannedSessionId. */
    val activity = mutableMapOf<String, SessionActivity>()
    /** By planId. */
    val feedback = mutableMapOf<String, ReviewFeedback>()
    private var activations = 0L

    /** The newest active plan, else the newest paused one. */
    fun current(): Plan? =
        plans.filter { it.status == ACTIVE }.maxByOrNull { it.activatedSeq }
            ?: plans.filter { it.status == PAUSED }.maxByOrNull { it.activatedSeq }

    /** The user's plans as the plan list shows them (not previews, not deleted). */
    fun listed(): List<Plan> = plans.filter { it.status == ACTIVE || it.status == PAUSED || it.status == ARCHIVED }

    fun plan(id: String?): Plan? = plans.firstOrNull { it.id == id && it.status != DELETED }

    /** The planned session [sessionId] in any of the user's plans, deleted ones included. */
    fun findSession(sessionId: String): Pair<Plan, PlannedSession>? {
        for (plan in plans) plan.sessions.firstOrNull { it.id == sessionId }?.let { return plan to it }
        return null
    }

    /** Makes [plan] the one active plan; the plan active before it is paused. */
    fun activate(plan: Plan) {
        plans.filter { it !== plan && it.status == ACTIVE }.forEach { it.status = PAUSED }
        plan.status = ACTIVE
        plan.activatedSeq = ++activations
    }

    /** Deletes [plan] with its logs, completions and feedback, and the previews prepared from it. */
    fun delete(plan: Plan) {
        plan.status = DELETED
        val sessionIds = plan.sessions.map { it.id }.toSet()
        logs.values.removeAll { it.planId == plan.id }
        activity.keys.removeAll { it in sessionIds }
        feedback.remove(plan.id)
        plans.filter { it.status == PREVIEW && it.priorPlanId == plan.id }.forEach { plans.remove(it) }
    }

    fun completed(session: PlannedSession): Boolean = activity[session.id]?.completedOn != null

    /** "completed", "in_progress" (logged, not finished) or "pending". */
    fun sessionStatus(session: PlannedSession): String = when {
        completed(session) -> "completed"
        activity[session.id] != null -> "in_progress"
        else -> "pending"
    }

    private fun counts(plan: Plan): Boolean = plan.status == ACTIVE || plan.status == PAUSED || plan.status == ARCHIVED

    /** Every exercise-in-a-session with weighted working sets, oldest first ([planId]: only that plan's). */
    fun liftSessions(planId: String? = null): List<LiftSession> {
        val countedPlans = plans.filter { counts(it) && (planId == null || it.id == planId) }.associateBy { it.id }
        val grouped = linkedMapOf<Pair<String, String>, MutableList<Pair<ItemLog, List<SetEntry>>>>()
        for (log in logs.values) {
            if (log.planId !in countedPlans) continue
            val sets = log.sets.filter { it.working && (it.weightKg ?: 0.0) > 0 && (it.reps ?: 0) > 0 }
            if (sets.isEmpty()) continue
            grouped.getOrPut(log.sessionId to log.exercise.id) { mutableListOf() } += log to sets
        }
        return grouped.values.map { entries ->
            val log = entries.last().first
            LiftSession(
                exercise = log.exercise,
                exerciseName = log.exerciseName,
                planId = log.planId,
                sessionId = log.sessionId,
                date = activity[log.sessionId]?.startedOn ?: log.loggedOn,
                sets = entries.flatMap { it.second },
            )
        }.sortedBy { it.date }
    }

    /** The logs of the session [sessionId]. */
    fun logsOf(sessionId: String): List<ItemLog> = logs.values.filter { it.sessionId == sessionId }

    /** RPE values logged in [plan] (set RPEs and free-text actuals). */
    fun rpeValues(plan: Plan): List<Double> = logs.values.filter { it.planId == plan.id }.flatMap { log ->
        log.sets.filter { it.working }.mapNotNull { it.rpe } + listOfNotNull(parseDecimal(log.rpe))
    }.filter { it in 1.0..10.0 }

    companion object {
        /** Builds a plan from [template] (nothing is stored). */
        fun build(
            template: PlanTemplate,
            coach: Coach,
            experience: String,
            start: LocalDate,
            status: String,
            blockNumber: Int = 1,
            priorPlanId: String? = null,
            startLoads: Map<String, Double> = emptyMap(),
            styles: Map<String, String> = emptyMap(),
        ): Plan {
            val planId = "pl" + UUID.randomUUID().toString().replace("-", "").take(10)
            val setDelta = TrainingCatalog.experienceSetDelta[experience] ?: 0
            val weeks = (1..template.weeks).map { week ->
                val deload = week == template.deloadWeek
                val sessions = template.sessions.mapIndexed { s, st ->
                    val sessionId = "$planId.w$week.s${s + 1}"
                    var order = 0
                    val blocks = st.blocks.mapIndexed { b, bt ->
                        val items = bt.items.map { tpl ->
                            order++
                            val exercise = TrainingCatalog.exercise(rotated(tpl.exercise, blockNumber))
                            var sets = tpl.sets?.let { n -> if (tpl.main) (n + setDelta).coerceAtLeast(2) else n }
                            if (deload && sets != null) sets = (sets - 1).coerceAtLeast(1)
                            PlannedItem(
                                id = "$sessionId.i$order",
                                exercise = exercise,
                                order = order,
                                sets = sets,
                                reps = tpl.reps,
                                rest = tpl.rest,
                                profile = tpl.profile,
                                repLow = tpl.repLow,
                                repHigh = tpl.repHigh,
                                style = if (tpl.main) styles[exercise.id] ?: coach.method else null,
                                startLoadKg = startLoads[exercise.id],
                            )
                        }
                        PlannedBlock("$sessionId.b${b + 1}", bt.title, bt.type, bt.guidance, items)
                    }
                    val date = start.with(TemporalAdjusters.nextOrSame(st.weekday)).plusWeeks(week - 1L)
                    PlannedSession(sessionId, week, date, st.title, st.type, st.minutes, blocks)
                }
                PlanWeek(week, deload, sessions)
            }
            return Plan(planId, template, coach, experience, blockNumber, start, status, priorPlanId, weeks)
        }

        /** The exercise a block uses in place of [exerciseId]: rotating exercises swap in every second block. */
        fun rotated(exerciseId: String, blockNumber: Int): String {
            val rotatesTo = TrainingCatalog.exercise(exerciseId).rotatesTo
            return if (rotatesTo != null && blockNumber % 2 == 0) rotatesTo else exerciseId
        }
    }
}

val TRAINING = StateKey("training") { TrainingState() }

/** Epley 1RM estimate (as the app computes it): the weight itself for a single, 0 when not estimable. */
fun epley(weightKg: Double, reps: Int): Double = when {
    weightKg <= 0 || reps <= 0 -> 0.0
    reps == 1 -> weightKg
    else -> weightKg * (1.0 + reps / 30.0)
}

/** A number as typed in the app ("82,5" or "82.5"); null when it is none. */
fun parseDecimal(text: String?): Double? = text?.trim()?.replace(',', '.')?.toDoubleOrNull()

fun oneDecimal(x: Double): Double = (x * 10).roundToInt() / 10.0

/** Kilograms as text: "60", "62.5" (German "62,5"). */
fun kgText(kg: Double, locale: String): String {
    val r = oneDecimal(kg)
    val s = if (r == Math.floor(r)) r.toLong().toString() else r.toString()
    return if (locale == "de") s.replace('.', ',') else s
}

fun mondayOf(date: LocalDate): LocalDate = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

/** Date and week texts in the two languages. */
object TrainingText {
    private val enDays = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    private val deDays = listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")
    private val enTwo = listOf("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su")
    private val enMonths = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    private val deMonths = listOf("Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez")

    fun day(date: LocalDate, locale: String): String = (if (locale == "de") deDays else enDays)[date.dayOfWeek.value - 1]

    fun dayTwoLetters(date: LocalDate, locale: String): String = (if (locale == "de") deDays else enTwo)[date.dayOfWeek.value - 1]

    /** "Mon, 12 Jan" / "Mo, 12. Jan". */
    fun date(date: LocalDate, locale: String): String =
        if (locale == "de") "${day(date, locale)}, ${date.dayOfMonth}. ${deMonths[date.monthValue - 1]}"
        else "${day(date, locale)}, ${date.dayOfMonth} ${enMonths[date.monthValue - 1]}"

    fun week(number: Int, total: Int, locale: String): String =
        if (locale == "de") "Woche $number von $total" else "Week $number of $total"
}
