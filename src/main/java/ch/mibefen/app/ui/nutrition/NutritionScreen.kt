package ch.mibefen.app.ui.nutrition

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ch.mibefen.app.R
import ch.mibefen.app.data.FoodEntryDto
import ch.mibefen.app.data.MacroDto
import ch.mibefen.app.data.MealSuggestionDto
import ch.mibefen.app.data.NutritionDto
import ch.mibefen.app.ui.nutrition.capture.NutritionCaptureViewModel
import ch.mibefen.app.ui.theme.AnimatedLinearProgress
import ch.mibefen.app.ui.theme.GmcGold
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing
import kotlin.math.roundToInt

/** Water amounts offered as one-tap adds, in ml. */
private val WATER_STEPS = listOf(250, 500)

/**
 * Nutrition tab: the day (calories and macros against targets, logged foods, water, body weight,
 * suggestions) and the sheets its actions open: add food (with the barcode and photo capture),
 * goals and profile, and the history.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NutritionScreen(
    viewModel: NutritionViewModel = viewModel(),
    capture: NutritionCaptureViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var showAddFood by remember { mutableStateOf(false) }
    var showGoals by remember { mutableStateOf(false) }
    var showHistory by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nutrition_title)) },
                actions = {
                    // History is fetched when the sheet is first asked for; the view model keeps
                    // it afterwards.
                    IconButton(onClick = { viewModel.loadHistory(); showHistory = true }) {
                        Icon(Icons.Default.History, contentDescription = stringResource(R.string.nutrition_history))
                    }
                    IconButton(onClick = { showGoals = true }) {
                        Icon(Icons.Default.Tune, contentDescription = stringResource(R.string.goals_profile))
                    }
                },
            )
        },
        floatingActionButton = {
            if (state.day != null) {
                ExtendedFloatingActionButton(
                    onClick = { showAddFood = true },
                    containerColor = GmcGold,
                    contentColor = Color.Black,
                    icon = { Icon(Icons.Default.Add, null) },
                    text = { Text(stringResource(R.string.log_food), fontWeight = FontWeight.Bold) },
                )
            }
        },
    ) { padding ->
        val day = state.day
        when {
            state.loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Nothing loaded: the view model's message and a retry.
            day == null -> Column(
                Modifier.fillMaxSize().padding(padding).padding(Spacing.xxl),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    state.error ?: stringResource(R.string.error_unknown),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(Spacing.md))
                Button(onClick = { viewModel.load() }, shape = Radius.buttonShape) {
                    Text(stringResource(R.string.review_retry))
                }
            }
            else -> NutritionDayContent(day, state, viewModel, Modifier.padding(padding))
        }
    }

    if (showAddFood) {
        AddFoodSheet(state = state, model = viewModel, capture = capture, onDismiss = { showAddFood = false })
    }
    if (showGoals) {
        GoalsSheet(day = state.day, model = viewModel, onDismiss = { showGoals = false })
    }
    if (showHistory) {
        NutritionHistorySheet(state = state, model = viewModel, onDismiss = { showHistory = false })
    }
}

/** The loaded day; pulling down reloads it while it stays on screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NutritionDayContent(
    day: NutritionDto,
    state: NutritionUiState,
    viewModel: NutritionViewModel,
    modifier: Modifier,
) {
    PullToRefreshBox(
        isRefreshing = false,
        onRefresh = { viewModel.load(isRefresh = true) },
        modifier = modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            // The bottom padding keeps the last row clear of the "Log food" button.
            contentPadding = PaddingValues(start = Spacing.xl, end = Spacing.xl, top = Spacing.lg, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // A write and its reload are in flight.
            if (state.saving) {
                item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            }
            // A failed reload keeps the day on screen and says so here.
            state.error?.let { message ->
                item { Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
            item { MacrosCard(day) }
            item { WaterCard(day, viewModel) }
            item { WeightCard(day, viewModel) }
            if (day.suggestions.isNotEmpty()) {
                item { SectionLabel(stringResource(R.string.nutrition_suggestions)) }
                items(day.suggestions) { s -> SuggestionRow(s, onLog = { viewModel.logSuggestion(s) }) }
            }
            item { SectionLabel(stringResource(R.string.nutrition_foods)) }
            if (day.foods.isEmpty()) {
                item {
                    Text(
                        stringResource(R.string.nutrition_no_foods),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // Grouped by meal in the chips' order; a meal key the app doesn't know comes last.
                val byMeal = day.foods.groupBy { it.meal }
                val meals = MEAL_KEYS.filter { it in byMeal } + byMeal.keys.filter { it !in MEAL_KEYS }
                meals.forEach { meal ->
                    item {
                        Text(
                            mealChipLabel(meal),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    items(byMeal.getValue(meal), key = { it.id }) { food ->
                        FoodRow(food, onDelete = { viewModel.deleteFood(food.id) })
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text.uppercase(),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun NutritionCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.cardShape,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(Modifier.padding(Spacing.lg)) { content() }
    }
}

/** Calories, then protein, carbs and fat, each against its target when there is one. */
@Composable
private fun MacrosCard(day: NutritionDto) {
    NutritionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.nutrition_calories),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Manual targets replace the plan's; the goals sheet switches back.
            if (day.profile.calorieSource == "custom") {
                Text(
                    stringResource(R.string.nutrition_custom_target),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Spacer(Modifier.height(Spacing.xs))
        MacroLine(day.calories, "kcal", MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(Spacing.md))
        MacroRow(stringResource(R.string.protein), day.protein)
        MacroRow(stringResource(R.string.carbs), day.carbs)
        MacroRow(stringResource(R.string.fat), day.fat)
    }
}

@Composable
private fun MacroRow(label: String, macro: MacroDto) {
    Spacer(Modifier.height(Spacing.sm))
    Text(label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
    MacroLine(macro, "g", MaterialTheme.typography.bodyMedium)
}

/** "current / target unit", a bar when there is a target, and what remains. */
@Composable
private fun MacroLine(macro: MacroDto, unit: String, style: androidx.compose.ui.text.TextStyle) {
    val target = macro.target
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (target != null) "${macro.current.whole()} / ${target.whole()} $unit" else "${macro.current.whole()} $unit",
            style = style,
            modifier = Modifier.weight(1f),
        )
        val remaining = macro.remaining
        Text(
            when {
                target == null -> stringResource(R.string.nutrition_no_target)
                remaining != null -> stringResource(R.string.nutrition_left, "${remaining.whole()} $unit")
                else -> ""
            },
            style = MaterialTheme.typography.labelMedium,
            color = if (macro.status == "over") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    if (target != null && target > 0) {
        Spacer(Modifier.height(Spacing.xs))
        AnimatedLinearProgress(
            progress = (macro.current / target).toFloat().coerceIn(0f, 1f),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Today's water against the fluid target, quick adds and undo of the last one. */
@Composable
private fun WaterCard(day: NutritionDto, viewModel: NutritionViewModel) {
    NutritionCard {
        Text(stringResource(R.string.nutrition_water), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(Spacing.xs))
        val target = day.fluidTargetMl
        Text(
            if (target != null) "${day.waterMl} / $target ml" else "${day.waterMl} ml",
            style = MaterialTheme.typography.bodyLarge,
        )
        if (target != null && target > 0) {
            Spacer(Modifier.height(Spacing.xs))
            AnimatedLinearProgress(
                progress = (day.waterMl.toFloat() / target).coerceIn(0f, 1f),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(Spacing.sm))
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            WATER_STEPS.forEach { ml ->
                OutlinedButton(
                    onClick = { viewModel.addWater(ml) },
                    modifier = Modifier.heightIn(min = 44.dp),
                    shape = Radius.buttonShape,
                ) { Text(stringResource(R.string.nutrition_add_water, ml)) }
            }
            // Undo removes the day's most recent water entry, so there is none to undo at zero.
            TextButton(onClick = { viewModel.undoWater() }, enabled = day.waterMl > 0) {
                Icon(Icons.AutoMirrored.Filled.Undo, null)
                Text(stringResource(R.string.nutrition_undo_water))
            }
        }
    }
}

/** The latest body weight and a field to log today's. */
@Composable
private fun WeightCard(day: NutritionDto, viewModel: NutritionViewModel) {
    var weight by rememberSaveable { mutableStateOf("") }
    NutritionCard {
        Text(stringResource(R.string.bodyweight), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        day.weightKg?.let { kg ->
            Spacer(Modifier.height(Spacing.xs))
            Text(
                stringResource(R.string.nutrition_weight_latest, kg.toString()),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(Spacing.sm))
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            NumBox(weight, { weight = it }, stringResource(R.string.nutrition_weight_field), Modifier.weight(1f))
            val kg = weight.toDoubleOrNull()
            Button(
                onClick = { if (kg != null) { viewModel.logWeight(kg); weight = "" } },
                enabled = kg != null,
                modifier = Modifier.heightIn(min = 44.dp),
                shape = Radius.buttonShape,
            ) { Text(stringResource(R.string.save_gen)) }
        }
    }
}

@Composable
private fun SuggestionRow(s: MealSuggestionDto, onLog: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.cardShape,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Row(
            Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(s.title, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    listOf(mealChipLabel(s.meal), macroSummary(s.calories, s.protein, s.carbs, s.fat))
                        .filter(String::isNotBlank).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TextButton(onClick = onLog) { Text(stringResource(R.string.nutrition_log_suggestion), fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
private fun FoodRow(food: FoodEntryDto, onDelete: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.cardShape,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Row(
            Modifier.padding(start = Spacing.lg, end = Spacing.xs, top = Spacing.xs, bottom = Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(food.description, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                val summary = macroSummary(food.calories, food.protein, food.carbs, food.fat)
                if (summary.isNotBlank()) {
                    Text(summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.nutrition_delete_food, food.description))
            }
        }
    }
}

/** "520 kcal · 30g P · 60g C · 12g F", leaving out the values that are unknown. */
private fun macroSummary(calories: Double?, protein: Double?, carbs: Double?, fat: Double?): String = listOfNotNull(
    calories?.let { "${it.whole()} kcal" },
    protein?.let { "${it.whole()}g P" },
    carbs?.let { "${it.whole()}g C" },
    fat?.let { "${it.whole()}g F" },
).joinToString(" · ")

/** Rounded to a whole number for display. */
internal fun Double.whole(): String = roundToInt().toString()
