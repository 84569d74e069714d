/*
 * Renders the detail view of a training plan from the state exposed by PlanDetailViewModel, and
 * sends every user action to that model or to a navigation callback. PlanDetailScreen chooses one
 * of three bodies from the loading flag and the plan: a spinner, the empty state, or PlanContent.
 * It also owns the flag that shows PlansSheet for switching plans. PlanContent stacks the header,
 * CoachCard, an optional review banner, WhyCard and one WeekRow per week, then the PDF,
 * pause/resume and delete controls. It owns the delete confirmation dialog. Card, Pill, LabelValue
 * and Centered are small layout helpers, and hasWhy decides whether the rationale card appears.
 */
package ch.mibefen.app.ui.plan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ch.mibefen.app.R
import ch.mibefen.app.data.PlanCoachDto
import ch.mibefen.app.data.PlanDto
import ch.mibefen.app.data.PlanSummaryDto
import ch.mibefen.app.data.PlanWeekDto
import ch.mibefen.app.data.PlanWhyDto
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing
import coil.compose.AsyncImage

/**
 * The training plan: overview, weekly breakdown, coach, "Why this plan", and
 * pause / resume / delete controls.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlanDetailScreen(
    onBack: () -> Unit,
    onDeleted: () -> Unit,
    onOpenReview: () -> Unit = {},
    onCreateNewPlan: () -> Unit = {},
    model: PlanDetailViewModel = viewModel(),
) {
    // Collected with lifecycle awareness, so the flow is only observed while the screen is at
    // least started; each new state recomposes the branches below.
    val state by model.state.collectAsStateWithLifecycle()
    // Held here rather than in the model, so whether the sheet is open is local UI state and
    // resets whenever this screen leaves composition.
    var showPlans by remember { mutableStateOf(false) }
    // The bar has no title. The plans action asks the model to load plans and raises the sheet in
    // the same click. The other action goes straight to plan creation.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { BackButton(onBack) },
                actions = {
                    TextButton(onClick = { model.loadPlans(); showPlans = true }) {
                        Text(stringResource(R.string.plans))
                    }
                    TextButton(onClick = onCreateNewPlan) {
                        Text(stringResource(R.string.create_a_new_plan))
                    }
                },
            )
        },
    ) { padding ->
        val plan = state.plan
        // Order matters: loading is checked first, so a plan still held in state is hidden behind
        // the spinner while loading is true. Only after that do a null plan or a plan with hasPlan
        // false fall through to the empty state.
        when {
            state.loading -> Centered(Modifier.padding(padding)) {
                CircularProgressIndicator()
            }

            // A missing plan and a plan object whose hasPlan is false both land here, so
            // PlanContent never receives a plan that reports it has none.
            plan == null || !plan.hasPlan -> Centered(Modifier.padding(padding)) {
                // NoPlanContent receives the model and the whole state object rather than
                // individual callbacks.
                NoPlanContent(model, state)
            }

            else -> PlanContent(Modifier.padding(padding), plan, state.busy, model, onDeleted, onOpenReview)
        }
    }
    // The sheet is composed outside the Scaffold body, so it can open over any of the three
    // bodies, including the spinner and the empty state.
    if (showPlans) {
        // currentPlanId is null when no plan is loaded, and then no row is highlighted. Every exit
        // clears showPlans: picking calls switchTo first, and creating clears the flag before
        // navigating.
        PlansSheet(
            plans = state.plans,
            currentPlanId = state.plan?.planId,
            onPick = {
                model.switchTo(it)
                showPlans = false
            },
            onCreateNew = {
                showPlans = false
                onCreateNewPlan()
            },
            onDismiss = { showPlans = false },
        )
    }
}

/** Bottom sheet listing every training plan with a switch affordance. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlansSheet(
    plans: List<PlanSummaryDto>,
    currentPlanId: String?,
    onPick: (String) -> Unit,
    onCreateNew: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping halfway. A
    // swipe down or a scrim tap goes through onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = Radius.sheet, topEnd = Radius.sheet),
    ) {
        // The column scrolls on its own, so a long plan list stays reachable inside the sheet. The
        // bottom padding keeps the create button away from the sheet edge.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.xl)
                .padding(bottom = Spacing.xxl),
        ) {
            Text(
                stringResource(R.string.your_plans),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // With an empty list, only the heading and the create button are shown.
            plans.forEach { p ->
                Spacer(Modifier.height(Spacing.sm))
                // Highlighting is a plain id match. For example, with currentPlanId "b" only the
                // row whose planId is "b" gets the primary container color; with a null current
                // id, no row does.
                val picked = p.planId == currentPlanId
                // The whole row is the tap target. Tapping the plan that is already current still
                // calls onPick, and so calls switchTo again.
                Surface(
                    onClick = { onPick(p.planId) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = Radius.chipShape,
                    color = if (picked) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Column(Modifier.padding(Spacing.md)) {
                        // A summary with no title shows "-" and is cut to one line with an
                        // ellipsis. The goal name below it is not truncated.
                        Text(
                            p.planTitle ?: "-",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            p.goalName,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            Spacer(Modifier.height(Spacing.lg))
            Button(
                onClick = onCreateNew,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = Radius.buttonShape,
            ) { Text(stringResource(R.string.create_a_new_plan)) }
        }
    }
}

/**
 * Scrollable body for a loaded plan. It compares the status string with "paused" to choose the
 * pill, the toggle label and the toggle action, and it owns the delete confirmation flag.
 */
@Composable
private fun PlanContent(
    modifier: Modifier,
    plan: PlanDto,
    busy: Boolean,
    model: PlanDetailViewModel,
    onDeleted: () -> Unit,
    onOpenReview: () -> Unit,
) {
    // Local to PlanContent, so the dialog state resets if this body is replaced by the spinner or
    // the empty state.
    var confirmDelete by remember { mutableStateOf(false) }
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.xl, vertical = Spacing.lg),
    ) {
        // Header.
        Text(plan.planTitle, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(Spacing.xs))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The progress text needs both numbers to be positive. For example, totalWeeks 12 with
            // currentWeekNumber 0 hides "week x of y", while the structure line below still shows.
            if (plan.totalWeeks > 0 && plan.currentWeekNumber > 0) {
                Text(
                    stringResource(R.string.week_x_of_y, plan.currentWeekNumber, plan.totalWeeks),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The status test is an exact string match. Any other value counts as not paused, both
            // here and in the toggle button below.
            if (plan.status == "paused") {
                Spacer(Modifier.width(Spacing.sm))
                Pill(stringResource(R.string.plan_paused))
            }
        }
        // Phase count, total weeks and total sessions go into one formatted string, shown only
        // when totalWeeks is positive.
        if (plan.totalWeeks > 0) {
            Spacer(Modifier.height(Spacing.xs))
            Text(
                stringResource(R.string.plan_structure, plan.phaseCount, plan.totalWeeks, plan.totalSessions),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(Spacing.lg))
        CoachCard(plan.coach)

        // The banner appears only when reviewDue is true. Tapping it calls onOpenReview without
        // involving the model.
        if (plan.reviewDue) {
            Spacer(Modifier.height(Spacing.md))
            Surface(
                onClick = onOpenReview,
                modifier = Modifier.fillMaxWidth(),
                shape = Radius.cardShape,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) { Text(stringResource(R.string.plan_review_due), Modifier.padding(Spacing.lg), fontWeight = FontWeight.SemiBold) }
        }

        // Skipped when hasWhy finds nothing to show, so an empty rationale doesn't leave a card
        // with just a heading.
        if (hasWhy(plan.why)) {
            Spacer(Modifier.height(Spacing.md))
            WhyCard(plan.why)
        }

        // Weeks render in list order, one WeekRow each. Each row decides its own highlight from
        // isCurrent.
        if (plan.weeks.isNotEmpty()) {
            Spacer(Modifier.height(Spacing.xl))
            Text(
                stringResource(R.string.week_by_week).uppercase(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            plan.weeks.forEach { w ->
                Spacer(Modifier.height(Spacing.sm))
                WeekRow(w)
            }
        }

        // Actions.
        Spacer(Modifier.height(Spacing.xl))
        // WeeklyPdfButton is given only the plan id.
        WeeklyPdfButton(
            planId = plan.planId,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(Spacing.sm))
        // A single button toggles. With status "paused" it calls resume() and is labelled resume;
        // otherwise it calls pause(). It stays disabled while busy is true, so no second toggle is
        // sent until the model clears busy.
        OutlinedButton(
            onClick = { if (plan.status == "paused") model.resume() else model.pause() },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = !busy,
            shape = Radius.buttonShape,
        ) { Text(stringResource(if (plan.status == "paused") R.string.plan_resume else R.string.plan_pause)) }
        Spacer(Modifier.height(Spacing.sm))
        // Deleting takes two taps; this one only raises the confirmation dialog.
        TextButton(
            onClick = { confirmDelete = true },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.delete_plan), color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(Spacing.xxl))
    }

    // Confirm clears the flag before calling delete, so the dialog closes at once. onDeleted is
    // handed to the model, which decides when to call it. Cancel or a tap outside only clears the
    // flag.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.delete_this_plan)) },
            text = { Text(stringResource(R.string.delete_plan_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    model.delete(onDeleted)
                }) { Text(stringResource(R.string.delete_plan)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/** Avatar, name, domain, philosophy, principles and "what I need from you". */
@Composable
private fun CoachCard(coach: PlanCoachDto) {
    Card {
        Column(Modifier.padding(Spacing.xl)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Read into a local val so that the null check covers the exact value passed to
                // AsyncImage.
                val url = coach.avatarUrl
                if (url != null) {
                    // The avatar is cropped into a 48dp circle, and its content description is the
                    // coach name.
                    AsyncImage(
                        model = url,
                        contentDescription = coach.name,
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // With no avatar URL, an empty circle of the same 48dp size keeps the name
                    // column in the same place.
                    Surface(
                        modifier = Modifier.size(48.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {}
                }
                Spacer(Modifier.width(Spacing.md))
                Column {
                    Text(coach.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    // A blank domain label is skipped rather than drawn as an empty line.
                    if (coach.domainLabel.isNotBlank()) {
                        Text(
                            coach.domainLabel,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            coach.philosophy?.let {
                Spacer(Modifier.height(Spacing.md))
                Text(it, style = MaterialTheme.typography.bodyLarge)
            }
            if (coach.principles.isNotEmpty()) {
                Spacer(Modifier.height(Spacing.md))
                Text(
                    stringResource(R.string.coach_principles).uppercase(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The bullet and each principle are separate Texts in a Row, so wrapped lines of a
                // principle stay aligned after the bullet instead of returning under it.
                coach.principles.forEach {
                    Spacer(Modifier.height(Spacing.xs))
                    Row(verticalAlignment = Alignment.Top) {
                        Text("• ", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                        Text(it, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            coach.whatINeedFromYou?.let {
                Spacer(Modifier.height(Spacing.md))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = Radius.chipShape,
                    color = MaterialTheme.colorScheme.surfaceContainer,
                ) {
                    WhatINeedFromYouContent(it)
                }
            }
        }
    }
}

/** "Why this plan" rationale. */
@Composable
private fun WhyCard(why: PlanWhyDto) {
    Card {
        Column(Modifier.padding(Spacing.xl)) {
            Text(
                stringResource(R.string.why_this_plan).uppercase(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            // Headline and summary appear whenever they are non-null. The labelled fields below go
            // through LabelValue, which also drops blank values.
            why.headline?.let {
                Spacer(Modifier.height(Spacing.sm))
                Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            why.summary?.let {
                Spacer(Modifier.height(Spacing.sm))
                Text(it, style = MaterialTheme.typography.bodyLarge)
            }
            Spacer(Modifier.height(Spacing.sm))
            LabelValue(stringResource(R.string.method), why.primaryMethod)
            // Secondary methods are joined with ", ". For example, ["HIIT", "Yoga"] gives "HIIT,
            // Yoga", while an empty list gives an empty string that LabelValue hides.
            LabelValue(stringResource(R.string.onboarding_methods), why.secondaryMethods.joinToString(", "))
            LabelValue(stringResource(R.string.weekly_focus), why.weeklyFocus)
            LabelValue(stringResource(R.string.progression), why.progressionStyle)
            LabelValue(stringResource(R.string.equipment), why.equipmentSummary)
            // The quote is wrapped in typographic quotation marks and set in italics.
            why.motivationQuote?.let {
                Spacer(Modifier.height(Spacing.md))
                Text(
                    "“$it”",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                    fontStyle = FontStyle.Italic,
                )
            }
        }
    }
}

@Composable
private fun LabelValue(label: String, value: String?) {
    // Returns before emitting anything, spacer included, for a null, empty or whitespace-only
    // value, so a missing field leaves no gap. The isNullOrBlank contract also lets value be
    // passed to Text as non-null below.
    if (value.isNullOrBlank()) return
    Spacer(Modifier.height(Spacing.sm))
    Text(label.uppercase(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    Text(value, style = MaterialTheme.typography.bodyMedium)
}

/** A weekly-breakdown row; the current week is highlighted. */
@Composable
private fun WeekRow(week: PlanWeekDto) {
    // The current week gets the primary container background. All rows share the same outline.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.chipShape,
        color = if (week.isCurrent) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(Spacing.md)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the label all leftover width, which pushes the deload pill to
                // the row's end.
                Text(week.label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                if (week.isDeload) Pill(stringResource(R.string.deload))
            }
            Spacer(Modifier.height(2.dp))
            // The count comes straight from sessionCount, not from the size of the sessions list.
            Text(
                stringResource(R.string.n_sessions, week.sessionCount),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            if (week.sessions.isNotEmpty()) {
                Spacer(Modifier.height(Spacing.xs))
                // Session names are joined with a middle dot. For example, ["Squat", "Run"]
                // becomes "Squat · Run".
                Text(
                    week.sessions.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Small filled label, used on this screen for the paused and deload markers; it is internal so
 * other files in the module can use it too. maxLines 1 and softWrap false keep it on one line.
 */
@Composable
internal fun Pill(text: String) {
    Surface(shape = Radius.chipShape, color = MaterialTheme.colorScheme.primary) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = Spacing.sm, vertical = 2.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onPrimary,
            maxLines = 1,
            softWrap = false,
        )
    }
}

/**
 * Shared full-width outlined surface that wraps CoachCard and WhyCard.
 */
@Composable
private fun Card(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.cardShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) { content() }
}

/**
 * True if any of the seven text fields has non-blank text, or if the secondary methods list has at
 * least one entry. For example, a headline of "  " with every other field null or empty gives
 * false.
 */
private fun hasWhy(why: PlanWhyDto): Boolean =
    listOf(why.headline, why.summary, why.primaryMethod, why.weeklyFocus, why.progressionStyle, why.equipmentSummary, why.motivationQuote)
        .any { !it.isNullOrBlank() } || why.secondaryMethods.isNotEmpty()

/**
 * Centers its content both ways within the full available size, adding xxl padding inside the
 * given modifier.
 */
@Composable
private fun Centered(modifier: Modifier, content: @Composable () -> Unit) {
    Column(
        modifier.fillMaxSize().padding(Spacing.xxl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}
