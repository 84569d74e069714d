/*
 * Shows the user's logged sessions in a modal bottom sheet. SessionHistorySheet collects the view
 * model's state and hands the reply's sessions, truncation flag and window length to the generic
 * HistoryListSheet, which picks spinner, error, empty text or list and draws each entry through a
 * row slot. Here that slot is SessionRow, which builds a title, a detail line and a StatusChip
 * from one SessionHistoryItemDto, using formatDay to turn the backend's date keys into the
 * device's date style.
 */
package ch.mibefen.app.ui.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ch.mibefen.app.R
import ch.mibefen.app.data.SessionHistoryItemDto
import ch.mibefen.app.ui.theme.GmcTheme
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Bottom sheet listing every logged session in the order the backend sends them. */
@Composable
fun SessionHistorySheet(
    onDismiss: () -> Unit,
    model: SessionHistoryViewModel = viewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    // history stays null until a reply exists, so rows is null too; that null is what lets
    // HistoryListSheet show the spinner or the error instead of an empty list.
    val history = state.history
    // windowDays falls back to 0 without a reply, which keeps the window note hidden.
    HistoryListSheet(
        title = stringResource(R.string.history_title),
        rows = history?.sessions,
        loading = state.loading,
        failed = state.error,
        errorText = stringResource(R.string.history_error),
        emptyText = stringResource(R.string.history_empty),
        onRetry = model::load,
        truncated = history?.truncated == true,
        windowDays = history?.windowDays ?: 0,
        onDismiss = onDismiss,
    ) { SessionRow(it) }
}

/**
 * A history list in a bottom sheet (the sessions here, the nutrition days): spinner and error
 * replace the list only while nothing has loaded; an empty list says so.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun <T> HistoryListSheet(
    title: String,
    rows: List<T>?,
    loading: Boolean,
    failed: Boolean,
    errorText: String,
    emptyText: String,
    onRetry: () -> Unit,
    truncated: Boolean,
    windowDays: Int,
    onDismiss: () -> Unit,
    row: @Composable (T) -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully at once rather than stopping halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = Radius.sheet, topEnd = Radius.sheet),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.xl)
                .padding(bottom = Spacing.xxl),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(Spacing.md))
            // Branch order matters: spinner and error only win while rows is null, so a reload or
            // failed refresh over a loaded list keeps the list visible.
            when {
                loading && rows == null -> Row(
                    Modifier.fillMaxWidth().padding(Spacing.xl),
                    horizontalArrangement = Arrangement.Center,
                ) { CircularProgressIndicator() }
                failed && rows == null -> {
                    Text(
                        errorText,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    TextButton(onClick = onRetry) { Text(stringResource(R.string.history_retry)) }
                }
                // A null list with neither loading nor failed set lands here as well and shows the
                // empty text.
                rows.isNullOrEmpty() -> Text(
                    emptyText,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> {
                    // weight(fill = false) leaves room below a long list for the window note.
                    LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
                        // Every row, the last included, gets a divider below it.
                        items(rows) { item ->
                            row(item)
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        }
                    }
                    // The backend cuts the list to its window; say so instead of implying
                    // this is everything.
                    if (truncated && windowDays > 0) {
                        Spacer(Modifier.height(Spacing.sm))
                        Text(
                            stringResource(R.string.history_window, windowDays),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SessionRow(session: SessionHistoryItemDto) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            // A blank title falls back to the formatted date, so the row always has a heading.
            Text(
                session.title.ifBlank { formatDay(session.dateKey) },
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Date, exercise count and, when known, the duration on one quiet line.
            val details = buildList {
                // The date joins the detail line only when the title is not blank, so it never
                // appears twice: a titled row with 6 exercises and no duration reads as the date,
                // then the exercise count, joined by " · ".
                if (session.title.isNotBlank()) add(formatDay(session.dateKey))
                add(stringResource(R.string.history_exercises, session.exerciseCount))
                // A null duration drops the minutes entry instead of showing zero.
                session.durationMinutes?.let { add(stringResource(R.string.history_minutes, it)) }
            }
            Text(
                details.joinToString(" · "),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.width(Spacing.sm))
        // The text column's weight 1f takes the remaining width, so long titles ellipsize before
        // reaching the chip.
        StatusChip(session.status)
    }
}

/** Colors follow the Progress heatmap: completed and in-progress in primary, skipped in amber. */
@Composable
private fun StatusChip(status: String) {
    // Unknown statuses pass through with the first letter uppercased, e.g. "paused" becomes
    // "Paused", in the muted onSurfaceVariant colour.
    val (label, color) = when (status) {
        "completed" -> stringResource(R.string.history_status_completed) to MaterialTheme.colorScheme.primary
        "in_progress" -> stringResource(R.string.history_status_in_progress) to MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
        "skipped" -> stringResource(R.string.history_status_skipped) to GmcTheme.colors.warning
        else -> status.replaceFirstChar { it.uppercase() } to MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The chip fills with its text colour at 14% alpha, so the background always tints toward the
    // label's colour; in-progress is already primary at 70% before that.
    Surface(shape = Radius.chipShape, color = color.copy(alpha = 0.14f)) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = Spacing.sm, vertical = 2.dp),
            color = color,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** ISO yyyy-MM-dd in the device's medium date style; anything else is shown as sent. */
internal fun formatDay(dateKey: String): String = runCatching {
    // LocalDate.parse accepts only ISO local dates and runCatching turns its failure into the
    // fallback; the localized formatter uses the device's default locale.
    LocalDate.parse(dateKey).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
}.getOrDefault(dateKey)
