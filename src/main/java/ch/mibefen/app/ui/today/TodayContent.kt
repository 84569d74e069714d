/*
 * Builds the day screen from a TodayDto and the map of logged items. The screen is a
 * pull-to-refresh lazy list whose rows depend on what the DTO holds, plus a summary dialog
 * whenever the view model's state carries a summary. Navigation leaves through the caller's
 * lambdas, while refresh, day selection and the summary's finish and close go straight to the view
 * model. Refresh, pending count, error and summary come from the view model's flow. today and
 * logged are parameters, so those two show whatever the caller last passed. Each private
 * composable draws one kind of card and only forwards taps.
 */
package ch.mibefen.app.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.mibefen.app.R
import ch.mibefen.app.data.BlockDto
import ch.mibefen.app.data.ItemDto
import ch.mibefen.app.data.LoggedItem
import ch.mibefen.app.data.SessionDto
import ch.mibefen.app.data.TodayDto
import ch.mibefen.app.data.WeekBriefDto
import ch.mibefen.app.data.WeekDayDto
import ch.mibefen.app.ui.theme.AnimatedLinearProgress
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing

/**
 * The day's plan: plan header (opens the plan), week strip, week brief, the session's blocks and
 * items, and the finish button that opens the summary. Each item goes to [onLog] when tapped, to
 * [onTechnique] when it has a demo and to [onTimer] when its profile is timeable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodayContent(
    today: TodayDto,
    logged: Map<String, LoggedItem>,
    viewModel: TodayViewModel,
    onLog: (ItemDto) -> Unit,
    onTechnique: (ItemDto) -> Unit,
    onTimer: (ItemDto) -> Unit,
    onOpenPlanDetail: () -> Unit,
    onOpenSummary: () -> Unit,
) {
    // Lifecycle-aware collection; the refreshing flag, pending count, error and summary used below
    // all come from this one state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Pulling calls load with isRefresh. The indicator stays visible until the view model sets
    // isRefreshing back to false.
    PullToRefreshBox(
        isRefreshing = state.isRefreshing,
        onRefresh = { viewModel.load(isRefresh = true) },
        modifier = Modifier.fillMaxSize(),
    ) {
        // Each row is a separate lazy item, so only the visible ones compose. Item rows inside
        // blocks are keyed by position, not by id.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = Spacing.xl, vertical = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // The plan header is always the first row, even when the shown day has no session.
            item { PlanHeader(today, onOpenPlanDetail) }
            // Sets logged offline wait in the outbox; the count drops as they are delivered.
            if (state.pendingCount > 0) {
                // Shown only for a positive count, which is formatted into the string resource.
                item {
                    Text(
                        stringResource(R.string.today_pending_sync, state.pendingCount),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // A failed refresh keeps the loaded plan on screen and says so here.
            state.error?.let { message ->
                item { Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
            // An empty week list hides the strip, and with it the arrows and chips used to move
            // between days.
            if (today.weekDays.isNotEmpty()) {
                item {
                    WeekStrip(
                        today = today,
                        onSelect = viewModel::selectDay,
                        onToday = viewModel::goToToday,
                    )
                }
            }
            // A null brief adds no row.
            today.weekBrief?.let { brief -> item { WeekBriefCard(brief) } }

            // Read once into a local so the branch below works on a single value.
            val session = today.todaySession
            if (session == null) {
                // No session on the shown day: the server's pointer to the next one.
                if (today.nextSessionLabel.isNotBlank()) {
                    item {
                        Text(
                            today.nextSessionLabel,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            } else {
                item { SessionHeader(session) }
                // Each block adds its header row followed by one row per item, in the order the
                // DTO lists them. The tapped item is passed back whole to onLog, onTechnique or
                // onTimer.
                session.blocks.forEach { block ->
                    item { BlockHeader(block) }
                    // logged is looked up by item id, so a missing entry means the item is not yet
                    // logged and its card shows no check.
                    items(block.items) { item ->
                        ItemCard(
                            item = item,
                            logged = logged[item.id],
                            onLog = onLog,
                            onTechnique = onTechnique,
                            onTimer = onTimer,
                        )
                    }
                }
                // The finish button exists only when a session is shown. It opens the summary
                // through the caller rather than finishing the session directly.
                item {
                    Spacer(Modifier.height(Spacing.sm))
                    Button(
                        onClick = onOpenSummary,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        shape = Radius.buttonShape,
                    ) { Text(stringResource(R.string.today_finish_session)) }
                }
            }
        }
    }

    // The dialog is drawn outside the list whenever state.summary is non-null. Its cancel and
    // outside tap call closeSummary, and it disappears only once the view model clears that value.
    state.summary?.let { summary ->
        SummaryDialog(
            summary = summary,
            onFinish = viewModel::finishSession,
            onDismiss = viewModel::closeSummary,
        )
    }
}

/** Plan title, coach and the week's progress; tapping it opens the plan. */
@Composable
private fun PlanHeader(today: TodayDto, onOpenPlanDetail: () -> Unit) {
    // The whole card is one click target through Surface's onClick. The chevron has no content
    // description.
    Surface(
        onClick = onOpenPlanDetail,
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.cardShape,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(Modifier.padding(Spacing.lg)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the titles take the remaining width, which keeps the chevron at
                // the right edge.
                Column(Modifier.weight(1f)) {
                    Text(today.planTitle, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    if (today.coachName.isNotBlank()) {
                        Text(
                            today.coachName,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                Icon(Icons.Filled.ChevronRight, contentDescription = null)
            }
            Spacer(Modifier.height(Spacing.md))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    today.weekLabel,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.weight(1f),
                )
                // The completed/total ratio is hidden when the total is zero or less.
                if (today.weekTotalSessions > 0) {
                    Text(
                        stringResource(R.string.review_sessions_ratio, today.weekCompletedSessions, today.weekTotalSessions),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            Spacer(Modifier.height(Spacing.xs))
            // The percent is clamped to 0..100 before scaling: 40 becomes 0.4, 150 shows a full
            // bar and −5 an empty one.
            AnimatedLinearProgress(
                progress = today.weekProgressPercent.coerceIn(0, 100) / 100f,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** The week's days; a tap shows that day, the arrows jump a week, "back to today" returns. */
@Composable
private fun WeekStrip(
    today: TodayDto,
    onSelect: (String) -> Unit,
    onToday: () -> Unit,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrow jumps by handing the neighbouring week's day key to onSelect, the same
            // path a chip tap takes. A null key disables the arrow.
            IconButton(onClick = { today.prevWeekDayKey?.let(onSelect) }, enabled = today.prevWeekDayKey != null) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = stringResource(R.string.today_prev_week),
                )
            }
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                // Chips share the middle width equally. A tap selects that day's key even when the
                // day is already selected.
                today.weekDays.forEach { day ->
                    DayChip(day, Modifier.weight(1f)) { onSelect(day.dateKey) }
                }
            }
            // Mirrors the left arrow, using nextWeekDayKey.
            IconButton(onClick = { today.nextWeekDayKey?.let(onSelect) }, enabled = today.nextWeekDayKey != null) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = stringResource(R.string.today_next_week),
                )
            }
        }
        // Offered whenever the shown day is not today (another day of this week or another week).
        if (today.weekDays.none { it.isToday && it.isSelected }) {
            // This calls goToToday rather than selecting a key from the list, so it still works
            // when today is not in the shown week.
            TextButton(onClick = onToday, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text(stringResource(R.string.today_back_to_today))
            }
        }
    }
}

/**
 * Chip for one day; the label is held to one line so narrow chips keep their height.
 */
@Composable
private fun DayChip(day: WeekDayDto, modifier: Modifier, onClick: () -> Unit) {
    // Selection takes precedence over today: a selected chip uses primary, an unselected today
    // uses primaryContainer, and any other day surfaceContainer.
    val container = when {
        day.isSelected -> MaterialTheme.colorScheme.primary
        day.isToday -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surfaceContainer
    }
    // Content colours follow the same precedence, so the text always pairs with its container's
    // on-colour.
    val content = when {
        day.isSelected -> MaterialTheme.colorScheme.onPrimary
        day.isToday -> MaterialTheme.colorScheme.onPrimaryContainer
        else -> MaterialTheme.colorScheme.onSurface
    }
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = Radius.chipShape,
        color = container,
        contentColor = content,
    ) {
        Column(
            Modifier.padding(vertical = Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(day.dayLabel, style = MaterialTheme.typography.labelMedium, maxLines = 1)
            Spacer(Modifier.height(Spacing.xs))
            // A check for a completed session, a dot for a planned one, nothing on a rest day.
            Box(Modifier.size(12.dp), contentAlignment = Alignment.Center) {
                if (day.completed) {
                    Icon(Icons.Filled.Check, contentDescription = stringResource(R.string.done), modifier = Modifier.size(12.dp))
                } else if (day.hasSession) {
                    // The dot takes the chip's content colour, so it stays visible on the selected
                    // primary chip as well.
                    Surface(Modifier.size(6.dp), shape = CircleShape, color = content) {}
                }
            }
        }
    }
}

/** The coach's brief for the week, on the primary container. */
@Composable
private fun WeekBriefCard(brief: WeekBriefDto) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.cardShape,
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        // Each text pads itself horizontally, so the column pads only vertically.
        Column(Modifier.padding(vertical = Spacing.xs)) {
            // The week label is upper-cased only for display; a blank label adds no line.
            if (brief.weekLabel.isNotBlank()) {
                Text(
                    brief.weekLabel.uppercase(),
                    modifier = Modifier.padding(horizontal = Spacing.md).padding(top = Spacing.sm),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            if (brief.headline.isNotBlank()) {
                Text(
                    brief.headline,
                    modifier = Modifier.padding(horizontal = Spacing.md).padding(top = Spacing.xs),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Null and blank paragraphs are dropped. Those left keep the order lead, focus,
            // effort, watching, reactive note.
            listOfNotNull(brief.lead, brief.focus, brief.effort, brief.watching, brief.reactiveNote)
                .filter { it.isNotBlank() }
                .forEach { WeekBriefCardText(it) }
        }
    }
}

@Composable
private fun SessionHeader(session: SessionDto) {
    Column {
        Text(session.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The date label and duration are joined with " · ". A blank date or a null duration drops
        // its part, so a session with only a duration shows just the minutes text.
        val sub = listOfNotNull(
            session.dateLabel.takeIf { it.isNotBlank() },
            session.durationMinutes?.let { stringResource(R.string.review_minutes, it) },
        ).joinToString(" · ")
        // When both parts are missing, the string is empty and no subtitle line is drawn.
        if (sub.isNotEmpty()) {
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Block title, with its guidance underneath when that is not blank. The top padding separates the
 * block from the previous block's items.
 */
@Composable
private fun BlockHeader(block: BlockDto) {
    Column(Modifier.padding(top = Spacing.sm)) {
        Text(block.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        if (block.guidance.isNotBlank()) {
            Text(
                block.guidance,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** One exercise: its prescription, a check once logged as done, and its technique/timer actions. */
@Composable
private fun ItemCard(
    item: ItemDto,
    logged: LoggedItem?,
    onLog: (ItemDto) -> Unit,
    onTechnique: (ItemDto) -> Unit,
    onTimer: (ItemDto) -> Unit,
) {
    // Tapping the card anywhere outside its icon buttons calls onLog; the icon buttons handle
    // their own taps.
    Surface(
        onClick = { onLog(item) },
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.cardShape,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            modifier = Modifier.padding(start = Spacing.lg, top = Spacing.sm, bottom = Spacing.sm, end = Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(item.exerciseName, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                val prescription = prescription(item)
                if (prescription.isNotEmpty()) {
                    Text(
                        prescription,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Only a logged entry with done set to true shows the check. An entry saved with done
            // false looks the same as an unlogged one.
            if (logged?.done == true) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = stringResource(R.string.done),
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(horizontal = Spacing.sm),
                )
            }
            // Any kind other than exactly "none" offers the technique button. If the URL is blank,
            // the sheet then shows only the heading and the name.
            if (item.demo.kind != "none") {
                IconButton(onClick = { onTechnique(item) }) {
                    Icon(Icons.Filled.PlayCircle, contentDescription = stringResource(R.string.today_technique))
                }
            }
            // The same check that adds the timer button also sends timeable items to free-text
            // actuals in the logger sheet.
            if (supportsGuidedTimer(item.profile)) {
                IconButton(onClick = { onTimer(item) }) {
                    Icon(Icons.Filled.Timer, contentDescription = stringResource(R.string.today_timer))
                }
            }
        }
    }
}

/** The completion recap; finishing saves the PRs and completes the session. */
@Composable
private fun SummaryDialog(
    summary: SessionSummary,
    onFinish: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirm calls onFinish; cancel and an outside tap call onDismiss. Neither closes the dialog
    // here, because it stays as long as its summary remains in state.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.today_summary_title)) },
        text = {
            Column {
                Text(
                    stringResource(R.string.today_summary_stats, summary.exerciseCount, summary.workingSetCount),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(Spacing.xs))
                // volumeKg is already an Int, so it prints without decimals.
                Text(
                    "${stringResource(R.string.volume_title)}: ${summary.volumeKg} kg",
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (summary.prs.isNotEmpty()) {
                    Spacer(Modifier.height(Spacing.md))
                    Text(
                        stringResource(R.string.records_title).uppercase(),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    summary.prs.forEach { pr ->
                        Spacer(Modifier.height(Spacing.xs))
                        // Each PR reads name · e1RM kg (top weight kg × reps), with both weights
                        // formatted by kg(). For example, 125.26 and 110.0 with 4 reps give "… ·
                        // 125.3 kg (110 kg × 4)".
                        Text(
                            "${pr.exerciseName} · ${kg(pr.e1rmKg)} kg (${kg(pr.topWeightKg)} kg × ${pr.reps})",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onFinish) { Text(stringResource(R.string.today_finish_session)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/** Kilograms with at most one decimal: 102.5, 120. */
private fun kg(value: Double): String {
    // Rounds to tenths by scaling: 102.46 becomes 1024.6, rounds to 1025 and comes back as 102.5.
    // Math.round rounds halves up.
    val rounded = Math.round(value * 10) / 10.0
    // Whole results drop the decimal: 120.0 prints as 120, while 102.5 stays 102.5.
    return if (rounded % 1.0 == 0.0) rounded.toLong().toString() else rounded.toString()
}
