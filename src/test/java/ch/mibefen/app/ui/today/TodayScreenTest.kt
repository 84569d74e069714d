/*
 * Drives the Today screen in MainActivity for a user set up by the helpers in the view model
 * test's file. Each test starts and ends with freshDevice, and setUp onboards a user whose today
 * is pinned to a Wednesday. Tests act through visible text and content descriptions. Every wait
 * polls the semantics tree with a 20-second limit.
 */
package ch.mibefen.app.ui.today

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import ch.mibefen.app.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A tall window; the tests click nodes without scrolling to them first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp-mdpi")
class TodayScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() {
        freshDevice()
        userWithPlan()
    }

    /**
     * Cleans up again so queued outbox work and stored logs don't carry into the next test.
     */
    @After fun tearDown() = freshDevice()

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun waitFor(text: String) = compose.waitUntil(20_000) { count(text) > 0 }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    // Job 3: today's session with the week brief; another day from the strip; back to today.
    @Test fun todayShowsTheSessionAndTheWeekStripSwitchesDays() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Wednesday is the pinned today, so Upper A with Bench Press loads first.
            waitFor("Bench Press")
            compose.onNodeWithText("Upper A").assertExists()
            compose.onNodeWithText("Set your baselines").assertExists()
            click("Mo")
            waitFor("Back Squat")
            compose.onNodeWithText("Lower A").assertExists()
            // Monday's session has replaced today's, so no Bench Press node remains.
            assert(count("Bench Press") == 0)
            click("Back to today")
            waitFor("Bench Press")
            // The back-to-today control disappears once today is shown again.
            compose.waitUntil(20_000) { count("Back to today") == 0 && count("Back Squat") == 0 }
        }
    }

    // Job 6: the interval timer of a timeable item runs to its end and its result is logged.
    @Test fun intervalTimerRunsAndItsResultIsLogged() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Bike intervals")
            // Only the bike intervals (conditioning_round) offer the timer.
            compose.onNodeWithContentDescription("Interval timer").performClick()
            waitFor("Round 1 of 6")
            // The three minus buttons are taken in screen order: rounds, work, then rest.
            val minus = compose.onAllNodesWithText("−")
            repeat(5) { minus[0].performClick() } // rounds 6 → 1
            repeat(5) { minus[1].performClick() } // work 30 s → 5 s
            repeat(6) { minus[2].performClick() } // rest 30 s → 0 s
            compose.onNodeWithText("Round 1 of 1").assertExists()
            click("Start")
            // Advances the Compose clock 9 s, longer than the single 5 s work round with no rest.
            compose.mainClock.advanceTimeBy(9_000)
            waitFor("Log result")
            click("Log result")
            // The logger offers free-text actuals for a timed item.
            waitFor("Duration")
            click("Save")
            // Done appears once the item is logged, and an empty outbox shows its result was
            // delivered.
            compose.waitUntil(20_000) {
                compose.onAllNodesWithContentDescription("Done").fetchSemanticsNodes().isNotEmpty() &&
                    runBlocking { dao.pending().isEmpty() }
            }
        }
    }
}
