/*
 * Renders the end-of-block review screen from ReviewViewModel state. ReviewScreen calls start
 * once, collects the state flow and picks one of five views by testing, in order, first load,
 * missing review, no plan, not due, and otherwise the full content. ReviewContent stacks read-only
 * cards built from ReviewDto (completion, coach's read, strength signals) above two interactive
 * cards that read their inputs from ReviewUiState and send every event to view-model methods. The
 * feedback form is fully controlled: each edit goes through an onXChange handler and comes back as
 * state, and save submits it. The continuation card moves from prepareNextBlock to a preview that
 * ends in confirmNextBlock or discardNextBlock.
 */
package ch.mibefen.app.ui.review

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ch.mibefen.app.R
import ch.mibefen.app.data.ContinuationDto
import ch.mibefen.app.data.ContinuationItemDto
import ch.mibefen.app.data.ReviewDto
import ch.mibefen.app.data.ReviewStrengthSignalDto
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing
import kotlin.math.roundToInt

/** Backend codes for the workload answer, paired with their label. */
private val WORKLOAD_OPTIONS = listOf(
    "yes" to R.string.review_workload_yes,
    "mostly" to R.string.review_workload_mostly,
    "no" to R.string.review_workload_no,
    "unsure" to R.string.review_workload_unsure,
)

/**
 * The block review + continuation surface: the review (signals + coach's read), optional
 * feedback, and the continuation-block proposal — preview, then explicit confirm or discard.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewScreen(
    planId: String? = null,
    onBack: () -> Unit,
    onNextBlockStarted: () -> Unit = onBack,
    viewModel: ReviewViewModel = viewModel(),
) {
    // Keyed on Unit, so start runs once when the screen enters composition, not again when planId
    // changes. A retry calls load, which reloads the plan pinned by start.
    LaunchedEffect(Unit) { viewModel.start(planId) }
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // updates that arrive while the screen is in the background are picked up as the latest value
    // on return rather than recomposed while hidden.
    val state by viewModel.state.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.review_title), fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.review_back),
                        )
                    }
                },
            )
        },
    ) { padding ->
        val review = state.review
        // The branch order matters: the spinner shows only while loading with no review yet, so a
        // reload over an existing review keeps the content on screen instead of blanking it; for
        // example loading = true with a review present falls through to the later branches.
        when {
            // First load — no review yet.
            state.loading && review == null -> Centered(Modifier.padding(padding)) {
                CircularProgressIndicator()
                Spacer(Modifier.height(Spacing.md))
                Text(stringResource(R.string.review_loading))
            }

            // Loading failed — offer a retry.
            review == null -> Centered(Modifier.padding(padding)) {
                InfoState(
                    title = stringResource(R.string.review_error_title),
                    body = stringResource(R.string.review_error_body),
                    onAction = { viewModel.load() },
                )
            }

            // No active block → not applicable.
            !review.hasPlan -> Centered(Modifier.padding(padding)) {
                InfoState(
                    title = stringResource(R.string.review_no_plan_title),
                    body = stringResource(R.string.review_no_plan_body),
                    onAction = null,
                )
            }

            // Active block but the review window isn't open yet — calmly not due, not an error.
            !review.reviewDue && !review.alreadyReviewed -> Centered(Modifier.padding(padding)) {
                InfoState(
                    title = stringResource(R.string.review_not_due_title),
                    body = stringResource(R.string.review_not_due_body),
                    onAction = null,
                )
            }

            else -> ReviewContent(Modifier.padding(padding), state, review, viewModel, onNextBlockStarted)
        }
    }
}

@Composable
private fun ReviewContent(
    modifier: Modifier,
    state: ReviewUiState,
    review: ReviewDto,
    model: ReviewViewModel,
    onNextBlockStarted: () -> Unit,
) {
    // The Scaffold padding arrives in modifier and applies outside the scroll, while the trailing
    // padding sits inside it and so scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.xl, vertical = Spacing.lg),
    ) {
        // Header
        Text(review.planTitle, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // A blank statusLabel drops both the pill and its spacer, so no empty gap is left under
        // the title.
        if (review.statusLabel.isNotBlank()) {
            Spacer(Modifier.height(Spacing.sm))
            Pill(review.statusLabel)
        }

        Spacer(Modifier.height(Spacing.lg))
        CompletionCard(review)

        Spacer(Modifier.height(Spacing.md))
        CoachReadCard(review)

        // The whole card and its spacer are skipped for an empty signal list, so no heading
        // appears without rows.
        if (review.strengthSignals.isNotEmpty()) {
            Spacer(Modifier.height(Spacing.md))
            StrengthCard(review.strengthSignals)
        }

        Spacer(Modifier.height(Spacing.xl))
        FeedbackCard(state, model)

        // With continuationEnabled false neither the proposal card nor any of its actions is
        // reachable from this screen.
        if (review.continuationEnabled) {
            Spacer(Modifier.height(Spacing.xl))
            ContinuationCard(state, model, onNextBlockStarted)
        }

        Spacer(Modifier.height(Spacing.xxl))
    }
}

// --- Completion + effort signals ------------------------------------------

@Composable
private fun CompletionCard(review: ReviewDto) {
    Card {
        Column(Modifier.padding(Spacing.xl)) {
            Text(
                stringResource(R.string.review_completion_title).uppercase(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.height(Spacing.sm))
            // completionRate is treated as a percentage: it is rounded, then clamped so the label
            // and bar stay in range; 87.6 gives 88, 104.2 gives 100 and -3 gives 0.
            val rate = review.completionRate.roundToInt().coerceIn(0, 100)
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    "$rate%",
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(Spacing.md))
                Text(
                    stringResource(
                        R.string.review_sessions_ratio,
                        review.completedSessions,
                        review.plannedSessions,
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = Spacing.sm),
                )
            }
            Spacer(Modifier.height(Spacing.sm))
            // The clamped percentage is scaled to the 0..1 range the indicator expects, so 88
            // becomes 0.88.
            LinearProgressIndicator(
                progress = { rate / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(Radius.chipShape),
            )

            Spacer(Modifier.height(Spacing.md))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // Every StatChip takes weight(1f), so the row splits its width evenly among the
                // chips present; with averageRpe and averageSessionMinutes both null the
                // consistency chip fills the full width.
                StatChip(stringResource(R.string.review_consistency), consistencyLabel(review.consistency))
                review.averageRpe?.let { rpe ->
                    StatChip(stringResource(R.string.review_avg_rpe), rpe.formatOneDecimal())
                }
                review.averageSessionMinutes?.let { min ->
                    StatChip(
                        stringResource(R.string.review_avg_duration),
                        stringResource(R.string.review_minutes, min),
                    )
                }
            }
        }
    }
}

@Composable
private fun RowScope.StatChip(label: String, value: String) {
    Surface(
        modifier = Modifier.weight(1f),
        shape = Radius.chipShape,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(Modifier.padding(Spacing.md)) {
            Text(
                label.uppercase(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                value,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

// --- The coach's read on the block ----------------------------------------

@Composable
private fun CoachReadCard(review: ReviewDto) {
    AccentCard {
        Column(Modifier.padding(Spacing.xl)) {
            Text(
                stringResource(R.string.review_coach_read).uppercase(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.height(Spacing.sm))
            Text(
                review.coachRead.ifBlank {
                    stringResource(
                        R.string.review_coach_read_generic,
                        review.completedSessions,
                        review.plannedSessions,
                        review.completionRate.roundToInt(),
                    )
                },
                style = MaterialTheme.typography.bodyLarge,
            )
            // The next-direction heading and its text appear together or not at all, keyed on the
            // text being non-blank.
            if (review.nextRecommendation.isNotBlank()) {
                Spacer(Modifier.height(Spacing.md))
                Text(
                    stringResource(R.string.review_next_direction).uppercase(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(Spacing.xs))
                Text(
                    review.nextRecommendation,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
private fun StrengthCard(signals: List<ReviewStrengthSignalDto>) {
    Card {
        Column(Modifier.padding(Spacing.xl)) {
            Text(
                stringResource(R.string.review_strength_signals).uppercase(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            // A spacer comes before every signal, including the first, which is what separates the
            // first row from the heading.
            signals.forEach { signal ->
                Spacer(Modifier.height(Spacing.sm))
                Text(signal.exercise, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(signal.detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

// --- Optional milestone feedback -------------------------------------------

@Composable
private fun FeedbackCard(state: ReviewUiState, model: ReviewViewModel) {
    Card {
        Column(Modifier.padding(Spacing.xl)) {
            Text(stringResource(R.string.review_form_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(Spacing.xs))
            Text(
                stringResource(R.string.review_form_subtitle),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(Modifier.height(Spacing.lg))
            FieldLabel(stringResource(R.string.review_q_enjoyment))
            // The field shows only what the state holds: each keystroke goes to the view model,
            // and the text changes on screen only once the state is updated with it.
            FeedbackField(
                value = state.enjoyment,
                onValueChange = model::onEnjoymentChange,
                placeholder = stringResource(R.string.review_q_enjoyment_hint),
            )

            Spacer(Modifier.height(Spacing.lg))
            FieldLabel(stringResource(R.string.review_q_workload))
            // The chips receive the stored workload code and report taps as codes, matching what
            // the view model stores.
            WorkloadChips(selected = state.workload, onSelect = model::onWorkloadChange)

            Spacer(Modifier.height(Spacing.lg))
            FieldLabel(stringResource(R.string.review_q_pain))
            FeedbackField(
                value = state.pain,
                onValueChange = model::onPainChange,
                placeholder = stringResource(R.string.review_q_pain_hint),
            )

            Spacer(Modifier.height(Spacing.lg))
            FieldLabel(stringResource(R.string.review_q_goal))
            FeedbackField(
                value = state.goalDirection,
                onValueChange = model::onGoalDirectionChange,
                placeholder = stringResource(R.string.review_q_goal_hint),
            )

            Spacer(Modifier.height(Spacing.lg))
            // The button is disabled while saving is true, so taps during a save are not delivered
            // to save again.
            Button(
                onClick = { model.save() },
                enabled = !state.saving,
                shape = Radius.buttonShape,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) {
                if (state.saving) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                    Spacer(Modifier.width(Spacing.sm))
                    Text(stringResource(R.string.review_saving))
                } else {
                    // Once saved is true the label switches to the update wording, and saving
                    // again resubmits the current answers.
                    Text(
                        if (state.saved) stringResource(R.string.review_save_update)
                        else stringResource(R.string.review_save),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // The confirmation row depends only on saved, so it stays visible while further edits
            // are made after a save.
            if (state.saved) {
                Spacer(Modifier.height(Spacing.sm))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(Spacing.xs))
                    Text(
                        stringResource(R.string.review_saved),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WorkloadChips(selected: String?, onSelect: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // Each chip sends its backend code, not its label. Selection is an exact string match, so
        // a workload value outside these four codes (including none yet) leaves every chip
        // unselected.
        WORKLOAD_OPTIONS.forEach { (value, labelRes) ->
            FilterChip(
                selected = selected == value,
                onClick = { onSelect(value) },
                label = { Text(stringResource(labelRes)) },
            )
        }
    }
}

// --- Continuation block ----------------------------------------------------

@Composable
private fun ContinuationCard(state: ReviewUiState, model: ReviewViewModel, onStarted: () -> Unit) {
    AccentCard {
        Column(Modifier.padding(Spacing.xl)) {
            val continuation = state.continuation
            // A null continuation means no proposal exists yet, so only the prepare step is
            // offered; a non-null one replaces it with the preview and its two decisions.
            if (continuation == null) {
                // Pre-proposal: enter the preview step.
                Text(stringResource(R.string.review_next_block_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(Spacing.xs))
                Text(
                    stringResource(R.string.review_next_block_body),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(Spacing.md))
                // Disabled while preparingNext is true, so a proposal request in flight can't be
                // started twice from this button.
                Button(
                    onClick = { model.prepareNextBlock() },
                    enabled = !state.preparingNext,
                    shape = Radius.buttonShape,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                ) {
                    Text(
                        if (state.preparingNext) stringResource(R.string.review_proposing)
                        else stringResource(R.string.review_prepare_next_block),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            } else {
                // A preview is ready: show it, then require an explicit confirm.
                ContinuationPreview(continuation)
                Spacer(Modifier.height(Spacing.lg))
                // onStarted is passed to the view model, which decides when to leave the screen after
                // confirming.
                Button(
                    onClick = { model.confirmNextBlock(onStarted) },
                    enabled = !state.confirming,
                    shape = Radius.buttonShape,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                ) {
                    Text(
                        if (state.confirming) stringResource(R.string.review_continuation_activating)
                        else stringResource(R.string.review_continuation_confirm),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(Spacing.sm))
                // Discard shares the confirming flag with confirm, so neither decision can be
                // tapped while activation is running.
                OutlinedButton(
                    onClick = { model.discardNextBlock() },
                    enabled = !state.confirming,
                    shape = Radius.buttonShape,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                ) {
                    Text(stringResource(R.string.review_continuation_discard), fontWeight = FontWeight.SemiBold)
                }
            }

            // The error line sits outside both branches, so the same message appears under the
            // prepare step and under the preview, whichever action failed.
            if (state.actionFailed) {
                Spacer(Modifier.height(Spacing.sm))
                Text(
                    stringResource(R.string.review_continuation_error),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
private fun ContinuationPreview(dto: ContinuationDto) {
    // The headline is always shown; items and the rotated-out list below each add rows only when
    // present.
    Text(dto.headline, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    // Each item gets a spacer above it, separating the first row from the headline as well.
    dto.items.forEach { item ->
        Spacer(Modifier.height(Spacing.sm))
        ContinuationRow(item)
    }
    // Rotated-out names are joined on one line, so ["Squat", "Row"] renders as "Squat · Row"; an
    // empty list hides the label too.
    if (dto.rotatedOutExercises.isNotEmpty()) {
        Spacer(Modifier.height(Spacing.md))
        Text(
            stringResource(R.string.review_rotated_out).uppercase(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            dto.rotatedOutExercises.joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun ContinuationRow(item: ContinuationItemDto) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.chipShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(Spacing.md)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    item.exerciseName,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // changeLabel yields null for an unrecognised change type, and the pill is then
                // left out rather than showing the raw code.
                changeLabel(item.changeType)?.let { Pill(it) }
            }
            // load is optional: null and blank both hide the line and its spacer.
            if (!item.load.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(item.load, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }
            // why is non-nullable here, so only blankness is tested before showing it.
            if (item.why.isNotBlank()) {
                Spacer(Modifier.height(Spacing.xs))
                Text(item.why, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// --- Shared bits -----------------------------------------------------------

@Composable
private fun consistencyLabel(s: String): String = stringResource(
    when (s) {
        "high" -> R.string.review_consistency_high
        "moderate" -> R.string.review_consistency_moderate
        "low" -> R.string.review_consistency_low
        else -> R.string.review_consistency_none
    },
)

/**
 * Maps the three known change codes to labels; any other code, including an empty one, returns
 * null so callers can omit the badge.
 */
@Composable
private fun changeLabel(s: String): String? = when (s) {
    "new" -> stringResource(R.string.review_change_new)
    "carried" -> stringResource(R.string.review_change_carried)
    "new_weight" -> stringResource(R.string.review_change_new_weight)
    else -> null
}

/** One-decimal format in the default locale. */
private fun Double.formatOneDecimal(): String {
    // With no locale argument, String.format uses the default locale and rounds half up, so 7.25
    // shows as "7.3" in an English locale and "7,3" in a German one.
    return String.format("%.1f", this)
}

/**
 * Emits two siblings and no container of its own, so it relies on being called inside a Column to
 * stack the label above its field.
 */
@Composable
private fun FieldLabel(s: String) {
    Text(s, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(Spacing.sm))
}

@Composable
private fun FeedbackField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // The field starts two lines tall and grows up to five; longer text scrolls inside the field
    // instead of growing the card further.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        minLines = 2,
        maxLines = 5,
        shape = Radius.fieldShape,
        placeholder = { Text(placeholder, style = MaterialTheme.typography.bodyMedium) },
    )
}

@Composable
private fun Pill(text: String) {
    // maxLines = 1 together with softWrap = false keeps the pill one line high; a label wider than
    // the space is cut off rather than wrapped.
    Surface(shape = Radius.chipShape, color = MaterialTheme.colorScheme.primary) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = Spacing.sm, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            softWrap = false,
        )
    }
}

/** Neutral surface card. */
@Composable
private fun Card(content: @Composable () -> Unit) {
    // Material3 Card is not imported, so every Card call in this file resolves to this private
    // wrapper with its outline border and full width.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.cardShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) { content() }
}

/** Accent-tinted card, used for the coach's read and the continuation proposal. */
@Composable
private fun AccentCard(content: @Composable () -> Unit) {
    // Both fill and border are the theme's accent colors at 35 percent opacity, so the card stays
    // tinted yet readable in light and dark schemes.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.cardShape,
        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)),
    ) { content() }
}

@Composable
private fun Centered(modifier: Modifier, content: @Composable () -> Unit) {
    // The caller's modifier, which carries the Scaffold padding, is applied before fillMaxSize and
    // the extra inner padding, so content is centred within the space left by the top bar.
    Column(
        modifier = modifier.fillMaxSize().padding(Spacing.xxl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

@Composable
private fun InfoState(
    title: String,
    body: String?,
    onAction: (() -> Unit)?,
) {
    // The action button always reads as retry, so onAction is meant only for retryable states;
    // only the load-failure branch passes one, and a null action hides the button.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        if (body != null) {
            Spacer(Modifier.height(Spacing.sm))
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        if (onAction != null) {
            Spacer(Modifier.height(Spacing.md))
            Button(onClick = onAction, shape = Radius.buttonShape) { Text(stringResource(R.string.review_retry)) }
        }
    }
}
