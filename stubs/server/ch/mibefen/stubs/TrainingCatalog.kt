// Stands in for the app's backend (training part): the seeded training catalog — goals, coaches,
// exercises, progression styles and plan templates (weeks → sessions → blocks → items), in English
// with German names for `locale=de`.
package ch.mibefen.stubs

import java.time.DayOfWeek
import java.time.LocalDate

/** An English text and its German form. */
class Tx(val en: String, val de: String = en) {
    fun of(locale: String): String = if (locale == "de") de else en
}

/** "de" for a German locale value (`de`, `de-CH`, …), otherwise "en". */
internal fun normLocale(value: String?): String = if (value?.trim()?.lowercase()?.startsWith("de") == true) "de" else "en"

class Exercise(
    val id: String,
    val name: Tx,
    /** Lower-body lifts step up by 5 kg, the rest by 2.5 kg. */
    val lowerBody: Boolean = false,
    /** e1RM (kg) that reaches novice, intermediate, advanced and elite; null: no strength rating. */
    val levelsKg: List<Double>? = null,
    /** The exercise that replaces this one in every second block (the next block's rotation). */
    val rotatesTo: String? = null,
    /** A technique picture served by this stand-in. */
    val demo: Boolean = false,
)

class Goal(val id: String, val name: Tx)

class Coach(
    val slug: String,
    val name: String,
    val tagline: Tx,
    val category: String,
    val domainLabel: Tx,
    val philosophy: Tx,
    val principles: List<Tx>,
    val whatINeedFromYou: Tx,
    /** The coach's pick among [TrainingCatalog.styles]. */
    val method: String,
    val goals: List<String>,
    val recommendedFor: List<String>,
    val quote: Tx,
)

/** A progression style of the main lifts (the value POSTed as `mainMethod`). */
class Style(val id: String, val label: Tx, val what: Tx)

/**
 * One prescribed exercise. Main lifts have a rep range ([repLow]..[repHigh]) whose written form
 * follows the item's progression style; the others carry their prescription as written ([reps]).
 */
class ItemTemplate(
    val exercise: String,
    val sets: Int?,
    val reps: String = "",
    val rest: Int? = null,
    val profile: String? = null,
    val repLow: Int? = null,
    val repHigh: Int? = null,
) {
    val main: Boolean get() = repLow != null
}

class BlockTemplate(val title: Tx, val type: String, val guidance: Tx, val items: List<ItemTemplate>)

class SessionTemplate(val weekday: DayOfWeek, val title: Tx, val type: String, val minutes: Int, val blocks: List<BlockTemplate>)

class PlanTemplate(
    val id: String,
    val goal: String,
    val title: Tx,
    val weeks: Int,
    val deloadWeek: Int,
    val equipment: Tx,
    /** Methods besides the main lifts' progression style. */
    val secondaryMethods: List<Tx>,
    val sessions: List<SessionTemplate>,
)

object TrainingCatalog {
    const val LINEAR = "linear_load"
    const val DOUBLE = "double_progression"
    const val TOP_SET = "top_set_backoff"

    val goals = listOf(
        Goal("strength", Tx("Get stronger", "Stärker werden")),
        Goal("muscle", Tx("Build muscle", "Muskeln aufbauen")),
        Goal("fitness", Tx("Improve fitness", "Fitter werden")),
    )

    val styles = listOf(
        Style(
            LINEAR, Tx("Linear load", "Lineare Steigerung"),
            Tx("Same reps every session; add weight each time all sets are completed.",
                "Gleiche Wiederholungen jede Einheit; mehr Gewicht, sobald alle Sätze geschafft sind."),
        ),
        Style(
            DOUBLE, Tx("Double progression", "Doppelte Progression"),
            Tx("Build reps to the top of the range on every set, then add weight and start again at the bottom.",
                "Wiederholungen in allen Sätzen bis zum oberen Ende steigern, dann mehr Gewicht und unten neu beginnen."),
        ),
        Style(
            TOP_SET, Tx("Top set + back-off", "Top-Satz + Back-off"),
            Tx("Work up to one top set at RPE 8, then back-off sets at about 90% of it.",
                "Bis zu einem Top-Satz bei RPE 8 steigern, danach Back-off-Sätze mit etwa 90 % davon."),
        ),
    )

    fun style(id: String?): Style? = styles.firstOrNull { it.id == id }

    /** The written reps of a main lift under [style]. */
    fun repsFor(style: String?, low: Int, high: Int): String = when (style) {
        LINEAR -> "$low"
        TOP_SET -> "$low @ RPE 8"
        else -> "$low-$high"
    }

    val coaches = listOf(
        Coach(
            slug = "mara", name = "Mara Keller",
            tagline = Tx("Strength first: heavy basics, done well.", "Kraft zuerst: schwere Grundübungen, sauber ausgeführt."),
            category = "strength",
            domainLabel = Tx("Strength & powerlifting", "Kraft & Powerlifting"),
            philosophy = Tx("Get strong on a few big lifts, add weight steadily, and keep every rep clean.",
                "Auf wenigen großen Übungen stark werden, das Gewicht stetig steigern und jede Wiederholung sauber halten."),
            principles = listOf(
                Tx("Technique before load", "Technik vor Gewicht"),
                Tx("Small jumps, every week", "Kleine Sprünge, jede Woche"),
                Tx("Rest fully between heavy sets", "Zwischen schweren Sätzen voll erholen"),
            ),
            whatINeedFromYou = Tx("Log every working set so I can set your next weights.",
                "Trag jeden Arbeitssatz ein, damit ich deine nächsten Gewichte festlegen kann."),
            method = LINEAR, goals = listOf("strength", "muscle"), recommendedFor = listOf("strength"),
            quote = Tx("Strong is built one clean rep at a time.", "Stärke entsteht Wiederholung für Wiederholung."),
        ),
        Coach(
            slug = "jonas", name = "Jonas Brand",
            tagline = Tx("Volume, tempo and the pump — sustainably.", "Volumen, Tempo und Pump — nachhaltig."),
            category = "hypertrophy",
            domainLabel = Tx("Hypertrophy", "Muskelaufbau"),
            philosophy = Tx("Muscle grows from hard sets close to failure, repeated week after week.",
                "Muskeln wachsen durch harte Sätze nahe am Muskelversagen, Woche für Woche wiederholt."),
            principles = listOf(
                Tx("Own the rep range before adding weight", "Erst den Wiederholungsbereich meistern, dann mehr Gewicht"),
                Tx("Controlled lowering", "Kontrolliertes Absenken"),
                Tx("Enough volume, not maximal volume", "Genug Volumen, nicht maximales Volumen"),
            ),
            whatINeedFromYou = Tx("Tell me your reps honestly — the range decides your next weight.",
                "Trag deine Wiederholungen ehrlich ein — der Bereich entscheidet über dein nächstes Gewicht."),
            method = DOUBLE, goals = listOf("muscle", "strength", "fitness"), recommendedFor = listOf("muscle"),
            quote = Tx("Consistency beats intensity.", "Beständigkeit schlägt Intensität."),
        ),
        Coach(
            slug = "lea", name = "Lea Varga",
            tagline = Tx("Fit for everything: strength plus engine.", "Fit für alles: Kraft plus Ausdauer."),
            category = "conditioning",
            domainLabel = Tx("Hybrid & conditioning", "Hybrid & Kondition"),
            philosophy = Tx("Train strength and conditioning together, and let your daily readiness set the top set.",
                "Kraft und Ausdauer zusammen trainieren, und die Tagesform bestimmt den Top-Satz."),
            principles = listOf(
                Tx("Move well, then move often", "Gut bewegen, dann oft bewegen"),
                Tx("Hard intervals, easy recovery", "Harte Intervalle, lockere Erholung"),
                Tx("Listen to RPE", "Auf das RPE hören"),
            ),
            whatINeedFromYou = Tx("Rate your effort (RPE) after each session.",
                "Bewerte nach jeder Einheit deine Anstrengung (RPE)."),
            method = TOP_SET, goals = listOf("fitness", "muscle"), recommendedFor = listOf("fitness"),
            quote = Tx("Show up, warm up, don't give up.", "Auftauchen, aufwärmen, dranbleiben."),
        ),
    )

    fun goal(id: String?): Goal? = goals.firstOrNull { it.id == id }
    fun coach(slug: String?): Coach? = coaches.firstOrNull { it.slug == slug }

    val exercises: Map<String, Exercise> = listOf(
        Exercise("mobility-flow", Tx("Mobility flow", "Mobilitätsfluss")),
        Exercise("back-squat", Tx("Back Squat", "Kniebeuge"), lowerBody = true, levelsKg = listOf(60.0, 100.0, 140.0, 180.0), demo = true),
        Exercise("romanian-deadlift", Tx("Romanian Deadlift", "Rumänisches Kreuzheben"), lowerBody = true, levelsKg = listOf(50.0, 80.0, 115.0, 150.0)),
        Exercise("deadlift", Tx("Deadlift", "Kreuzheben"), lowerBody = true, levelsKg = listOf(80.0, 120.0, 170.0, 220.0)),
        Exercise("bench-press", Tx("Bench Press", "Bankdrücken"), levelsKg = listOf(45.0, 70.0, 100.0, 130.0)),
        Exercise("overhead-press", Tx("Overhead Press", "Schulterdrücken"), levelsKg = listOf(30.0, 45.0, 65.0, 85.0)),
        Exercise("barbell-row", Tx("Barbell Row", "Langhantelrudern"), levelsKg = listOf(40.0, 65.0, 90.0, 120.0)),
        Exercise("walking-lunge", Tx("Walking Lunge", "Ausfallschritte gehend"), lowerBody = true, rotatesTo = "split-squat"),
        Exercise("split-squat", Tx("Bulgarian Split Squat", "Bulgarische Kniebeuge"), lowerBody = true, rotatesTo = "walking-lunge"),
        Exercise("plank", Tx("Plank", "Unterarmstütz")),
        Exercise("db-shoulder-press", Tx("Dumbbell Shoulder Press", "Kurzhantel-Schulterdrücken"), rotatesTo = "landmine-press"),
        Exercise("landmine-press", Tx("Landmine Press", "Landmine-Drücken"), rotatesTo = "db-shoulder-press"),
        Exercise("pull-up", Tx("Pull-up", "Klimmzug"), rotatesTo = "lat-pulldown"),
        Exercise("lat-pulldown", Tx("Lat Pulldown", "Latziehen"), rotatesTo = "pull-up"),
        Exercise("incline-db-press", Tx("Incline Dumbbell Press", "Schrägbankdrücken mit Kurzhanteln")),
        Exercise("lateral-raise", Tx("Lateral Raise", "Seitheben"), rotatesTo = "cable-lateral-raise"),
        Exercise("cable-lateral-raise", Tx("Cable Lateral Raise", "Seitheben am Kabel"), rotatesTo = "lateral-raise"),
        Exercise("triceps-pushdown", Tx("Triceps Pushdown", "Trizepsdrücken am Kabel")),
        Exercise("face-pull", Tx("Face Pull", "Face Pull")),
        Exercise("biceps-curl", Tx("Biceps Curl", "Bizepscurl"), rotatesTo = "hammer-curl"),
        Exercise("hammer-curl", Tx("Hammer Curl", "Hammercurl"), rotatesTo = "biceps-curl"),
        Exercise("leg-press", Tx("Leg Press", "Beinpresse"), lowerBody = true),
        Exercise("goblet-squat", Tx("Goblet Squat", "Goblet-Kniebeuge"), lowerBody = true, demo = true),
        Exercise("push-up", Tx("Push-up", "Liegestütz")),
        Exercise("db-row", Tx("Dumbbell Row", "Kurzhantelrudern"), rotatesTo = "chest-supported-row"),
        Exercise("chest-supported-row", Tx("Chest-Supported Row", "Rudern mit Brustauflage"), rotatesTo = "db-row"),
        Exercise("bike-intervals", Tx("Bike intervals", "Rad-Intervalle")),
        Exercise("emom-circuit", Tx("EMOM circuit", "EMOM-Zirkel")),
        Exercise("run-intervals", Tx("Run intervals", "Lauf-Intervalle")),
        Exercise("cool-down-walk", Tx("Cool-down walk", "Auslaufen")),
        Exercise("row-intervals", Tx("Rowing intervals", "Rudern-Intervalle")),
    ).associateBy { it.id }

    fun exercise(id: String): Exercise = exercises.getValue(id)

    private val warmUp = BlockTemplate(
        Tx("Warm-up", "Aufwärmen"), "warmup",
        Tx("Easy pace: open hips, shoulders and upper back.", "Locker: Hüfte, Schultern und oberen Rücken öffnen."),
        listOf(ItemTemplate("mobility-flow", sets = null, reps = "5 min")),
    )

    private fun main(vararg items: ItemTemplate) = BlockTemplate(
        Tx("Main lifts", "Hauptübungen"), "main",
        Tx("Warm up to your working weight; log every working set.", "Bis zum Arbeitsgewicht aufwärmen; jeden Arbeitssatz eintragen."),
        items.toList(),
    )

    private fun accessories(vararg items: ItemTemplate) = BlockTemplate(
        Tx("Accessories", "Zusatzübungen"), "accessory",
        Tx("Controlled reps, short rests.", "Kontrollierte Wiederholungen, kurze Pausen."),
        items.toList(),
    )

    private fun conditioning(vararg items: ItemTemplate) = BlockTemplate(
        Tx("Conditioning", "Kondition"), "conditioning",
        Tx("Use the interval timer; hard work, easy rest.", "Mit dem Intervall-Timer: harte Arbeit, lockere Pause."),
        items.toList(),
    )

    private fun lift(exercise: String, sets: Int, low: Int, high: Int, rest: Int) =
        ItemTemplate(exercise, sets = sets, rest = rest, repLow = low, repHigh = high)

    val templates = listOf(
        PlanTemplate(
            id = "strength-foundations", goal = "strength",
            title = Tx("Strength Foundations", "Kraft-Grundlagen"), weeks = 4, deloadWeek = 4,
            equipment = Tx("Barbell, rack, bench, dumbbells, pull-up bar, bike", "Langhantel, Rack, Bank, Kurzhanteln, Klimmzugstange, Rad"),
            secondaryMethods = listOf(Tx("Accessory volume", "Zusatzvolumen"), Tx("Short bike intervals", "Kurze Rad-Intervalle")),
            sessions = listOf(
                SessionTemplate(DayOfWeek.MONDAY, Tx("Lower A", "Unterkörper A"), "strength", 60, listOf(
                    warmUp,
                    main(lift("back-squat", 4, 5, 8, 180), lift("romanian-deadlift", 3, 6, 8, 150)),
                    accessories(ItemTemplate("walking-lunge", 3, "10", 90), ItemTemplate("plank", 3, "45s", 60)),
                )),
                SessionTemplate(DayOfWeek.WEDNESDAY, Tx("Upper A", "Oberkörper A"), "strength", 60, listOf(
                    warmUp,
                    main(lift("bench-press", 4, 5, 8, 180), lift("barbell-row", 3, 6, 8, 120)),
                    accessories(ItemTemplate("db-shoulder-press", 3, "10", 90)),
                    conditioning(ItemTemplate("bike-intervals", 6, "30s", 30, profile = "conditioning_round")),
                )),
                SessionTemplate(DayOfWeek.FRIDAY, Tx("Full Body", "Ganzkörper"), "strength", 55, listOf(
                    warmUp,
                    main(lift("deadlift", 3, 3, 5, 180), lift("overhead-press", 3, 5, 8, 150)),
                    accessories(ItemTemplate("pull-up", 3, "6-8", 120)),
                )),
            ),
        ),
        PlanTemplate(
            id = "hypertrophy-block", goal = "muscle",
            title = Tx("Hypertrophy Block", "Muskelaufbau-Block"), weeks = 4, deloadWeek = 4,
            equipment = Tx("Barbell, dumbbells, cables, leg press", "Langhantel, Kurzhanteln, Kabelzug, Beinpresse"),
            secondaryMethods = listOf(Tx("Isolation work near failure", "Isolationsübungen nahe am Muskelversagen")),
            sessions = listOf(
                SessionTemplate(DayOfWeek.MONDAY, Tx("Push", "Drücken"), "hypertrophy", 65, listOf(
                    warmUp,
                    main(lift("bench-press", 4, 8, 10, 150), lift("incline-db-press", 3, 10, 12, 120)),
                    accessories(ItemTemplate("lateral-raise", 3, "12-15", 60), ItemTemplate("triceps-pushdown", 3, "12-15", 60)),
                )),
                SessionTemplate(DayOfWeek.WEDNESDAY, Tx("Pull", "Ziehen"), "hypertrophy", 60, listOf(
                    warmUp,
                    main(lift("barbell-row", 4, 8, 10, 150), lift("lat-pulldown", 3, 10, 12, 120)),
                    accessories(ItemTemplate("face-pull", 3, "15", 60), ItemTemplate("biceps-curl", 3, "10-12", 60)),
                )),
                SessionTemplate(DayOfWeek.FRIDAY, Tx("Legs", "Beine"), "hypertrophy", 65, listOf(
                    warmUp,
                    main(lift("back-squat", 4, 8, 10, 180), lift("romanian-deadlift", 3, 10, 12, 150)),
                    accessories(ItemTemplate("leg-press", 3, "12", 90), ItemTemplate("walking-lunge", 2, "12", 90)),
                )),
            ),
        ),
        PlanTemplate(
            id = "fit-in-4", goal = "fitness",
            title = Tx("Fit in 4 Weeks", "Fit in 4 Wochen"), weeks = 4, deloadWeek = 4,
            equipment = Tx("Kettlebell or dumbbell, rower, running shoes", "Kettlebell oder Kurzhantel, Rudergerät, Laufschuhe"),
            secondaryMethods = listOf(Tx("EMOM circuits", "EMOM-Zirkel"), Tx("Run and row intervals", "Lauf- und Ruderintervalle")),
            sessions = listOf(
                SessionTemplate(DayOfWeek.MONDAY, Tx("Strength Circuit", "Kraftzirkel"), "hybrid", 45, listOf(
                    warmUp,
                    main(lift("goblet-squat", 3, 10, 12, 90), lift("db-row", 3, 10, 12, 90)),
                    accessories(ItemTemplate("push-up", 3, "10-15", 60)),
                    conditioning(ItemTemplate("emom-circuit", 10, "40s", 20, profile = "conditioning_main")),
                )),
                SessionTemplate(DayOfWeek.WEDNESDAY, Tx("Interval Run", "Intervall-Lauf"), "running", 40, listOf(
                    warmUp,
                    BlockTemplate(
                        Tx("Intervals", "Intervalle"), "conditioning",
                        Tx("Fast but controlled; walk or jog the rests.", "Schnell, aber kontrolliert; Pausen gehen oder traben."),
                        listOf(
                            ItemTemplate("run-intervals", 6, "2 min", 90, profile = "running_main"),
                            ItemTemplate("cool-down-walk", null, "10 min"),
                        ),
                    ),
                )),
                SessionTemplate(DayOfWeek.SATURDAY, Tx("Row & Core", "Rudern & Rumpf"), "hybrid", 45, listOf(
                    warmUp,
                    conditioning(ItemTemplate("row-intervals", 5, "1:30", 60, profile = "rowing_main")),
                    accessories(ItemTemplate("plank", 3, "45s", 60)),
                )),
            ),
        ),
    )

    fun templateFor(goal: String): PlanTemplate? = templates.firstOrNull { it.goal == goal }

    /** The experience levels onboarding offers; each moves the main lifts' set count. */
    val experienceSetDelta = mapOf("beginner" to -1, "intermediate" to 0, "advanced" to 1)
}

/** The stand-in's "today" (the server's date); tests may pin it. */
object TrainingClock {
    @Volatile
    var fixedToday: LocalDate? = null

    fun today(): LocalDate = fixedToday ?: LocalDate.now()
}
