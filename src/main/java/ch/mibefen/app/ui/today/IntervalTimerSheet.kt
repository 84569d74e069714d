/*
 * Shows a bottom-sheet interval timer for one workout item, and decides through
 * supportsGuidedTimer which profiles offer it: only exact members of its fixed set, so null is
 * false. Rounds, work and rest are seeded from the item and kept in state keyed by the item id.
 * The run state (phase, round, remaining, running, started) drives a once-per-second coroutine
 * loop through GET_READY, then WORK and REST for each round, ending in DONE. The ring and labels
 * render from that same state. The helpers below give the ring's phase length and parse work time
 * from the prescription text.
 */
package ch.mibefen.app.ui.today

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.mibefen.app.R
import ch.mibefen.app.data.Analytics
import ch.mibefen.app.data.ItemDto
import ch.mibefen.app.ui.theme.GmcTheme
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing
import kotlinx.coroutines.delay

/** Profiles with a timeable work + rest structure. */
fun supportsGuidedTimer(profile: String?): Boolean = profile in setOf(
    "conditioning_round",
    "conditioning_main",
    "conditioning_main_minimal",
    "running_main_minimal",
    "rowing_main",
    "running_main",
    "rowing_main_minimal",
)

/**
 * The in-app EMOM / AMRAP / intervals timer. Round count, work and rest start from
 * the prescription; the ring counts each phase, beeps at 3-2-1 and on transitions.
 * On DONE the user can log the result via [onLogResult]; nothing is saved automatically.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IntervalTimerSheet(
    item: ItemDto,
    onLogResult: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val haptics = LocalHapticFeedback.current
    // Best-effort: null when the tone generator can't be created — the haptics still work.
    val tone = remember { runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 90) }.getOrNull() }
    // Releases the tone generator when the sheet leaves composition; runCatching keeps a failing
    // release from throwing during disposal.
    DisposableEffect(Unit) {
        onDispose { runCatching { tone?.release() } }
    }

    // Keyed by item.id, so these three settings are re-seeded from a new item. Rounds default to 4
    // and are clamped to 1..30, the same range the stepper allows.
    val rounds = remember(item.id) { mutableIntStateOf((item.targetSets ?: 4).coerceIn(1, 30)) }
    // Work seconds come from parsing targetReps text such as "45s"; if nothing parses, they fall
    // back to 40.
    val workSeconds = remember(item.id) {
        mutableIntStateOf(secondsFromPrescription(item.targetReps) ?: 40)
    }
    // Rest defaults to 20 s and is clamped to 0..600. A value of 0 makes WORK go straight to the
    // next round.
    var restSeconds by remember(item.id) {
        mutableIntStateOf((item.targetRestSeconds ?: 20).coerceIn(0, 600))
    }

    // Run state is remembered without a key, so an item change does not re-seed it; only the Reset
    // buttons return it to GET_READY, round 1 and 3 seconds.
    var running by remember { mutableStateOf(false) }
    var phase by remember { mutableStateOf(Phase.GET_READY) }
    var round by remember { mutableIntStateOf(1) }
    // The initial 3 is the get-ready countdown that phaseTotal's GET_READY value of 3 is measured
    // against.
    var remaining by remember { mutableIntStateOf(3) }
    // Set by Start and cleared by Reset, so a pause during the get-ready countdown resumes it.
    var started by remember { mutableStateOf(false) }

    // A high tone plays for 500 ms on phase changes, and a short beep plays for 150 ms on the
    // final seconds. Failures are swallowed, and a null generator plays nothing.
    fun beep(high: Boolean) {
        runCatching { tone?.startTone(if (high) ToneGenerator.TONE_CDMA_HIGH_L else ToneGenerator.TONE_PROP_BEEP, if (high) 500 else 150) }
    }

    // One advance step per second while running.
    LaunchedEffect(running) {
        // The effect restarts whenever running flips, and pausing cancels any pending delay. A
        // resume therefore waits a full second before the next tick.
        while (running) {
            delay(1000)
            // On the tick that would leave 1, the phase ends instead of showing 0. With work at 40
            // the screen shows 40 down to 1, so the phase lasts 40 ticks.
            if (remaining <= 1) {
                // Haptics fire on every transition, including the one into DONE.
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                when (phase) {
                    // The get-ready countdown runs 3, 2, 1, and the next tick starts WORK with the
                    // full work length.
                    Phase.GET_READY -> { phase = Phase.WORK; remaining = workSeconds.intValue; beep(true) }
                    // With rest > 0 every round, the last included, gets a rest phase. With 2
                    // rounds the order is WORK, REST, WORK, REST, DONE.
                    Phase.WORK -> if (restSeconds > 0) { phase = Phase.REST; remaining = restSeconds; beep(true) }
                    else advanceRoundOrDone(round, rounds.intValue).also { (p, r, rem) -> phase = p; round = r; remaining = if (p == Phase.WORK) workSeconds.intValue else rem; beep(true) }
                    // advanceRoundOrDone returns a remaining value of 0 for WORK, which is
                    // replaced by the work length here. For DONE it returns 1, which makes DONE's
                    // ring progress 1/1, a full ring.
                    Phase.REST -> advanceRoundOrDone(round, rounds.intValue).also { (p, r, rem) -> phase = p; round = r; remaining = if (p == Phase.WORK) workSeconds.intValue else rem; beep(true) }
                    Phase.DONE -> running = false
                }
                // Stops the loop as soon as DONE is reached, so no ticks or beeps follow.
                if (phase == Phase.DONE) running = false
            } else {
                remaining -= 1
                // The low beep sounds as the count drops to 3, 2 and 1. In get-ready the starting
                // 3 is already shown, so only 2 and 1 beep.
                if (remaining <= 3 && phase != Phase.DONE) beep(false)
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = Radius.sheet, topEnd = Radius.sheet),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.xl)
                .padding(bottom = Spacing.xxl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(item.exerciseName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // The header shows the current round against the total, with the current round capped
            // at the total.
            Text(
                stringResource(R.string.guided_round_of, round.coerceAtMost(rounds.intValue), rounds.intValue),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(Spacing.lg))

            // coerceAtLeast(1) avoids dividing by zero for a zero-length phase. With work 40 and
            // 10 seconds remaining, the progress is 0.25.
            val total = phaseTotal(phase, workSeconds.intValue, restSeconds).coerceAtLeast(1)
            TimerRing(
                phase = phase,
                progress = remaining / total.toFloat(),
                seconds = remaining,
                modifier = Modifier
                    .fillMaxWidth(0.72f)
                    .aspectRatio(1f),
            )
            Spacer(Modifier.height(Spacing.lg))

            // Adjustments are only offered before the timer starts.
            if (phase == Phase.GET_READY && !running) {
                // Rounds step by 1 and stay within 1..30.
                IntervalStepper(stringResource(R.string.guided_rounds), rounds.intValue.toString(),
                    onDecrement = { if (rounds.intValue > 1) rounds.intValue -= 1 },
                    onIncrement = { if (rounds.intValue < 30) rounds.intValue += 1 })
                Spacer(Modifier.height(Spacing.sm))
                // Work steps by 5. Decrement needs a value above 5 and increment needs one below
                // 600, so from 40 the range is 5..600.
                IntervalStepper(stringResource(R.string.guided_work), "${workSeconds.intValue}s",
                    onDecrement = { if (workSeconds.intValue > 5) workSeconds.intValue -= 5 },
                    onIncrement = { if (workSeconds.intValue < 600) workSeconds.intValue += 5 })
                Spacer(Modifier.height(Spacing.sm))
                // Rest decrements while at least 5, so from 20 it can reach 0, which skips the
                // REST phase entirely.
                IntervalStepper(stringResource(R.string.guided_rest), "${restSeconds}s",
                    onDecrement = { if (restSeconds >= 5) restSeconds -= 5 },
                    onIncrement = { if (restSeconds < 600) restSeconds += 5 })
                Spacer(Modifier.height(Spacing.lg))
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // In DONE the start button is replaced by logging the result, and nothing is
                // logged unless the user taps it.
                if (phase == Phase.DONE) {
                    Button(
                        onClick = onLogResult,
                        modifier = Modifier
                            .weight(1f)
                            .height(52.dp),
                        shape = Radius.buttonShape,
                    ) {
                        Text(stringResource(R.string.guided_log_result), style = MaterialTheme.typography.labelLarge)
                    }
                    // Reset clears only the run state; rounds, work and rest keep their adjusted
                    // values.
                    OutlinedButton(
                        onClick = { running = false; started = false; phase = Phase.GET_READY; round = 1; remaining = 3 },
                        modifier = Modifier
                            .weight(1f)
                            .height(52.dp),
                        shape = Radius.buttonShape,
                    ) {
                        Text(stringResource(R.string.action_reset), style = MaterialTheme.typography.labelLarge)
                    }
                } else {
                    // A single button starts, pauses and resumes the timer by toggling running,
                    // which restarts the tick effect.
                    Button(
                        onClick = {
                            if (!started) {
                                started = true
                                remaining = 3 // the 3-2-1 countdown before the first phase
                                // Fires only on the first Start after a reset, never on resumes.
                                Analytics.capture("guided_timer_started", mapOf("exercise" to item.exerciseName))
                            }
                            running = !running
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(52.dp),
                        shape = Radius.buttonShape,
                    ) {
                        // A pause during the get-ready countdown leaves phase at GET_READY, so the
                        // label reads Start. Tapping it resumes from the paused count because
                        // started is still set.
                        Text(
                            when {
                                running -> stringResource(R.string.guided_pause)
                                phase == Phase.GET_READY -> stringResource(R.string.guided_start)
                                else -> stringResource(R.string.guided_resume)
                            },
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    OutlinedButton(
                        onClick = { running = false; started = false; phase = Phase.GET_READY; round = 1; remaining = 3 },
                        modifier = Modifier
                            .weight(1f)
                            .height(52.dp),
                        shape = Radius.buttonShape,
                    ) {
                        Text(stringResource(R.string.action_reset), style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
}

/** Returns (nextPhase, nextRound, nextRemaining) for a finished round. */
private fun advanceRoundOrDone(round: Int, rounds: Int): Triple<Phase, Int, Int> =
    if (round >= rounds) Triple(Phase.DONE, round, 1) else Triple(Phase.WORK, round + 1, 0)

/**
 * Gives the full length of each phase, used as the ring's denominator. GET_READY's 3 matches the
 * countdown start, and DONE's 1 matches the remaining value set on finishing.
 */
private fun phaseTotal(phase: Phase, work: Int, rest: Int): Int = when (phase) {
    Phase.GET_READY -> 3
    Phase.WORK -> work
    Phase.REST -> rest
    Phase.DONE -> 1
}

@Composable
private fun TimerRing(
    phase: Phase,
    progress: Float,
    seconds: Int,
    modifier: Modifier,
) {
    // Each phase has its own color, which is used for both the progress arc and the phase label.
    val ringColor = when (phase) {
        Phase.WORK -> MaterialTheme.colorScheme.primary
        Phase.REST -> GmcTheme.colors.warning
        Phase.DONE -> GmcTheme.colors.success
        Phase.GET_READY -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    val trackColor = MaterialTheme.colorScheme.surfaceVariant
    // The target is clamped to 0..1 and animated over 400 ms, so the once-per-second jumps glide
    // smoothly.
    val animatedProgress = animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(400),
        label = "ring",
    )
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
            // Stroke width and inset are in pixels. Insetting by half the stroke keeps the line
            // inside the canvas: a 300 px canvas draws a 282 px arc box at (9, 9).
            val stroke = 18f
            val inset = stroke / 2f
            val arcSize = Size(size.width - stroke, size.height - stroke)
            // Both arcs share the inset box. The progress arc starts at -90°, the top, and uses a
            // negative sweep, so 0.25 runs counterclockwise from 12 to 9 o'clock.
            drawArc(
                color = trackColor,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // Progress sweeps the *remaining* fraction: the ring empties as the phase ends.
            drawArc(
                color = ringColor,
                startAngle = -90f,
                sweepAngle = 360f * animatedProgress.value * -1f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = when (phase) {
                    Phase.GET_READY -> stringResource(R.string.guided_get_ready)
                    Phase.WORK -> stringResource(R.string.phase_work)
                    Phase.REST -> stringResource(R.string.phase_rest)
                    Phase.DONE -> stringResource(R.string.phase_done)
                },
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = ringColor,
            )
            // The seconds are hidden in DONE, where remaining is held at 1 only for the ring.
            if (phase != Phase.DONE) {
                Text(
                    text = "$seconds",
                    style = MaterialTheme.typography.displayMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * The label takes the leftover width and pushes the minus pill, value and plus pill to the right
 * edge.
 */
@Composable
private fun IntervalStepper(
    label: String,
    value: String,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        StepPill("−", onDecrement)
        Spacer(Modifier.size(Spacing.md))
        // A minimum width of 56 dp keeps the pills from shifting as the value changes between, for
        // example, "5s" and "600s".
        Text(
            value,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(min = 56.dp),
        )
        Spacer(Modifier.size(Spacing.md))
        StepPill("+", onIncrement)
    }
}

/**
 * A fixed 44 dp square keeps each pill a consistent tap target, with clicks handled by the
 * Surface.
 */
@Composable
private fun StepPill(text: String, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = Radius.chipShape, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Box(
            modifier = Modifier.size(44.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The work phase length from the prescription text: "40 sec" / "45s" → 40/45,
 * "1:30" → 90, "2 min" → 120. Null when the text has no parsable
 * time — the caller falls back to a default and lets the user stepper adjust.
 */
private fun secondsFromPrescription(text: String): Int? {
    // Lowercasing lets "MIN" or "S" match. An empty or whitespace-only text returns null before
    // any pattern runs.
    val raw = text.trim().lowercase()
    if (raw.isEmpty()) return null
    // The mm:ss pattern is checked first, so "1:30 min" gives 90 rather than 60. Only the first
    // match of the first pattern that matches is used.
    Regex("""(\d+):(\d{2})""").find(raw)?.let {
        return it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt()
    }
    // "min" is tried before the plain "s" pattern, so "2 min" gives 120. "45 sec" falls through to
    // the next pattern and gives 45.
    Regex("""(\d+)\s*min""").find(raw)?.let {
        return it.groupValues[1].toInt() * 60
    }
    Regex("""(\d+)\s*s""").find(raw)?.let {
        return it.groupValues[1].toInt()
    }
    return null
}
