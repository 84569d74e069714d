/*
 * Holds the nutrition screen's state in a single StateFlow and changes it only through copy-based
 * updates. Reads fetch the day from NutritionRepository for the locale read from AppPreferences.
 * Each write goes through mutate, which raises the saving flag, runs the repository call in
 * viewModelScope, records an analytics event when one is given, and then reloads the day as a
 * refresh. Food search and history keep their own flags and result fields next to the day, so they
 * change without touching it.
 */
package ch.mibefen.app.ui.nutrition

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ch.mibefen.app.data.AddFoodRequest
import ch.mibefen.app.data.Analytics
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.FoodSearchHitDto
import ch.mibefen.app.data.MealSuggestionDto
import ch.mibefen.app.data.NutritionProfileWrite
import ch.mibefen.app.data.NutritionRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Nutrition screen state. [load] fetches the day for the user's locale;
 * every mutation (add/delete food, water, weight, goal, targets, fluid)
 * reloads the day afterwards instead of patching the state locally.
 */
class NutritionViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = NutritionRepository()
    /**
     * Preferences are read here only for the locale, taken fresh on every load.
     */
    private val prefs = AppPreferences(app)

    /**
     * The mutable flow stays private; screens observe the read-only state, and every change goes
     * through update, which applies each copy atomically so concurrent coroutines do not overwrite
     * each other's changes.
     */
    private val _state = MutableStateFlow(NutritionUiState())
    val state: StateFlow<NutritionUiState> = _state.asStateFlow()

    /**
     * Because day starts null and this call is not a refresh, the state switches to loading before
     * any screen collects it.
     */
    init { load() }

    fun load(isRefresh: Boolean = false) {
        // The full loading indicator shows only on the first fetch, when day is null and isRefresh
        // is false; a pull-to-refresh or a reload after a mutation keeps the current day visible.
        // Any earlier error is cleared at the start.
        _state.update { it.copy(loading = it.day == null && !isRefresh, error = null) }
        viewModelScope.launch {
            // first() takes the locale's current value once, so a later locale change only takes
            // effect on the next load. On failure the previous day stays in state and only the
            // error message is set.
            runCatching { repo.day(prefs.locale.first()) }
                .onSuccess { day -> _state.update { it.copy(loading = false, day = day, error = null) } }
                .onFailure { _state.update { it.copy(loading = false, error = "Couldn't load nutrition. Pull to retry.") } }
        }
    }

    /**
     * Runs a mutation then reloads; a failure is swallowed and the next load
     * reflects the server state. The analytics event, if any, is captured once
     * the block has finished.
     */
    private fun mutate(block: suspend () -> Boolean, event: String? = null) {
        // saving is raised synchronously, before the coroutine starts, so the UI can react right
        // away.
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            // runCatching keeps a thrown repository error from ending the coroutine early, so
            // saving is still reset and the reload still runs.
            runCatching { block() }
            if (event != null) Analytics.capture(event)
            _state.update { it.copy(saving = false) }
            // Reloading as a refresh keeps the existing day on screen instead of showing the full
            // loading state.
            load(isRefresh = true)
        }
    }

    /** Quick-add of a named food with optional macros. */
    fun addFood(name: String, calories: Double?, protein: Double?, carbs: Double?, fat: Double?, meal: String) {
        mutate(
            block = {
                repo.addFood(
                    AddFoodRequest(
                        description = name,
                        meal = meal,
                        calories = calories,
                        protein = protein,
                        carbs = carbs,
                        fat = fat,
                    ),
                )
            },
            event = "food_logged",
        )
    }

    /** A blank query clears the results instead of searching. */
    fun searchFood(query: String) {
        if (query.isBlank()) { _state.update { it.copy(searchResults = emptyList()) }; return }
        _state.update { it.copy(searching = true) }
        viewModelScope.launch {
            // A failed search gives an empty list, which looks the same in state as a search with
            // no matches.
            val results = runCatching { repo.searchFood(query) }.getOrDefault(emptyList())
            _state.update { it.copy(searching = false, searchResults = results) }
        }
    }

    /**
     * Empties the results without a request, as a blank query does.
     */
    fun clearSearch() { _state.update { it.copy(searchResults = emptyList()) } }

    /** Adds a search/barcode hit, scaling its per-100 g values by the grams eaten. */
    fun addFoodFromHit(hit: FoodSearchHitDto, grams: Double, meal: String) {
        // The per-100 g values are sent as they are and servings carries the scale: 250 g becomes
        // servings 2.5.
        mutate(
            block = {
                repo.addFood(
                    AddFoodRequest(
                        description = hit.name,
                        meal = meal,
                        confidence = "barcode",
                        calories = hit.per100g.calories,
                        protein = hit.per100g.protein,
                        carbs = hit.per100g.carbs,
                        fat = hit.per100g.fat,
                        salt = hit.per100g.salt,
                        servings = grams / 100.0,
                        novaGroup = hit.novaGroup,
                    ),
                )
            },
            event = "food_logged",
        )
    }

    /** "Log" on a suggestion — estimated row with explicit macros. */
    fun logSuggestion(s: MealSuggestionDto) {
        // The suggestion's own meal is used, not one chosen by the caller.
        mutate(
            block = {
                repo.addFood(
                    AddFoodRequest(
                        description = s.title,
                        meal = s.meal,
                        confidence = "estimated",
                        calories = s.calories,
                        protein = s.protein,
                        carbs = s.carbs,
                        fat = s.fat,
                    ),
                )
            },
            event = "food_logged",
        )
    }

    /**
     * Deleting food, like undoing water, passes no analytics event.
     */
    fun deleteFood(id: String) { mutate(block = { repo.deleteFood(id) }) }

    fun addWater(ml: Int) { mutate(block = { repo.addWater(ml) }, event = "hydration_logged") }

    fun undoWater() { mutate(block = { repo.undoWater() }) }

    fun logWeight(kg: Double) { mutate(block = { repo.logWeight(kg) }, event = "bodyweight_logged") }

    fun setGoal(goal: String?) {
        // All profile writes share NutritionProfileWrite and are told apart by action; each call
        // fills only the fields that belong to its action.
        mutate(
            block = { repo.saveProfile(NutritionProfileWrite(action = "goal", goal = goal)) },
            event = "nutrition_goal_set",
        )
    }

    fun saveBodyProfile(sex: String?, age: Int?, heightCm: Int?, lifestyle: String?) {
        mutate(
            block = {
                repo.saveProfile(NutritionProfileWrite(
                    action = "profile", sex = sex, age = age, heightCm = heightCm, lifestyle = lifestyle,
                ))
            },
            event = "nutrition_profile_saved",
        )
    }

    /** Sets the calorie and macro targets directly. */
    fun saveTargets(calories: Double?, protein: Double?, carbs: Double?, fat: Double?) {
        mutate(
            block = {
                repo.saveProfile(NutritionProfileWrite(
                    action = "targets",
                    calorieTarget = calories, proteinTarget = protein,
                    carbsTarget = carbs, fatTarget = fat,
                ))
            },
            event = "nutrition_targets_set",
        )
    }

    /**
     * usePlan sends the action alone, with no target values.
     */
    fun usePlanTarget() { mutate(block = { repo.saveProfile(NutritionProfileWrite(action = "usePlan")) }, event = "nutrition_plan_target") }

    /**
     * A null ml is passed through unchanged as fluidTargetMl.
     */
    fun setFluidTarget(ml: Int?) { mutate(block = { repo.saveProfile(NutritionProfileWrite(action = "fluid", fluidTargetMl = ml)) }, event = "nutrition_fluid_target") }

    /** History is fetched once; later calls keep the already loaded history. */
    fun loadHistory() {
        if (_state.value.history != null) return
        _state.update { it.copy(historyLoading = true) }
        viewModelScope.launch {
            // A failed fetch stores null, so the guard above lets the next call try again.
            val hist = runCatching { repo.history() }.getOrNull()
            _state.update { it.copy(history = hist, historyLoading = false) }
        }
    }
}
