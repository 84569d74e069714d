/*
 * Renders the progress screen's analytics in Compose: a 13-week training heatmap with a weekly
 * streak and session count, an interactive line chart of weight values, and a weekly volume bar
 * chart. Session history is parsed into per-day maps of the strongest status and the highest
 * exercise count, which drive both the cell colors and the streak. Both charts follow one pattern:
 * theme colors are read during composition, and a selected index lives in remembered int state
 * keyed to the input list. Tap and drag detectors write that index, the Canvas reads it to
 * highlight a point or bar, and a chip above shows its label.
 */
package ch.mibefen.app.ui.progress

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.mibefen.app.R
import ch.mibefen.app.data.SessionHistoryDto
import ch.mibefen.app.data.VolumePointDto
import ch.mibefen.app.ui.theme.GmcTheme
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

// 13 weeks of history, laid out as 7 rows (Mon..Sun) x N week-columns.
private const val HEATMAP_WEEKS = 13

// Higher number = more "real" activity; a day with several statuses shows its strongest one.
private fun rankStatus(current: String, incoming: String): String {
    // Unknown statuses rank 0, and a tie keeps current. For example, a day logged as skipped and
    // then completed becomes completed, while completed followed by in_progress stays completed.
    val rank = mapOf("completed" to 3, "in_progress" to 2, "skipped" to 1)
    val currentRank = rank.getOrDefault(current, 0)
    val incomingRank = rank.getOrDefault(incoming, 0)
    return if (currentRank >= incomingRank) current else incoming
}

// Heat level for a completed cell — busier days are more colorful (7+ exercises = 1.0, 4+ = 0.8,
// anything else = 0.55), applied uniformly across every completed day.
private fun intensity(exerciseCount: Int): Float = when {
    exerciseCount >= 7 -> 1.0f
    exerciseCount >= 4 -> 0.8f
    else -> 0.55f
}

/**
 * Emits its texts, rows and grid straight into the caller's layout without a wrapping container,
 * so the caller's parent decides how they stack.
 */
@Composable
fun TrainingHeatmap(history: SessionHistoryDto, date: LocalDate = LocalDate.now()) {
    // Sessions whose dateKey is not an ISO date are dropped by the runCatching parse, and several
    // sessions on one day are folded through rankStatus.
    val statusByDay = remember(history) {
        buildMap {
            for (session in history.sessions) {
                val day = runCatching { LocalDate.parse(session.dateKey) }.getOrNull() ?: continue
                val existing = this[day]
                val merged = if (existing == null) session.status else rankStatus(existing, session.status)
                this[day] = merged
            }
        }
    }
    // Keeps the largest exerciseCount per day across all of that day's sessions, whatever their
    // status, so a completed cell's intensity can come from another session on the same day.
    val exerciseCountByDay = remember(history) {
        buildMap {
            for (session in history.sessions) {
                val day = runCatching { LocalDate.parse(session.dateKey) }.getOrNull() ?: continue
                val existing = this[day] ?: 0
                this[day] = maxOf(existing, session.exerciseCount)
            }
        }
    }
    // Left-most (oldest) column starts at the Monday of the current week, 12 weeks before.
    val startDate = remember(date) { date.with(DayOfWeek.MONDAY).minusWeeks(12) }
    // These are distinct days, so two completed sessions on one day count once in both the streak
    // and the window total.
    val completedDays = remember(statusByDay) {
        statusByDay.filterValues { it == "completed" }.keys
    }
    val streak = remember(completedDays, date) { weeklyStreak(completedDays, date) }
    // Inclusive at both ends, from the grid's first Monday through date, so completed days later
    // in the current week are not counted.
    val sessionsInWindow = remember(completedDays, startDate) {
        completedDays.count { !it.isBefore(startDate) && !it.isAfter(date) }
    }

    Text(
        text = stringResource(R.string.consistency_title),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(Spacing.sm))
    Row(verticalAlignment = Alignment.Bottom) {
        Text(
            text = streak.toString(),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(Spacing.xs))
        Text(
            text = stringResource(R.string.week_streak),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        Spacer(Modifier.width(Spacing.md))
        Text(
            text = stringResource(R.string.sessions_in_window, sessionsInWindow),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 4.dp),
        )
    }
    Spacer(Modifier.height(Spacing.md))

    // Theme-derived colors read at composition scope so the Canvas draw lambda stays pure (no
    // composable calls inside onDraw).
    val emptyColor = MaterialTheme.colorScheme.surfaceVariant
    val primary = MaterialTheme.colorScheme.primary
    val amber = GmcTheme.colors.warning

    val cellSize = 14.dp
    val gap = 4.dp
    Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
        // Columns run oldest to newest and rows run Monday to Sunday; with 13 columns starting 12
        // weeks back, the last column is the week containing date.
        for (week in 0 until HEATMAP_WEEKS) {
            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                for (dow in 0 until 7) {
                    // Example: week 2, dow 3 is the Thursday of the third column, 2 * 7 + 3 = 17
                    // days after startDate.
                    val day = startDate.plusWeeks(week.toLong()).plusDays(dow.toLong())
                    // Don't telegraph future days as "would-be rest days" — just leave them blank.
                    val color = if (day.isAfter(date)) {
                        Color.Transparent
                    } else {
                        when (statusByDay[day]) {
                            // Intensity scales with how many exercises were in the day, so heavier
                            // training sessions read as a stronger color, not just a different hue.
                            "completed" -> primary.copy(alpha = intensity(exerciseCountByDay[day] ?: 1))
                            "in_progress" -> primary.copy(alpha = 0.3f)
                            "skipped" -> amber.copy(alpha = 0.35f)
                            else -> emptyColor
                        }
                    }
                    Box(
                        modifier = Modifier
                            .size(cellSize)
                            .clip(RoundedCornerShape(3.dp))
                            .then(if (color == Color.Transparent) Modifier else Modifier.background(color)),
                    )
                }
            }
        }
    }
    // Quiet legend so the color intensity scale reads as deliberate, not accidental — same
    // completed base hue, just fading in strength.
    Spacer(Modifier.height(Spacing.sm))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = stringResource(R.string.heatmap_less),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(Spacing.xs))
        // These alphas are fixed here rather than taken from intensity, so changing the heat
        // levels above does not change the legend swatches.
        for (alpha in listOf(0.35f, 0.55f, 0.8f, 1.0f)) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(primary.copy(alpha = alpha)),
            )
            Spacer(Modifier.width(3.dp))
        }
        Text(
            text = stringResource(R.string.heatmap_more),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// Consecutive weeks of activity, counting back from the current week. If this week isn't over yet,
// a missing current week doesn't break the streak — counting just starts from last week instead.
private fun weeklyStreak(completed: Set<LocalDate>, today: LocalDate): Int {
    // Every completed day collapses to the Monday of its week, so one completed day is enough for
    // that week to count.
    val weeksWithActivity = completed.map { it.with(DayOfWeek.MONDAY) }.toHashSet()
    var cursor = today.with(DayOfWeek.MONDAY)
    // Example: today is a Wednesday with nothing completed yet this week, but there is activity in
    // each of the two weeks before. The cursor steps back one week and the loop counts 2. If last
    // week is also empty, the result is 0.
    if (cursor !in weeksWithActivity) cursor = cursor.minusWeeks(1)
    var count = 0
    while (cursor in weeksWithActivity) {
        count += 1
        cursor = cursor.minusWeeks(1)
    }
    return count
}

/**
 * Plots values left to right at even spacing, and labelFor turns an index into the chip text.
 */
@Composable
fun InteractiveWeightChart(
    values: List<Double>,
    labelFor: (Int) -> String,
    modifier: Modifier,
) {
    // Fewer than two values render nothing at all, so drawChart always gets at least one line
    // segment.
    if (values.size < 2) return
    // Theme-derived colors read at composition scope so the Canvas draw block stays pure — pulled
    // out of the lambda so onDraw itself never has to reach for a composable value.
    val lineColor = MaterialTheme.colorScheme.primary
    val fillColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)
    val axisColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f)
    val pointColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
    val bgColor = MaterialTheme.colorScheme.background
    // min and max fix the vertical scale for the whole list; drawChart maps min to the bottom of
    // its padded band and max to the top.
    val min = values.min()
    val max = values.max()
    // -1 = nothing selected; the last point is highlighted until a tap or drag picks one.
    // The selection resets whenever the values change.
    val selectedState = remember(values) { mutableIntStateOf(-1) }
    var selected by selectedState

    Column(modifier = modifier) {
        Box(modifier = Modifier.fillMaxWidth().height(20.dp), contentAlignment = Alignment.TopStart) {
            // The chip appears only after a tap or drag; the default highlight of the last point
            // in drawChart shows no chip.
            if (selected in values.indices) {
                Surface(
                    shape = Radius.chipShape,
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Text(
                        text = labelFor(selected),
                        modifier = Modifier.padding(horizontal = Spacing.sm, vertical = 1.dp),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
        }
        Spacer(Modifier.height(Spacing.xs))
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .pointerInput(values) {
                    // onPress fires on the initial touch, so the selection moves before the
                    // gesture is known to be a tap. size here is the pointer-input node's size in
                    // pixels, the same as the Canvas it modifies.
                    detectTapGestures(onPress = { offset ->
                        selected = indexFor(offset.x, size.width.toFloat(), values.size)
                    })
                }
                .pointerInput(values) {
                    // Keyed on values like the tap detector, so both restart with the new list
                    // when it changes. A drag selects the point under the finger at its start and
                    // on every move, and the selection stays where the drag ended.
                    detectHorizontalDragGestures(
                        onDragStart = { offset ->
                            selected = indexFor(offset.x, size.width.toFloat(), values.size)
                        },
                        onHorizontalDrag = { change, _ ->
                            selected = indexFor(change.position.x, size.width.toFloat(), values.size)
                        },
                        onDragEnd = {},
                    )
                },
        ) {
            // Passing selectedState instead of its value moves the read into the draw phase, so a
            // new selection redraws the Canvas; the chip above reads the same state during
            // composition.
            drawChart(
                values, lineColor, fillColor, axisColor, pointColor, bgColor, min, max,
                lineColor.copy(alpha = 0.35f), selectedState, this,
            )
        }
    }
}

// The weight chart's drawing, shared by InteractiveWeightChart's Canvas and DrawChartLambda. The
// colors: line, area fill, axis, data points, background, then the guide line; the selection is
// read from selectedState at draw time.
internal fun drawChart(
    values: List<Double>,
    lineColor: Color,
    fillColor: Color,
    axisColor: Color,
    pointColor: Color,
    bgColor: Color,
    min: Double,
    max: Double,
    guideColor: Color,
    selectedState: MutableIntState,
    scope: DrawScope,
): Unit = with(scope) {
    // When every value is the same, max minus min is zero, so range falls back to 1.0 and every
    // point sits on the bottom of the band.
    val range = (max - min).takeIf { it > 0.0 } ?: 1.0
    val selected = selectedState.intValue
    val w = size.width
    val h = size.height
    // The top and bottom each get 12% of the height as padding. Example with h = 100: top is 12
    // and usable is 76, so min maps to y 88 and max to y 12.
    val top = h * 0.12f
    val usable = h - top * 2
    // Example: width 300 with 4 values gives stepX 100, putting the points at x 0, 100, 200 and
    // 300.
    val stepX = if (values.size > 1) w / (values.size - 1) else w

    fun valueToY(v: Double): Float = (top + usable * (1 - (v - min) / range)).toFloat()

    // subtle horizontal baseline
    drawLine(axisColor, Offset(0f, valueToY(values.first())), Offset(w, valueToY(values.first())), strokeWidth = 2f)

    // soft area fill under the line — gives the chart weight without extra data marks
    val linePath = Path()
    values.forEachIndexed { i, v ->
        val x = i * stepX
        val y = valueToY(v)
        if (i == 0) linePath.moveTo(x, y) else linePath.lineTo(x, y)
    }
    // Copies the line, then closes it along the bottom edge: down from the last point's x to h,
    // across to x 0, and back up to the first point.
    val fillPath = Path().apply {
        addPath(linePath)
        lineTo((values.size - 1) * stepX, h)
        lineTo(0f, h)
        close()
    }
    // The gradient spans the full height, so the fill fades from fillColor at the top to fully
    // transparent at the bottom, wherever the line itself sits.
    drawPath(
        fillPath,
        brush = Brush.verticalGradient(
            colors = listOf(fillColor, fillColor.copy(alpha = 0f)),
            startY = 0f,
            endY = h,
        ),
    )
    // The line is drawn after the fill so the stroke lies on top of it.
    drawPath(linePath, color = lineColor, style = Stroke(width = 5f, cap = StrokeCap.Round, join = StrokeJoin.Round))

    // data points
    values.forEachIndexed { i, v ->
        drawCircle(pointColor, radius = 3.5f, center = Offset(i * stepX, valueToY(v)))
    }

    // highlight the most recent point by default, or whichever one the user tapped/dragged to
    val highlightIndex = if (selected in values.indices) selected else values.lastIndex
    val hx = highlightIndex * stepX
    val hy = valueToY(values[highlightIndex])
    // The vertical guide is drawn only for an explicit selection, not for the default last-point
    // highlight.
    if (selected in values.indices) {
        drawLine(guideColor, Offset(hx, 0f), Offset(hx, h), strokeWidth = 2f)
    }
    // A larger disc in the background color under the 5-pixel dot gives the highlight a ring that
    // separates it from the line and the point markers.
    drawCircle(bgColor, radius = 8f, center = Offset(hx, hy))
    drawCircle(lineColor, radius = 5f, center = Offset(hx, hy))
}

// Maps a horizontal position to the nearest point index; falls back to 0 without a usable width.
internal fun indexFor(
    x: Float,
    width: Float,
    count: Int,
): Int {
    if (count <= 1 || width <= 0f) return 0
    // Rounds to the nearest point because the points sit at evenly spaced x positions from 0 to
    // width. Example: width 300, count 5 and x 110 give 110 / 300 * 4 = 1.47, so index 1; an x
    // beyond either edge is clamped.
    return ((x / width) * (count - 1)).roundToInt().coerceIn(0, count - 1)
}

/**
 * Shows the latest week's volume in kg, its change against the week before, and bars for the last
 * 12 points; an empty list renders nothing.
 */
@Composable
fun TrainingVolumeSection(points: List<VolumePointDto>) {
    if (points.isEmpty()) return
    val recent = remember(points) { points.takeLast(12) }
    val latest = recent.last()
    // With a single point, lastIndex - 1 is -1, so getOrNull yields null and the change line is
    // skipped.
    val previous = recent.getOrNull(recent.lastIndex - 1)

    Text(
        text = stringResource(R.string.volume_title),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(Spacing.xs))
    Text(
        text = "${formatVolume(latest.volumeKg)} kg",
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
    )
    // A previous volume of zero or less is skipped so the percentage never divides by it.
    if (previous != null && previous.volumeKg > 0) {
        // Example: 1200 kg after 1000 kg gives +20%. A drop from 1000 to 876 gives -12.4, which
        // rounds to -12, and the minus sign comes from the number itself after the ↘ arrow. A
        // delta of exactly 0 counts as positive.
        val delta = ((latest.volumeKg - previous.volumeKg) / previous.volumeKg) * 100
        val positive = delta >= 0
        Spacer(Modifier.height(Spacing.xs))
        Text(
            text = "${if (positive) "↗ +" else "↘ "}${delta.roundToInt()}% ${stringResource(R.string.volume_vs_last_week)}",
            style = MaterialTheme.typography.bodyMedium,
            color = if (positive) GmcTheme.colors.success else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    Spacer(Modifier.height(Spacing.lg))
    VolumeBars(recent, modifier = Modifier.fillMaxWidth())
}

/**
 * Draws one rounded bar per point, scaled against the largest volume, with the selected bar in the
 * full accent color.
 */
@Composable
private fun VolumeBars(points: List<VolumePointDto>, modifier: Modifier) {
    // Theme-derived colors read at composition scope so the Canvas draw lambda stays pure (no
    // composable calls inside onDraw, same constraint InteractiveWeightChart works around).
    val accent = MaterialTheme.colorScheme.primary
    val barColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)
    // If every volume is zero or less, max falls back to 1.0 so the division stays finite; those
    // bars are then clamped to zero height.
    val max = points.maxOf { it.volumeKg }.takeIf { it > 0 } ?: 1.0
    // Defaults to the most recent week, matching the headline value above — same tap-to-explore
    // affordance the weight progression chart already has.
    var selected by remember(points) { mutableIntStateOf(points.lastIndex) }

    Column(modifier = modifier) {
        Box(modifier = Modifier.fillMaxWidth().height(20.dp), contentAlignment = Alignment.TopStart) {
            points.getOrNull(selected)?.let { point ->
                Surface(shape = Radius.chipShape, color = MaterialTheme.colorScheme.primaryContainer) {
                    Text(
                        text = "${formatVolume(point.volumeKg)} kg · ${weekLabel(point.weekStart)}",
                        modifier = Modifier.padding(horizontal = Spacing.sm, vertical = 1.dp),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
        }
        Spacer(Modifier.height(Spacing.xs))
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp)
                .pointerInput(points) {
                    // Unlike indexFor, this splits the width into equal slots and takes the floor.
                    // Example: width 300 with 12 points gives 25-pixel slots, so x 110 selects
                    // index 4.
                    detectTapGestures(onPress = { offset ->
                        selected = ((offset.x / size.width) * points.size)
                            .toInt().coerceIn(0, points.lastIndex)
                    })
                }
                .pointerInput(points) {
                    // No onDragStart is given, so the selection changes only through the
                    // onHorizontalDrag calls.
                    detectHorizontalDragGestures(
                        onHorizontalDrag = { change, _ ->
                            selected = ((change.position.x / size.width) * points.size)
                                .toInt().coerceIn(0, points.lastIndex)
                        },
                    )
                },
        ) {
            val count = points.size
            // Each gap takes 2% of the width. Example: width 300 and 12 bars give gap 6 and
            // barWidth (300 - 66) / 12 = 19.5, so bar i starts at x = i * 25.5.
            val gap = size.width * 0.02f
            val barWidth = (size.width - gap * (count - 1)) / count
            points.forEachIndexed { i, point ->
                val fraction = (point.volumeKg / max).toFloat().coerceIn(0f, 1f)
                // Bars grow up from the bottom edge, so the top-left y is the canvas height minus
                // the bar height.
                val h = size.height * fraction
                drawRoundRect(
                    color = if (i == selected) accent else barColor,
                    topLeft = Offset(i * (barWidth + gap), size.height - h),
                    size = Size(barWidth, h),
                    cornerRadius = CornerRadius(6f, 6f),
                )
            }
        }
    }
}

/**
 * Examples: 12345 becomes 12k; 1234 becomes 12.34, rounds to 12 and is divided by 10.0, giving
 * 1.2k; 850.4 becomes 850.
 */
private fun formatVolume(kg: Double): String = when {
    kg >= 10000 -> "${(kg / 1000).roundToInt()}k"
    kg >= 1000 -> "${(kg / 100).roundToInt() / 10.0}k"
    else -> kg.roundToInt().toString()
}

private fun weekLabel(weekStart: String): String {
    // A weekStart that is not an ISO date is returned unchanged instead of throwing.
    val d = runCatching { LocalDate.parse(weekStart) }.getOrNull() ?: return weekStart
    // The pattern gives the day of month followed by the abbreviated month name, formatted in the
    // default locale because no locale is passed.
    return d.format(DateTimeFormatter.ofPattern("d MMM"))
}
