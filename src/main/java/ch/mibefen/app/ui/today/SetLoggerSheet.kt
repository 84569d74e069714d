/*
 * Presents a modal bottom sheet for logging one plan item and picks one of two editors: set rows
 * when loggedWithSets holds, free-text actuals otherwise. The sheet reads the view model's state
 * flow for the running rest and for this item's logged entry. Before either editor appears, it
 * loads the exercise's last sets once per exercise name. Each editor keeps its draft in state
 * remembered per item id and sends it to the view model only on save, then closes through
 * onDismiss. prescription is shared with the item cards on the day screen.
 */
package ch.mibefen.app.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.mibefen.app.R
import ch.mibefen.app.data.ItemDto
import ch.mibefen.app.data.LoggedItem
import ch.mibefen.app.data.LoggedSet
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing

/**
 * Logs one item. Items with target sets get set rows (weight, reps, RPE, done) prefilled from what
 * was logged for this item, else from the targets and the exercise's last sets; ticking a set done
 * starts the item's rest. Items without sets, and timeable items, get free-text actuals.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SetLoggerSheet(
    item: ItemDto,
    viewModel: TodayViewModel,
    lastSetsOf: suspend (String) -> List<LoggedSet>,
    onOpenProgression: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Collected with lifecycle awareness, so the repeated rest bar and the logged entry update
    // while the sheet is open.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // null until the exercise's history has been read.
    val lastSets by produceState<List<LoggedSet>?>(null, item.exerciseName) {
        // Keyed on the exercise name, so the read runs again if the sheet is reused for another
        // exercise. A failed read counts as no history, so the editor still opens instead of the
        // spinner staying.
        value = runCatching { lastSetsOf(item.exerciseName) }.getOrElse { emptyList() }
    }
    // skipPartiallyExpanded opens the sheet straight at full height rather than half way.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = Radius.sheet, topEnd = Radius.sheet),
    ) {
        // The column scrolls so a long list of set rows plus the save button stays reachable
        // inside the sheet.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.xl)
                .padding(bottom = Spacing.xxl),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    item.exerciseName,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // Progression is only forwarded to the caller; this button does not dismiss the
                // sheet.
                TextButton(onClick = onOpenProgression) { Text(stringResource(R.string.progression)) }
            }
            // An item with no targets and no positive rest gives an empty string, and the line is
            // then left out rather than shown blank.
            val prescription = prescription(item)
            if (prescription.isNotEmpty()) {
                Text(
                    prescription,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The sheet covers the screen's rest bar, so the running countdown is repeated here.
            state.restTimer?.let { t ->
                Spacer(Modifier.height(Spacing.sm))
                // The adjustments pass −15 and +30 seconds to adjustRest, matching the bar's
                // labels. Skip stops the rest outright.
                RestTimerBar(
                    t.remainingSeconds,
                    { viewModel.adjustRest(-15) },
                    { viewModel.adjustRest(30) },
                    viewModel::stopRest,
                )
            }
            Spacer(Modifier.height(Spacing.md))
            // Copied to a local val so the null check below can smart-cast; a delegated property
            // cannot be smart-cast.
            val last = lastSets
            when {
                // Both editors wait for the history. SetRows builds its rows only once per item,
                // so creating it before the last sets arrive would miss the prefill.
                last == null -> Row(
                    Modifier.fillMaxWidth().padding(Spacing.xl),
                    horizontalArrangement = Arrangement.Center,
                ) { CircularProgressIndicator() }
                // Set rows are used only for items with more than zero target sets that are not
                // guided-timer items. A null or zero target, and every timeable item, falls to
                // free-text actuals.
                loggedWithSets(item) -> SetRows(item, state.logged[item.id], last, viewModel, onDismiss)
                else -> ActualFields(item, state.logged[item.id], viewModel, onDismiss)
            }
        }
    }
}

/** Set rows for items with target sets that are not run with the interval timer. */
private fun loggedWithSets(item: ItemDto): Boolean =
    (item.targetSets ?: 0) > 0 && !supportsGuidedTimer(item.profile)

/** "3 × 8 · 90s": the item's targets, on its card and in the logger. */
internal fun prescription(item: ItemDto): String = listOfNotNull(
    when {
        // Sets and reps together: targetSets 3 and targetReps "8" give "3 × 8", and with a 90 s
        // rest the whole string reads "3 × 8 · 90s". A rest of zero or less is dropped.
        item.targetSets != null && item.targetReps.isNotBlank() -> "${item.targetSets} × ${item.targetReps}"
        // Sets without reps keep a trailing ×, as in "4 ×".
        item.targetSets != null -> "${item.targetSets} ×"
        // Reps alone are shown as written. With neither part and no positive rest, listOfNotNull
        // leaves nothing and the result is an empty string.
        item.targetReps.isNotBlank() -> item.targetReps
        else -> null
    },
    item.targetRestSeconds?.takeIf { it > 0 }?.let { "${it}s" },
).joinToString(" · ")

/**
 * The rows the logger opens with: the sets already logged for this item, otherwise one row per
 * target set with the last session's weight (and its reps when the target reps are not a number).
 */
private fun initialSets(item: ItemDto, logged: LoggedItem?, last: List<LoggedSet>): List<LoggedSet> {
    // A non-empty logged list is used as is, so reopening the sheet shows what was saved. An empty
    // list falls through to a fresh prefill.
    logged?.sets?.takeIf { it.isNotEmpty() }?.let { return it }
    // Numeric target reps, after trimming, override history. A range such as "8-12" fails
    // toIntOrNull, so the last session's reps are used instead.
    val targetReps = item.targetReps.trim().takeIf { it.toIntOrNull() != null }
    // There is always at least one row, because null or zero target sets still gives a single row.
    // Row i copies the i-th last set, or the final one when history is shorter: with 4 target sets
    // and two last sets, rows 3 and 4 both copy the second. With no history, weight starts blank
    // and reps start blank unless the targets are numeric.
    return List((item.targetSets ?: 1).coerceAtLeast(1)) { i ->
        val prev = last.getOrNull(i) ?: last.lastOrNull()
        LoggedSet(weight = prev?.weight.orEmpty(), reps = targetReps ?: prev?.reps.orEmpty())
    }
}

/**
 * Edits a working list of sets for one item and saves it through logExercise. Each edit replaces
 * the row with a changed copy, and the snapshot list picks that up and recomposes.
 */
@Composable
private fun SetRows(
    item: ItemDto,
    logged: LoggedItem?,
    last: List<LoggedSet>,
    viewModel: TodayViewModel,
    onDismiss: () -> Unit,
) {
    // The list is remembered under item.id alone, so a new logged value or new history arriving
    // while the sheet is open does not reset edits in progress.
    val rows = remember(item.id) { mutableStateListOf(*initialSets(item, logged, last).toTypedArray()) }
    // Each previous set renders as "60 kg × 8", with a blank weight or blank reps left out of it,
    // and the sets are joined with " · ". With no history the whole line and its spacer are
    // hidden.
    if (last.isNotEmpty()) {
        Text(
            stringResource(
                R.string.today_log_last_time,
                last.joinToString(" · ") { s ->
                    listOfNotNull(s.weight.takeIf { it.isNotBlank() }?.let { "$it kg" }, s.reps.takeIf { it.isNotBlank() })
                        .joinToString(" × ")
                },
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(Spacing.sm))
    }
    // The edit lambdas copy rows[index] as it is when the edit happens, not the captured set, so
    // changing one field keeps the others typed since the last recomposition.
    rows.forEachIndexed { index, set ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${index + 1}",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.width(20.dp),
            )
            // Values stay raw strings. The keyboard type only picks the soft keyboard, so any text
            // typed or pasted is kept as entered and passed on at save.
            SetField(set.weight, { rows[index] = rows[index].copy(weight = it) }, stringResource(R.string.today_log_weight), KeyboardType.Decimal, Modifier.weight(1f))
            Spacer(Modifier.width(Spacing.xs))
            SetField(set.reps, { rows[index] = rows[index].copy(reps = it) }, stringResource(R.string.today_log_reps), KeyboardType.Number, Modifier.weight(1f))
            Spacer(Modifier.width(Spacing.xs))
            SetField(set.rpe, { rows[index] = rows[index].copy(rpe = it) }, stringResource(R.string.today_log_rpe), KeyboardType.Decimal, Modifier.weight(1f))
            // The rest starts only when a set is ticked, and only if the item has a target rest.
            // Unticking leaves a running rest alone, and ticking the same set again calls
            // startRest again.
            Checkbox(
                checked = set.done,
                onCheckedChange = { checked ->
                    rows[index] = rows[index].copy(done = checked)
                    // A finished set starts the item's rest, as logging a done exercise does.
                    if (checked) item.targetRestSeconds?.let { viewModel.startRest(it) }
                },
            )
            // The button is disabled at one row, so the list never becomes empty. Removing a row
            // renumbers the ones after it.
            IconButton(onClick = { rows.removeAt(index) }, enabled = rows.size > 1) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.today_log_remove_set))
            }
        }
    }
    // Only weight and reps are carried into the new row; RPE is not copied from the previous one.
    TextButton(
        onClick = {
            // A new set repeats the previous one's weight and reps, not yet done.
            val prev = rows.lastOrNull()
            rows.add(LoggedSet(weight = prev?.weight.orEmpty(), reps = prev?.reps.orEmpty()))
        },
    ) {
        Icon(Icons.Filled.Add, contentDescription = null)
        Spacer(Modifier.width(Spacing.xs))
        Text(stringResource(R.string.today_log_add_set))
    }
    Spacer(Modifier.height(Spacing.md))
    // Saving sends every row, done or not, together with the item's order and target rest, then
    // closes the sheet. Dismissing the sheet any other way sends nothing, so the edits are lost.
    Button(
        onClick = {
            viewModel.logExercise(item.id, item.exerciseName, item.itemOrder, rows.toList(), item.targetRestSeconds)
            onDismiss()
        },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = Radius.buttonShape,
    ) { Text(stringResource(R.string.save_gen)) }
}

/**
 * One single-line field for a set value. The caller supplies the weight modifier, so the three
 * fields share the row equally.
 */
@Composable
private fun SetField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType,
    modifier: Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        shape = Radius.fieldShape,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/** Free-text actuals for items logged without sets. */
@Composable
private fun ActualFields(
    item: ItemDto,
    logged: LoggedItem?,
    viewModel: TodayViewModel,
    onDismiss: () -> Unit,
) {
    // All four drafts start empty each time the item is opened, even if actuals were logged
    // before. Only the done flag is seeded from logged.
    var duration by remember(item.id) { mutableStateOf("") }
    var load by remember(item.id) { mutableStateOf("") }
    var rpe by remember(item.id) { mutableStateOf("") }
    var notes by remember(item.id) { mutableStateOf("") }
    // When the item has no logged entry this defaults to done, so a plain save marks the item
    // complete.
    var markDone by remember(item.id) { mutableStateOf(logged?.done ?: true) }

    // Duration, load and notes use the default text keyboard; only RPE asks for a decimal one.
    OutlinedTextField(
        value = duration,
        onValueChange = { duration = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.today_log_duration)) },
        singleLine = true,
        shape = Radius.fieldShape,
    )
    Spacer(Modifier.height(Spacing.sm))
    Row {
        OutlinedTextField(
            value = load,
            onValueChange = { load = it },
            modifier = Modifier.weight(1f),
            label = { Text(stringResource(R.string.today_log_load)) },
            singleLine = true,
            shape = Radius.fieldShape,
        )
        Spacer(Modifier.width(Spacing.sm))
        OutlinedTextField(
            value = rpe,
            onValueChange = { rpe = it },
            modifier = Modifier.weight(1f),
            label = { Text(stringResource(R.string.today_log_rpe)) },
            singleLine = true,
            shape = Radius.fieldShape,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
    }
    Spacer(Modifier.height(Spacing.sm))
    OutlinedTextField(
        value = notes,
        onValueChange = { notes = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.today_log_notes)) },
        minLines = 2,
        shape = Radius.fieldShape,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = markDone, onCheckedChange = { markDone = it })
        Text(stringResource(R.string.today_log_mark_done), style = MaterialTheme.typography.bodyLarge)
    }
    Spacer(Modifier.height(Spacing.md))
    // logActual receives the four strings exactly as typed, blanks included, plus the done flag;
    // the sheet then closes.
    Button(
        onClick = {
            viewModel.logActual(item.id, item.exerciseName, item.itemOrder, duration, load, rpe, notes, markDone)
            onDismiss()
        },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = Radius.buttonShape,
    ) { Text(stringResource(R.string.save_gen)) }
}
