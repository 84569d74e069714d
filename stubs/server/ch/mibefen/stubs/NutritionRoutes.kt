// Stand-in for the backend's nutrition API: the day, history, food log, hydration, body weight, goal profile and targets, food search, barcode lookup and photo scan.
package ch.mibefen.stubs

import java.time.LocalDate
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** One body-weight log entry. */
class BodyWeightEntry(val date: LocalDate, val kg: Double)

/** The user's body-weight log, oldest first (POST /nutrition/bodyweight); the progress chart reads it too. */
class BodyWeights {
    val entries: MutableList<BodyWeightEntry> = mutableListOf()

    /** The last weight logged. */
    val latest: BodyWeightEntry? get() = entries.lastOrNull()

    /** The last weight logged on each day, by date. */
    fun latestPerDay(): Map<LocalDate, Double> = entries.groupBy { it.date }.mapValues { (_, e) -> e.last().kg }.toSortedMap()
}

/** The user's body weights: shared with the progress route. */
val BODY_WEIGHTS = StateKey("bodyWeights") { BodyWeights() }

/** One user's nutrition: logged foods and water per date, the goal profile and manual targets, recent photo scans. */
class NutritionState {
    /** A logged food; the values are the logged amounts (per-serving value × servings), null when not given. */
    class LoggedFood(
        val id: String,
        val date: LocalDate,
        val description: String,
        val meal: String,
        val confidence: String,
        val calories: Double?,
        val protein: Double?,
        val carbs: Double?,
        val fat: Double?,
        val salt: Double?,
        val servings: Double,
        val novaGroup: Int?,
    )

    class Water(val date: LocalDate, val amountMl: Int, val kind: String)

    /** Logged foods, oldest first. */
    val foods: MutableList<LoggedFood> = mutableListOf()

    /** Hydration entries, oldest first. */
    val water: MutableList<Water> = mutableListOf()

    var goal: String? = null
    var sex: String? = null
    var age: Int? = null
    var heightCm: Int? = null
    var lifestyle: String? = null

    /** Targets set by hand (action "targets"); "usePlan" clears them. */
    var manualCalories: Double? = null
    var manualProtein: Double? = null
    var manualCarbs: Double? = null
    var manualFat: Double? = null
    var fluidTargetMl: Int? = null

    /** Times (epoch millis) of the photo scans inside the rate window. */
    val scanTimes: ArrayDeque<Long> = ArrayDeque()

    val hasManualTargets: Boolean
        get() = listOf(manualCalories, manualProtein, manualCarbs, manualFat).any { it != null }
}

val NUTRITION = StateKey("nutrition") { NutritionState() }

/** Limits of the nutrition routes. */
object NutritionLimits {
    /** Photo scans allowed per user within [SCAN_WINDOW_MILLIS]; the next one is a 429. */
    const val SCAN_LIMIT = 10
    const val SCAN_WINDOW_MILLIS = 60_000L

    /** Days back (today included) that the history covers. */
    const val HISTORY_DAYS = 30

    /** Search hits per reply. */
    const val SEARCH_LIMIT = 20
}

private val MEALS = listOf("breakfast", "lunch", "dinner", "snacks")
private val CONFIDENCES = setOf("manual", "barcode", "estimated")
private val GOALS = setOf("lose_fat", "maintain", "build_muscle")
private val SEXES = setOf("male", "female")
private val LIFESTYLES = setOf("desk", "mixed", "physical")

fun nutritionRoutes(b: BackendStub) {
    b.route("GET", "/api/mobile/v1/nutrition/day") { call ->
        Reply.json(dayJson(call.user, TrainingClock.today(), call.query["locale"]))
    }

    b.route("GET", "/api/mobile/v1/nutrition/history") { call ->
        Reply.json(historyJson(call.user, TrainingClock.today()))
    }

    b.route("GET", "/api/nutrition/search") { call ->
        val query = call.query["q"]
        if (query.isNullOrBlank()) return@route textError(400, "q is required")
        Reply.json(buildJsonObject {
            putJsonArray("results") {
                for (food in FoodTable.search(query).take(NutritionLimits.SEARCH_LIMIT)) add(hitJson(food))
            }
        })
    }

    b.route("GET", "/api/nutrition/barcode/{code}") { call ->
        val code = call.pathParams.getValue("code").trim()
        val food = FoodTable.byBarcode(code)
        when {
            food != null -> Reply.json(buildJsonObject {
                put("found", true)
                put("name", food.name)
                put("brand", food.brand)
                put("per100g", per100gJson(food))
                put("novaGroup", food.novaGroup)
            })
            // A well-formed product code the table doesn't know.
            FoodTable.isProductCode(code) -> throw HttpError(404, "Product not found")
            // Not a product code at all: nothing to look up.
            else -> Reply.json(buildJsonObject { put("found", false) })
        }
    }

    b.route("POST", "/api/nutrition/scan-food") { call ->
        val state = call.user[NUTRITION]
        val image = call.jsonObject.stringAt("image") ?: throw HttpError(400, "image is required")
        val bytes = PhotoRecognition.decodeDataUrl(image) ?: throw HttpError(400, "image must be a base64 data: URL")
        val now = System.currentTimeMillis()
        while (state.scanTimes.isNotEmpty() && now - state.scanTimes.first() >= NutritionLimits.SCAN_WINDOW_MILLIS) {
            state.scanTimes.removeFirst()
        }
        if (state.scanTimes.size >= NutritionLimits.SCAN_LIMIT) throw HttpError(429, "Too many photo scans; try again later")
        state.scanTimes.addLast(now)
        // An image that can't be read at all shows nothing: found:false. A readable photo without a
        // known food: 404.
        if (PhotoRecognition.dominantColour(bytes) == null) {
            return@route Reply.json(buildJsonObject { put("found", false); put("name", "") })
        }
        val food = PhotoRecognition.recognise(image)?.let(FoodTable::byName)
            ?: throw HttpError(404, "No food recognised")
        val portion = food.portionG / 100.0
        Reply.json(buildJsonObject {
            put("found", true)
            put("name", food.name)
            put("calories", food.calories?.let { tenths(it * portion) })
            put("protein", food.protein?.let { tenths(it * portion) })
            put("carbs", food.carbs?.let { tenths(it * portion) })
            put("fat", food.fat?.let { tenths(it * portion) })
        })
    }

    b.route("POST", "/api/mobile/v1/nutrition/food") { call ->
        val state = call.user[NUTRITION]
        val body = call.jsonObject
        val description = body.stringAt("description")?.trim()
        if (description.isNullOrEmpty()) throw HttpError(400, "description is required")
        val meal = body.stringAt("meal") ?: "snacks"
        if (meal !in MEALS) throw HttpError(400, "Unknown meal")
        val confidence = body.stringAt("confidence") ?: "manual"
        if (confidence !in CONFIDENCES) throw HttpError(400, "Unknown confidence")
        val servings = body.numberAt("servings") ?: 1.0
        if (servings < 0) throw HttpError(400, "servings must not be negative")
        fun amount(key: String): Double? {
            val value = body.numberAt(key) ?: return null
            if (value < 0) throw HttpError(400, "$key must not be negative")
            return tenths(value * servings)
        }
        val novaGroup = body.wholeAt("novaGroup")
        if (novaGroup != null && novaGroup !in 1..4) throw HttpError(400, "novaGroup must be 1-4")
        state.foods += NutritionState.LoggedFood(
            id = UUID.randomUUID().toString(),
            date = TrainingClock.today(),
            description = description,
            meal = meal,
            confidence = confidence,
            calories = amount("calories"),
            protein = amount("protein"),
            carbs = amount("carbs"),
            fat = amount("fat"),
            salt = amount("salt"),
            servings = servings,
            novaGroup = novaGroup,
        )
        Reply.empty(201)
    }

    b.route("DELETE", "/api/mobile/v1/nutrition/food") { call ->
        val state = call.user[NUTRITION]
        val id = call.jsonObject.stringAt("id") ?: throw HttpError(400, "id is required")
        if (!state.foods.removeIf { it.id == id }) throw HttpError(404, "No such food entry")
        Reply.empty()
    }

    b.route("POST", "/api/mobile/v1/nutrition/hydration") { call ->
        val state = call.user[NUTRITION]
        val body = call.jsonObject
        val amount = body.wholeAt("amountMl") ?: throw HttpError(400, "amountMl is required")
        if (amount <= 0) throw HttpError(400, "amountMl must be positive")
        state.water += NutritionState.Water(TrainingClock.today(), amount, body.stringAt("kind") ?: "water")
        Reply.empty(201)
    }

    b.route("DELETE", "/api/mobile/v1/nutrition/hydration") { call ->
        val state = call.user[NUTRITION]
        val today = TrainingClock.today()
        val last = state.water.lastOrNull { it.date == today } ?: throw HttpError(404, "No hydration entry today")
        state.water.remove(last)
        Reply.empty()
    }

    b.route("POST", "/api/mobile/v1/nutrition/bodyweight") { call ->
        val kg = call.jsonObject.numberAt("weightKg") ?: throw HttpError(400, "weightKg is required")
        if (kg <= 0) throw HttpError(400, "weightKg must be positive")
        call.user[BODY_WEIGHTS].entries += BodyWeightEntry(TrainingClock.today(), kg)
        Reply.empty(201)
    }

    b.route("POST", "/api/mobile/v1/nutrition/profile") { call ->
        val state = call.user[NUTRITION]
        val body = call.jsonObject
        when (body.stringAt("action")) {
            "goal" -> {
                val goal = body.stringAt("goal")
                if (goal != null && goal !in GOALS) throw HttpError(400, "Unknown goal")
                state.goal = goal
            }
            "profile" -> {
                val sex = body.stringAt("sex")
                val lifestyle = body.stringAt("lifestyle")
                val age = body.wholeAt("age")
                val height = body.wholeAt("heightCm")
                if (sex != null && sex !in SEXES) throw HttpError(400, "Unknown sex")
                if (lifestyle != null && lifestyle !in LIFESTYLES) throw HttpError(400, "Unknown lifestyle")
                if (age != null && age <= 0) throw HttpError(400, "age must be positive")
                if (height != null && height <= 0) throw HttpError(400, "heightCm must be positive")
                state.sex = sex
                state.age = age
                state.heightCm = height
                state.lifestyle = lifestyle
            }
            "targets" -> {
                val targets = listOf("calorieTarget", "proteinTarget", "carbsTarget", "fatTarget").map { key ->
                    body.numberAt(key)?.also { if (it < 0) throw HttpError(400, "$key must not be negative") }
                }
                state.manualCalories = targets[0]
                state.manualProtein = targets[1]
                state.manualCarbs = targets[2]
                state.manualFat = targets[3]
            }
            "usePlan" -> {
                state.manualCalories = null
                state.manualProtein = null
                state.manualCarbs = null
                state.manualFat = null
            }
            "fluid" -> {
                val ml = body.wholeAt("fluidTargetMl")
                if (ml != null && ml <= 0) throw HttpError(400, "fluidTargetMl must be positive")
                state.fluidTargetMl = ml
            }
            null -> throw HttpError(400, "action is required")
            else -> throw HttpError(400, "Unknown action")
        }
        Reply.empty()
    }

    AccountExport.section("nutrition") { user -> nutritionExportJson(user) }
}

// ── Targets ─────────────────────────────────────────────────────────────────────────────────────

/** Daily targets; null where none applies. */
private class Targets(val calories: Double?, val protein: Double?, val carbs: Double?, val fat: Double?)

/**
 * The plan target from the body profile, the latest body weight and the goal: Mifflin-St Jeor
 * BMR × an activity factor for the lifestyle, −500 kcal to lose fat, +300 to build muscle;
 * protein per kg by goal, 25 % of the energy from fat, carbs the rest. Null until weight, height
 * and age are known.
 */
private fun planTargets(state: NutritionState, weightKg: Double?): Targets? {
    val weight = weightKg ?: return null
    val height = state.heightCm ?: return null
    val age = state.age ?: return null
    /**
     * Mifflin-St Jeor defines only +5 for men and −161 for women. When sex is not set, this stub
     * uses −78, which lies halfway between the two: (5 + −161) / 2 = −78.
     */
    val sexOffset = when (state.sex) {
        "male" -> 5.0
        "female" -> -161.0
        else -> -78.0
    }
    val bmr = 10 * weight + 6.25 * height - 5 * age + sexOffset
    val factor = when (state.lifestyle) {
        "desk" -> 1.35
        "physical" -> 1.75
        else -> 1.55
    }
    val goalDelta = when (state.goal) {
        "lose_fat" -> -500.0
        "build_muscle" -> 300.0
        else -> 0.0
    }
    val calories = (((bmr * factor + goalDelta) / 10).roundToInt() * 10).toDouble().coerceAtLeast(1200.0)
    val proteinPerKg = when (state.goal) {
        "lose_fat" -> 2.0
        "build_muscle" -> 1.8
        else -> 1.6
    }
    val protein = (weight * proteinPerKg).roundToInt().toDouble()
    val fat = (calories * 0.25 / 9).roundToInt().toDouble()
    val carbs = ((calories - protein * 4 - fat * 9) / 4).roundToInt().toDouble().coerceAtLeast(0.0)
    return Targets(calories, protein, carbs, fat)
}

/** Each target: the manual one where set, else the plan's. */
private fun effectiveTargets(state: NutritionState, weightKg: Double?): Targets {
    val plan = planTargets(state, weightKg)
    return Targets(
        state.manualCalories ?: plan?.calories,
        state.manualProtein ?: plan?.protein,
        state.manualCarbs ?: plan?.carbs,
        state.manualFat ?: plan?.fat,
    )
}

/** The fluid target: the user's own, else 35 ml per kg body weight (to the nearest 50 ml), else none. */
private fun fluidTarget(state: NutritionState, weightKg: Double?): Int? =
    state.fluidTargetMl ?: weightKg?.let { (it * 35 / 50).roundToInt() * 50 }

/**
 * A macro against its target: "no_target" without one; else "under" below 90 %, "over" above
 * 110 %, "on_track" between; remaining = what is left (never below 0).
 */
private fun macroJson(current: Double, target: Double?) = buildJsonObject {
    put("current", tenths(current))
    put("target", target)
    put(
        "status",
        when {
            target == null -> "no_target"
            current < target * 0.9 -> "under"
            current > target * 1.1 -> "over"
            else -> "on_track"
        },
    )
    put("remaining", target?.let { tenths((it - current).coerceAtLeast(0.0)) })
}

// ── Day and history ─────────────────────────────────────────────────────────────────────────────

private fun dayJson(user: UserState, today: LocalDate, locale: String?): JsonObject {
    val state = user[NUTRITION]
    val weight = user[BODY_WEIGHTS].latest?.kg
    val targets = effectiveTargets(state, weight)
    val foods = state.foods.filter { it.date == today }
    return buildJsonObject {
        put("date", today.toString())
        put("calories", macroJson(foods.sumOf { it.calories ?: 0.0 }, targets.calories))
        put("protein", macroJson(foods.sumOf { it.protein ?: 0.0 }, targets.protein))
        put("carbs", macroJson(foods.sumOf { it.carbs ?: 0.0 }, targets.carbs))
        put("fat", macroJson(foods.sumOf { it.fat ?: 0.0 }, targets.fat))
        putJsonArray("foods") {
            for (food in foods) addJsonObject {
                put("id", food.id)
                put("description", food.description)
                put("meal", food.meal)
                put("confidence", food.confidence)
                put("calories", food.calories)
                put("protein", food.protein)
                put("carbs", food.carbs)
                put("fat", food.fat)
            }
        }
        put("waterMl", state.water.filter { it.date == today }.sumOf { it.amountMl })
        put("fluidTargetMl", fluidTarget(state, weight))
        put("weightKg", weight)
        put("profile", profileJson(state, weight))
        put("suggestions", suggestionsJson(foods, targets, locale))
    }
}

private fun profileJson(state: NutritionState, weightKg: Double?) = buildJsonObject {
    put("goal", state.goal)
    put(
        "intent",
        when (state.goal) {
            "lose_fat" -> "lose"
            "build_muscle" -> "gain"
            else -> "maintain"
        },
    )
    put("sex", state.sex)
    put("age", state.age)
    put("heightCm", state.heightCm)
    put("lifestyle", state.lifestyle)
    put("manualCalories", state.manualCalories)
    put("manualProtein", state.manualProtein)
    put("manualCarbs", state.manualCarbs)
    put("manualFat", state.manualFat)
    put("fluidTargetMl", state.fluidTargetMl)
    val plan = planTargets(state, weightKg)
    put(
        "calorieSource",
        when {
            state.hasManualTargets -> "custom"
            plan != null -> "plan"
            else -> null
        },
    )
    put("effCalories", state.manualCalories ?: plan?.calories)
}

/**
 * Up to three foods of the table (unbranded ones) that fit what is left of the calorie target, at
 * their typical portion: the most protein per kcal first while protein is short, else the fullest
 * portion. For the first main meal of the day not yet logged, else snacks. None without a calorie
 * target or with under 100 kcal left.
 */
private fun suggestionsJson(foods: List<NutritionState.LoggedFood>, targets: Targets, locale: String?): JsonArray {
    val calorieTarget = targets.calories ?: return JsonArray(emptyList())
    val kcalLeft = calorieTarget - foods.sumOf { it.calories ?: 0.0 }
    if (kcalLeft < 100) return JsonArray(emptyList())
    val proteinLeft = targets.protein?.let { it - foods.sumOf { f -> f.protein ?: 0.0 } }
    val meal = MEALS.take(3).firstOrNull { m -> foods.none { it.meal == m } } ?: "snacks"
    val candidates = FoodTable.foods.filter { food ->
        food.brand == null && food.calories != null && food.calories > 0 && food.calories * food.portionG / 100 <= kcalLeft
    }
    val ranked = if (proteinLeft != null && proteinLeft > 10) {
        candidates.sortedByDescending { (it.protein ?: 0.0) / it.calories!! }
    } else {
        candidates.sortedByDescending { it.calories!! * it.portionG }
    }
    return buildJsonArray {
        for (food in ranked.take(3)) addJsonObject {
            val portion = food.portionG / 100
            val name = if (locale == "de") food.nameDe else food.name
            put("title", "$name (${food.portionG.roundToInt()} g)")
            put("meal", meal)
            put("calories", food.calories?.let { tenths(it * portion) })
            put("protein", food.protein?.let { tenths(it * portion) })
            put("carbs", food.carbs?.let { tenths(it * portion) })
            put("fat", food.fat?.let { tenths(it * portion) })
        }
    }
}

/** Every day with logged food in the last [NutritionLimits.HISTORY_DAYS] days, newest first, against today's targets. */
private fun historyJson(user: UserState, today: LocalDate): JsonObject {
    val state = user[NUTRITION]
    val targets = effectiveTargets(state, user[BODY_WEIGHTS].latest?.kg)
    val from = today.minusDays(NutritionLimits.HISTORY_DAYS - 1L)
    val byDate = state.foods.filter { it.date in from..today }.groupBy { it.date }.toSortedMap(reverseOrder())
    return buildJsonObject {
        putJsonArray("days") {
            for ((date, foods) in byDate) addJsonObject {
                put("date", date.toString())
                put("calories", macroJson(foods.sumOf { it.calories ?: 0.0 }, targets.calories))
                put("protein", macroJson(foods.sumOf { it.protein ?: 0.0 }, targets.protein))
            }
        }
        put("windowDays", NutritionLimits.HISTORY_DAYS)
        put("truncated", state.foods.any { it.date < from })
    }
}

// ── Search hits and export ──────────────────────────────────────────────────────────────────────

private fun per100gJson(food: Food) = buildJsonObject {
    put("calories", food.calories)
    put("protein", food.protein)
    put("carbs", food.carbs)
    put("fat", food.fat)
    put("salt", food.salt)
}

private fun hitJson(food: Food) = buildJsonObject {
    put("code", food.code)
    put("name", food.name)
    put("brand", food.brand)
    put("per100g", per100gJson(food))
    put("novaGroup", food.novaGroup)
}

private fun nutritionExportJson(user: UserState): JsonElement {
    val state = user[NUTRITION]
    return buildJsonObject {
        putJsonObject("profile") {
            put("goal", state.goal)
            put("sex", state.sex)
            put("age", state.age)
            put("heightCm", state.heightCm)
            put("lifestyle", state.lifestyle)
            put("calorieTarget", state.manualCalories)
            put("proteinTarget", state.manualProtein)
            put("carbsTarget", state.manualCarbs)
            put("fatTarget", state.manualFat)
            put("fluidTargetMl", state.fluidTargetMl)
        }
        putJsonArray("foods") {
            for (food in state.foods) addJsonObject {
                put("id", food.id)
                put("date", food.date.toString())
                put("description", food.description)
                put("meal", food.meal)
                put("confidence", food.confidence)
                put("servings", food.servings)
                put("calories", food.calories)
                put("protein", food.protein)
                put("carbs", food.carbs)
                put("fat", food.fat)
                put("salt", food.salt)
                put("novaGroup", food.novaGroup)
            }
        }
        putJsonArray("hydration") {
            for (entry in state.water) addJsonObject {
                put("date", entry.date.toString())
                put("amountMl", entry.amountMl)
                put("kind", entry.kind)
            }
        }
        putJsonArray("bodyWeights") {
            for (entry in user[BODY_WEIGHTS].entries) addJsonObject {
                put("date", entry.date.toString())
                put("weightKg", entry.kg)
            }
        }
    }
}

// ── Helpers ─────────────────────────────────────────────────────────────────────────────────────

private fun tenths(value: Double): Double = (value * 10).roundToInt() / 10.0

/** A failure with a plain-text body, for the GETs whose replies the app decodes whatever the status. */
private fun textError(status: Int, message: String) =
    Reply.bytes(message.encodeToByteArray(), "text/plain; charset=utf-8", status)

/** The string at [key]; null when absent or null; a 400 when it is not a string. */
private fun JsonObject.stringAt(key: String): String? = when (val v = this[key]) {
    null, JsonNull -> null
    is JsonPrimitive -> if (v.isString) v.content else throw HttpError(400, "$key must be a string")
    else -> throw HttpError(400, "$key must be a string")
}

/** The number at [key]; null when absent or null; a 400 when it is not a number. */
private fun JsonObject.numberAt(key: String): Double? = when (val v = this[key]) {
    null, JsonNull -> null
    is JsonPrimitive -> v.takeUnless { it.isString }?.doubleOrNull ?: throw HttpError(400, "$key must be a number")
    else -> throw HttpError(400, "$key must be a number")
}

/** The whole number at [key]; null when absent or null; a 400 when it is not one. */
private fun JsonObject.wholeAt(key: String): Int? = when (val v = this[key]) {
    null, JsonNull -> null
    is JsonPrimitive -> v.takeUnless { it.isString }?.intOrNull ?: throw HttpError(400, "$key must be a whole number")
    else -> throw HttpError(400, "$key must be a whole number")
}
