/*
 * Renders the progress screen from a view model's state: a top bar whose menu opens a
 * session-history sheet, archives the current plan or opens settings, and a body that shows a
 * spinner, an error, an empty message or scrollable content. Content owns the selected range and
 * passes it to the bodyweight section and to every exercise card, so picking a chip re-windows all
 * charts at once. Both windowing routines parse dates, sort oldest first, keep points within
 * range.days of the newest point, and fall back to the full series when fewer than two would
 * remain. Small helpers format numbers with at most one decimal and an explicit sign.
 */
package ch.mibefen.app.ui.progress

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ch.mibefen.app.R
import ch.mibefen.app.data.ExerciseProgressDto
import ch.mibefen.app.data.PersonalRecordDto
import ch.mibefen.app.data.ProgressDto
import ch.mibefen.app.data.ProgressPointDto
import ch.mibefen.app.data.SessionHistoryDto
import ch.mibefen.app.ui.sessions.SessionHistorySheet
import ch.mibefen.app.ui.theme.AnimatedLinearProgress
import ch.mibefen.app.ui.theme.GmcTheme
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.abs
import kotlin.math.roundToInt

// Display names for the rating's level index, lowest to highest.
private val STRENGTH_LEVELS = listOf("Beginner", "Novice", "Intermediate", "Advanced", "Elite")

/**
 * Screen entry point; the view model supplies progress, history, plan and error state, and the
 * caller supplies only the settings navigation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProgressScreen(
    onOpenSettings: () -> Unit = {},
    viewModel: ProgressViewModel = viewModel(),
) {
    // Collection follows the lifecycle, so updates are only gathered while the screen's lifecycle
    // is at least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Both flags use plain remember, so the open sheet and open menu are lost on a configuration
    // change.
    var showHistory by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ProgressTitle() },
                actions = {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Filled.Menu, stringResource(R.string.action_menu))
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.history_title)) },
                            leadingIcon = { Icon(Icons.AutoMirrored.Filled.TrendingUp, null) },
                            onClick = { menuOpen = false; showHistory = true },
                        )
                        // The archive entry is only offered when the state holds a plan with a
                        // non-null name, which is also shown in the item's label.
                        val planName = viewModel.state.value.plan?.name
                        if (planName != null) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.plan_menu_archive, planName)) },
                                leadingIcon = { Icon(Icons.Filled.Archive, null) },
                                onClick = { menuOpen = false; viewModel.archivePlan() },
                            )
                        }
                        HorizontalDivider()
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.tab_settings)) },
                            leadingIcon = { Icon(Icons.Filled.Settings, null) },
                            onClick = { menuOpen = false; onOpenSettings() },
                        )
                    }
                },
            )
        },
    ) { pad ->
        val dto = state.progress
        // Branch order matters: loading wins over everything, and an error only replaces the body
        // when there is no progress data, so a failed refresh with earlier data still shows the
        // content.
        when {
            state.loading -> Centered(Modifier.padding(pad)) { CircularProgressIndicator() }
            state.error != null && dto == null -> Centered(Modifier.padding(pad)) {
                // A session-expiry error gets its own message; any other error uses its display
                // text, with a generic fallback when the error is null.
                val err = viewModel.state.value.error
                Text(
                    if (err == ProgressError.SessionExpired) stringResource(R.string.session_expired)
                    else err?.displayText() ?: stringResource(R.string.error_unknown),
                    modifier = Modifier.padding(Spacing.xxxl),
                )
            }
            dto == null -> Centered(Modifier.padding(pad)) {
                Text(stringResource(R.string.progress_nodata), modifier = Modifier.padding(Spacing.xxxl))
            }
            else -> Content(Modifier.padding(pad), dto, state.history)
        }
    }

    // Drawn after the Scaffold so the sheet sits above the screen; dismissing it only resets the
    // local flag.
    if (showHistory) {
        SessionHistorySheet(onDismiss = { showHistory = false })
    }
}

/**
 * Lays out the scrollable sections, each shown only when its data is present, and owns the range
 * shared by the bodyweight chart and the exercise cards.
 */
@Composable
private fun Content(modifier: Modifier, dto: ProgressDto, history: SessionHistoryDto?) {
    // Held here rather than in a child so one selection drives every chart; it resets to D30
    // whenever Content leaves composition, for example while a reload shows the spinner.
    var range by remember { mutableStateOf(Range.D30) }
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.xl, vertical = Spacing.lg),
    ) {
        // The range chips live inside the bodyweight section, so without a current weight the
        // range cannot be changed and exercise cards stay on the default.
        val cw = dto.currentWeightKg
        if (cw != null) {
            BodyweightHero(cw, dto.weightPoints, range, onRangeChange = { range = it })
            Spacer(Modifier.height(Spacing.xxl))
        }

        if (history != null && history.sessions.isNotEmpty()) {
            TrainingHeatmap(history)
            Spacer(Modifier.height(Spacing.xxl))
        }

        if (dto.weeklyVolume.isNotEmpty()) {
            TrainingVolumeSection(dto.weeklyVolume)
            Spacer(Modifier.height(Spacing.xxl))
        }

        if (dto.records.isNotEmpty()) {
            RecordsCard(dto.records)
            Spacer(Modifier.height(Spacing.xxl))
        }

        Text(stringResource(R.string.strength_progress), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (dto.exercises.isEmpty()) {
            Spacer(Modifier.height(Spacing.sm))
            Text(stringResource(R.string.strength_empty), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Every card receives the same range, so all strength trends cover the same window.
        dto.exercises.forEach { ex ->
            Spacer(Modifier.height(Spacing.md))
            ExerciseCard(ex, range)
        }
        Spacer(Modifier.height(Spacing.xxl))
    }
}

/**
 * Shows the current weight, the trend over the selected window, a chart of that window and the
 * range chips.
 */
@Composable
private fun BodyweightHero(
    kg: Double,
    points: List<ProgressPointDto>,
    range: Range,
    onRangeChange: (Range) -> Unit,
) {
    // Parse + sort oldest→newest once per points-change. Used by both the trend
    // computation and the chart so the inputs match.
    val pairs = remember(points) {
        // Points whose date fails to parse are dropped rather than failing the whole series.
        points.mapNotNull { p -> parseDate(p.date)?.let { it to p.kg } }.sortedBy { it.first }
    }
    // With points on days 0, 40, 70 and 90 and range.days of 30, the cutoff is day 60 and days 70
    // and 90 are kept; if only day 90 qualified, the full series would be used instead.
    val windowed = remember(pairs, range) {
        if (pairs.size < 2) pairs else {
            val cutoff = pairs.last().first.minusDays(range.days)
            pairs.filter { it.first >= cutoff }.takeIf { it.size >= 2 } ?: pairs
        }
    }
    // Change from the oldest to the newest point in the window, not from the current weight shown
    // above.
    val delta = if (windowed.size >= 2) windowed.last().second - windowed.first().second else 0.0
    // The percentage is relative to the first windowed weight, and a zero first weight yields 0 to
    // avoid dividing by zero; from 80 to 78 kg, delta is −2 and pct is −2.5.
    val pct = if (windowed.size >= 2 && windowed.first().second != 0.0) (delta / windowed.first().second) * 100 else 0.0
    Text(stringResource(R.string.bodyweight), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(Spacing.xs))
    // This figure is currentWeightKg from the data, which may differ from the newest charted
    // point.
    Text("${fmt(kg)} kg", style = MaterialTheme.typography.headlineLarge)
    // A flat window shows no trend line at all.
    if (windowed.size >= 2 && delta != 0.0) {
        Spacer(Modifier.height(Spacing.xs))
        val arrow = if (delta > 0) "↗" else "↘"
        val rangeLabel = stringResource(range.labelRes)
        val trend = stringResource(R.string.weight_trend, signed(delta), rangeLabel)
        Text(
            "$arrow $trend  ·  ${signed(pct)}%",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Checked on the parsed pairs; the window then also has at least two points because of its
    // fallback, so first and last below are safe.
    if (pairs.size >= 2) {
        Spacer(Modifier.height(Spacing.lg))
        // Labels index into windowed, the same list that supplies the values, so each index maps
        // to its own date and weight.
        InteractiveWeightChart(
            values = windowed.map { it.second },
            labelFor = { i -> "${fmt(windowed[i].second)} kg · ${windowed[i].first.formatShort()}" },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(Spacing.sm))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(windowed.first().first.formatShort(), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(windowed.last().first.formatShort(), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    Spacer(Modifier.height(Spacing.md))
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // One chip per Range entry; tapping reports the choice upward, and the selection only
        // changes once Content recomposes with the new range.
        Range.entries.forEach { r ->
            FilterChip(
                selected = range == r,
                onClick = { onRangeChange(r) },
                label = { Text(stringResource(r.labelRes)) },
                shape = Radius.chipShape,
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                    selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                ),
                border = null,
            )
        }
    }
}

/**
 * Collapsible list of personal records, showing the record count in the header even while
 * collapsed.
 */
@Composable
private fun RecordsCard(records: List<PersonalRecordDto>) {
    var expanded by remember { mutableStateOf(false) }
    // Tap to toggle, collapsed by default.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.chipShape)
            .clickable { expanded = !expanded }
            .padding(vertical = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.records_title),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "${records.size}",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(Spacing.xs))
        Icon(
            if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = stringResource(if (expanded) R.string.action_collapse else R.string.action_expand),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    if (expanded) {
        Spacer(Modifier.height(Spacing.sm))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, Radius.cardShape)
                .padding(horizontal = Spacing.lg),
        ) {
            // Dividers go between rows only, never above the first.
            records.forEachIndexed { index, pr ->
                if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Row(
                    Modifier.fillMaxWidth().padding(vertical = Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        pr.exerciseName,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(Spacing.sm))
                    Column(horizontalAlignment = Alignment.End) {
                        // Estimated records are prefixed with an approximation sign; the value
                        // keeps at most one decimal.
                        Text("${if (pr.estimated) "≈ " else ""}${fmt(pr.value)} ${pr.unit}", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        // The date line is omitted when the record's date cannot be parsed.
                        parseDate(pr.date)?.let { d ->
                            Text(d.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Card for one exercise showing its best value, the change over the selected range, an optional
 * strength rating and, when expanded, a chart of the windowed values.
 */
@Composable
private fun ExerciseCard(ex: ExerciseProgressDto, range: Range) {
    // Keep only the points inside the selected range; fall back to all points
    // when fewer than two would remain.
    val timed = remember(ex.points, range) {
        // Dates are only used for sorting and cutting the window; the result keeps values alone.
        val parsed = ex.points.mapNotNull { p -> parseDate(p.date)?.let { it to p.value } }.sortedBy { it.first }
        if (parsed.size < 2) parsed.map { it.second }
        else parsed.last().let { last ->
            val cutoff = last.first.minusDays(range.days)
            parsed.filter { it.first >= cutoff }.takeIf { it.size >= 2 }?.map { it.second } ?: parsed.map { it.second }
        }
    }
    val hasTrend = timed.size >= 2
    // With no parseable points the card falls back to the exercise's own first and last values;
    // with exactly one point first equals last, so delta is 0.
    val first = timed.firstOrNull() ?: ex.first
    val last = timed.lastOrNull() ?: ex.last
    val delta = last - first
    val up = delta > 0
    // Only an increase is highlighted; a decrease uses the neutral color.
    val accent = if (up) GmcTheme.colors.success else MaterialTheme.colorScheme.onSurfaceVariant
    // Keyed on the exercise name, so the expanded state resets if this slot starts showing a
    // different exercise.
    var expanded by remember(ex.name) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, Radius.cardShape)
            .then(if (hasTrend) Modifier.clickable { expanded = !expanded } else Modifier)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(ex.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Text("${fmt(ex.best)} ${ex.unit}", style = MaterialTheme.typography.titleMedium)
            if (hasTrend) {
                Spacer(Modifier.width(Spacing.xs))
                Icon(
                    if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = stringResource(if (expanded) R.string.action_collapse else R.string.action_expand),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (hasTrend && delta != 0.0) {
            Spacer(Modifier.height(Spacing.xs))
            // From 100 to 110 this gives 10.0, shown as "+10%"; a zero first value gives 0, which
            // hides the percentage.
            val pct = if (first != 0.0) (delta / first) * 100 else 0.0
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The sign is written out separately and the magnitude comes from abs, so the
                // label reads as an absolute change since the window's first point.
                Text(
                    stringResource(R.string.since_start, "${if (up) "+" else "−"}${fmt(abs(delta))}", ex.unit),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (pct != 0.0) {
                    Text("${signed(pct)}%", color = accent, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        ex.rating?.let { r ->
            Spacer(Modifier.height(Spacing.md))
            // An index outside the five names falls back to the rating's own level text with its
            // first letter capitalized.
            val tier = STRENGTH_LEVELS.getOrNull(r.levelIndex) ?: r.level.replaceFirstChar { it.uppercase() }
            val next = STRENGTH_LEVELS.getOrNull(r.levelIndex + 1)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(tier, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                // The next tier name needs both a higher entry in the list and a known gap;
                // otherwise the top-tier label is shown, as for levelIndex 4.
                if (next != null && r.nextLevelGapKg != null) {
                    Text(next, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    Text(stringResource(R.string.top_tier_short), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
                }
            }
            Spacer(Modifier.height(Spacing.sm))
            AnimatedLinearProgress(
                progress = when {
                    // A missing gap is drawn as a full bar; otherwise progressToNext is clamped so
                    // values outside 0 to 1 cannot overflow the bar.
                    r.nextLevelGapKg == null -> 1f
                    else -> r.progressToNext.toFloat().coerceIn(0f, 1f)
                },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
            // The remaining amount is only shown for a positive gap.
            r.nextLevelGapKg?.takeIf { it > 0 }?.let { gap ->
                Spacer(Modifier.height(Spacing.xs))
                Text(stringResource(R.string.kg_remaining, fmt(gap)), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // hasTrend is checked again so a card that lost its trend never draws a chart with fewer
        // than two values.
        if (expanded && hasTrend) {
            Spacer(Modifier.height(Spacing.md))
            InteractiveWeightChart(
                values = timed,
                labelFor = { i -> "${fmt(timed[i])} ${ex.unit}" },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(Spacing.md))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                DetailStat(label = stringResource(R.string.progress_start), value = "${fmt(first)} ${ex.unit}")
                DetailStat(label = stringResource(R.string.progress_now),   value = "${fmt(last)} ${ex.unit}")
                // Counts the points in the current window, not all points of the exercise.
                DetailStat(label = stringResource(R.string.progress_sessions), value = "${timed.size}")
            }
        }
    }
}

/**
 * A value above a smaller label, centered in a column.
 */
@Composable
private fun DetailStat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(2.dp))
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Whole numbers without decimals, anything else with one decimal.
 */
private fun fmt(v: Double): String =
    if (v == v.roundToInt().toDouble()) v.roundToInt().toString()
    else ((v * 10).roundToInt() / 10.0).toString() // 1 decimal, float-noise-free

/**
 * Adds a plus for positive values and a minus sign otherwise, then the magnitude through fmt, so
 * −2.5 becomes "−2.5".
 */
private fun signed(v: Double): String = "${if (v > 0) "+" else "−"}${fmt(abs(v))}"

/**
 * LocalDate.parse expects the ISO year-month-day form; any failure becomes null so callers skip
 * the point.
 */
private fun parseDate(s: String): LocalDate? = runCatching { LocalDate.parse(s) }.getOrNull()

/**
 * Uses the default locale's short date style, so the text changes with the device's locale.
 */
private fun LocalDate.formatShort(): String =
    format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT))

@Composable
private fun Centered(modifier: Modifier, content: @Composable () -> Unit) {
    // Fills the available space and centers its content; used for the loading, error and empty
    // states.
    Column(modifier.fillMaxSize().padding(Spacing.xxl), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { content() }
}
