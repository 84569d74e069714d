/*
 * Renders the onboarding flow from the view model's OnboardingUiState, picking one of three step
 * composables by state.step inside a shared scaffold, spinner and error view. Every user action
 * goes straight to the view model (selectGoal, selectCoach, selectExperience, buildPreview,
 * confirm, back, retry), and the screen redraws from the state flow it collects; no step keeps
 * state of its own. The system back gesture and the top-bar arrow share one handler, so both walk
 * back a step before leaving. Goal, coach and sample-session panels use a local bordered Card
 * whose border marks the selection.
 */
package ch.mibefen.app.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ch.mibefen.app.R
import ch.mibefen.app.data.OnboardingPreviewDto
import ch.mibefen.app.ui.today.CenteredSpinner
import ch.mibefen.app.ui.today.ErrorState
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing

/** The experience levels offered on the coach step; "beginner" is the request's default. */
private val EXPERIENCE_LEVELS = listOf(
    "beginner" to R.string.onboarding_experience_beginner,
    "intermediate" to R.string.onboarding_experience_intermediate,
    "advanced" to R.string.onboarding_experience_advanced,
)

/**
 * Onboarding: pick a goal, then a coach and the experience level, then confirm the plan preview.
 * Back steps through the flow and leaves it from the first step; [onDone] runs once the plan is
 * active.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OnboardingScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    viewModel: OnboardingViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // viewModel.back() reports whether it handled the press; only when it returns false does the
    // screen's own onBack run, which per the KDoc happens from the first step.
    val back = { if (!viewModel.back()) onBack() }
    // Registering the same lambda with BackHandler makes the system back gesture behave like the
    // top-bar arrow instead of leaving the whole screen at once.
    BackHandler(onBack = back)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.onboarding_title)) },
                navigationIcon = {
                    IconButton(onClick = back) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
                    }
                },
            )
        },
    ) { inner ->
        val loading = when (state.step) {
            // Only the current step's loading flag decides the spinner: coachesLoading being true
            // while the step is still Goal shows the goal list, not a spinner.
            OnboardingStep.Goal -> state.goalsLoading
            OnboardingStep.Coach -> state.coachesLoading
            OnboardingStep.Preview -> state.previewLoading
        }
        when {
            // Loading is checked before error, so while the current step loads, a set error flag
            // stays hidden behind the spinner.
            loading -> Box(Modifier.padding(inner)) { CenteredSpinner() }
            // The error view replaces the whole step and hands retry to viewModel.retry, whichever
            // step is showing.
            state.error -> Box(Modifier.padding(inner)) { ErrorState(onRetry = viewModel::retry) }
            else -> Column(
                Modifier
                    .padding(inner)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Spacing.xl, vertical = Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                when (state.step) {
                    OnboardingStep.Goal -> GoalStep(state, viewModel)
                    OnboardingStep.Coach -> CoachStep(state, viewModel)
                    // With no preview yet the Preview branch draws nothing, leaving an empty
                    // column until state.preview arrives; onDone is handed to confirm as a
                    // callback rather than called here, so leaving the flow waits on the view
                    // model.
                    OnboardingStep.Preview -> state.preview?.let { preview ->
                        PreviewStep(preview, state.confirming) { viewModel.confirm { onDone() } }
                    }
                }
            }
        }
    }
}

@Composable
private fun GoalStep(state: OnboardingUiState, viewModel: OnboardingViewModel) {
    Heading(stringResource(R.string.onboarding_goal_title))
    // Goals are drawn in list order; a card counts as selected by matching id, so an equal goal
    // from a reloaded list still shows as chosen.
    state.goals.forEach { goal ->
        Card(selected = state.selectedGoal?.id == goal.id, onClick = { viewModel.selectGoal(goal) }) {
            Text(goal.name, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
private fun CoachStep(state: OnboardingUiState, viewModel: OnboardingViewModel) {
    Heading(stringResource(R.string.onboarding_coach_title))
    // A coach is selected by slug; the blank default slug matches no coach with a non-blank slug,
    // so none is highlighted at first.
    state.coaches.forEach { coach ->
        Card(selected = coach.slug == state.selectedCoachSlug, onClick = { viewModel.selectCoach(coach.slug) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(coach.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                if (coach.recommended) {
                    Text(
                        stringResource(R.string.onboarding_recommended),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            if (coach.tagline.isNotBlank()) {
                Text(
                    coach.tagline,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    Spacer(Modifier.height(Spacing.sm))
    Text(stringResource(R.string.onboarding_experience), style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // Each pair holds the value sent to selectExperience and the label resource; a chip is on
        // when state.experience equals that value, so with the default "beginner" the first chip
        // starts selected.
        EXPERIENCE_LEVELS.forEach { (level, label) ->
            FilterChip(
                selected = state.experience == level,
                onClick = { viewModel.selectExperience(level) },
                label = { Text(stringResource(label)) },
                shape = Radius.chipShape,
            )
        }
    }

    Spacer(Modifier.height(Spacing.sm))
    // Continue only needs a coach: it is enabled once selectedCoachSlug is not blank, whatever the
    // experience chip, and calls buildPreview, whose reply the Preview step shows once
    // state.preview is set.
    Button(
        onClick = viewModel::buildPreview,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = state.selectedCoachSlug.isNotBlank(),
        shape = Radius.buttonShape,
    ) { Text(stringResource(R.string.onboarding_continue)) }
}

@Composable
private fun PreviewStep(preview: OnboardingPreviewDto, confirming: Boolean, onConfirm: () -> Unit) {
    // ok = false: the backend refused the preview or the confirmation.
    if (!preview.ok) {
        // A refused reply first shows the generic refusal, then the backend's own error text when
        // it sent one.
        Text(
            stringResource(R.string.onboarding_refused),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (preview.error.isNotBlank()) {
            Text(preview.error, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        // A refusal without a plan title stops here, with no plan details and no confirm button; a
        // refusal that still carries a title falls through and shows the plan with the confirm
        // button disabled.
        if (preview.planTitle.isBlank()) return
    }

    Heading(preview.planTitle)
    if (preview.coachName.isNotBlank()) {
        Text(preview.coachName, style = MaterialTheme.typography.titleMedium)
    }
    preview.coachPhilosophy?.takeIf { it.isNotBlank() }?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
    // The counts are passed to plan_structure in the order blocks, weeks, sessions.
    Text(
        stringResource(R.string.plan_structure, preview.blockCount, preview.weekCount, preview.sessionCount),
        style = MaterialTheme.typography.bodyMedium,
    )
    if (preview.methods.isNotEmpty()) {
        Text(stringResource(R.string.onboarding_methods), style = MaterialTheme.typography.titleMedium)
        // Methods run together on one line, e.g. ["A", "B"] becomes "A · B".
        Text(preview.methods.joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
    }
    if (preview.sampleSessions.isNotEmpty()) {
        Text(stringResource(R.string.onboarding_sample_sessions), style = MaterialTheme.typography.titleMedium)
        // Sample session cards get no onClick, so they ignore taps; a blank week label is left out
        // while the title and each exercise line always show.
        preview.sampleSessions.forEach { session ->
            Card {
                if (session.weekLabel.isNotBlank()) {
                    Text(session.weekLabel, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                }
                Text(session.title, style = MaterialTheme.typography.titleSmall)
                session.exercises.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }

    Spacer(Modifier.height(Spacing.sm))
    // Enabled only for an accepted preview with no confirm in flight, which blocks a second tap
    // while confirming is true; meanwhile the label turns into a small spinner in the button's
    // content colour.
    Button(
        onClick = onConfirm,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = preview.ok && !confirming,
        shape = Radius.buttonShape,
    ) {
        if (confirming) {
            CircularProgressIndicator(Modifier.size(20.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            Text(stringResource(R.string.onboarding_confirm))
        }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.headlineSmall)
}

/** A bordered card; a selected one carries the primary colour's border. */
@Composable
private fun Card(selected: Boolean = false, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // Selected cards get a 2 dp primary border and others 1 dp in outlineVariant, so selection
    // shows in both width and colour.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.cardShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        // clickable goes before padding, so the whole padded area reacts to taps; with onClick
        // null the card takes no taps.
        Column(
            (if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) { content() }
    }
}
