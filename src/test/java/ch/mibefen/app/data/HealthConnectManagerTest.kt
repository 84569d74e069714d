/*
 * Runs under Robolectric, where Health Connect is absent, and checks that the manager reports
 * itself unavailable and that every query gives its empty answer: no permissions, no grants and no
 * latest weight.
 */
package ch.mibefen.app.data

import ch.mibefen.app.ui.today.app
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectManagerTest {
    // No Health Connect on this host: every call takes the unavailable path without throwing.
    @Test fun withoutHealthConnectEveryCallIsSkipped() = runBlocking {
        val hc = HealthConnectManager(app)
        assertFalse(hc.isAvailable())
        assertEquals(emptySet<String>(), hc.grantedPermissions())
        assertFalse(hc.hasWorkoutWritePermission())
        assertFalse(hc.hasWeightReadPermission())
        assertNull(hc.latestWeightKg())
        // Nothing is asserted for the write: the test only requires that recording a one-hour
        // workout returns without throwing.
        hc.writeWorkout("Upper A", Instant.now().minusSeconds(3600), Instant.now())
    }
}
