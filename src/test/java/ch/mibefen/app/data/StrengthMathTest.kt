/*
 * Checks plate loading per side for a target weight, with leftover and achievable totals, and the
 * Epley one-rep-max estimate with its zero and negative cases.
 */
package ch.mibefen.app.data

import org.junit.Assert.assertEquals
import org.junit.Test

class StrengthMathTest {
    private fun load(target: Double, bar: Double = 20.0, set: List<Double> = StrengthMath.METRIC_PLATES) =
        StrengthMath.plates(target, bar, set).let { Triple(it.perSide, it.leftoverKg, it.achievableKg) }

    @Test fun platesPerSideWithTheLeftover() {
        // 101 kg on a 20 kg bar leaves 40.5 per side; 25 + 15 = 40, so the bar takes 100 and 1 kg
        // is left over.
        assertEquals(Triple(listOf(25.0, 15.0), 1.0, 100.0), load(101.0))
        assertEquals(Triple(listOf(25.0, 25.0, 10.0, 1.25), 0.0, 142.5), load(142.5))
        assertEquals(Triple(listOf(1.25), 0.0, 22.5), load(22.5))
        assertEquals(Triple(emptyList<Double>(), 0.0, 20.0), load(20.0))
        // A target below the bar still gives the bar alone, 20 kg, with no leftover.
        assertEquals(Triple(emptyList<Double>(), 0.0, 20.0), load(12.5))
        // Own bar and plates, in any order.
        assertEquals(Triple(listOf(10.0, 10.0), 5.0, 55.0), load(60.0, 15.0, listOf(5.0, 10.0)))
    }

    @Test fun epley1RmEdgeCases() {
        // 100 kg for 6 reps: 100 × (1 + 6/30) = 120.
        assertEquals(120.0, StrengthMath.epley1Rm(100.0, 6), 1e-9)
        assertEquals(100.0, StrengthMath.epley1Rm(100.0, 1), 0.0)
        assertEquals(0.0, StrengthMath.epley1Rm(0.0, 5), 0.0)
        // Zero reps, like zero or negative weight, gives 0.
        assertEquals(0.0, StrengthMath.epley1Rm(100.0, 0), 0.0)
        assertEquals(0.0, StrengthMath.epley1Rm(-20.0, 5), 0.0)
    }
}
