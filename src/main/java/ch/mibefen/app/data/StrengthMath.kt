package ch.mibefen.app.data

import kotlin.math.roundToInt

/**
 * Strength-training math — 1-rep-max estimate and metric plate-stack math.
 */
object StrengthMath {

    data class PlateLoad(
        /** plates per side, heaviest first (kg) */
        val perSide: List<Double>,
        val barKg: Double,
        /** weight you can't load because no plate matches it exactly */
        val leftoverKg: Double,
    ) {
        val achievableKg: Double get() = barKg + 2.0 * perSide.sum()
    }

    /** Metric plates available to a lifter (kg), biggest first. */
    val METRIC_PLATES = listOf(25.0, 20.0, 15.0, 10.0, 5.0, 2.5, 1.25)

    /**
     * Plates needed for [targetKg] on a bar of [barKg] (default a 20 kg bar),
     * filled per side from [plateSet]. Returns the per-side stack, the bar, and
     * the total weight that could not be loaded.
     */
    fun plates(
        targetKg: Double,
        barKg: Double = 20.0,
        plateSet: List<Double> = METRIC_PLATES,
    ): PlateLoad {
        // A target at or below the bar weight needs no plates and reports no leftover.
        if (targetKg <= barKg) return PlateLoad(emptyList(), barKg, 0.0)
        var remaining = (targetKg - barKg) / 2.0
        val perSide = mutableListOf<Double>()
        for (p in plateSet.sortedDescending()) {
            // The 1e-9 slack keeps float drift from skipping a plate that exactly fits, e.g. 1.25
            // after subtracting 2.5.
            while (remaining >= p - 1e-9) {
                perSide.add(p)
                remaining -= p
            }
        }
        // Leftover is for both sides and rounded to 0.01 kg; e.g. target 101 kg gives 40 per side,
        // 0.5 left each side, so 1.0.
        val leftover = ((remaining * 2.0 * 100.0).roundToInt()) / 100.0
        return PlateLoad(perSide, barKg, leftover.coerceAtLeast(0.0))
    }

    /** Epley 1RM estimate from a set's weight and reps. 0 when not estimable. */
    fun epley1Rm(weightKg: Double, reps: Int): Double {
        if (weightKg <= 0 || reps <= 0) return 0.0
        // A single rep is already the max, so the formula is skipped.
        if (reps == 1) return weightKg
        // e.g. 100 kg for 6 reps gives 100 × 1.2 = 120 kg.
        return weightKg * (1.0 + reps / 30.0)
    }
}
