/*
 * Tests switching a main lift's progression style from Today's set logger in the running activity,
 * cross-checked against ProgressionRepository. The repository is read before launch to pick the
 * current option and one other. After the tap the repository must report the new style and Today's
 * feed must prescribe different target reps. A save made straight through the repository must then
 * show the next time the sheet opens, proving the sheet reloads each time it is opened.
 */
package ch.mibefen.app.ui.coach

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import ch.mibefen.app.MainActivity
import ch.mibefen.app.R
import ch.mibefen.app.data.ProgressionRepository
import ch.mibefen.app.data.TodayRepository
import ch.mibefen.app.ui.onboarding.shows
import ch.mibefen.app.ui.onboarding.str
import ch.mibefen.app.ui.today.freshDevice
import ch.mibefen.app.ui.today.io
import ch.mibefen.app.ui.today.userWithPlan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp-mdpi")
class ProgressionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo = ProgressionRepository()

    @Before fun setUp() {
        freshDevice()
        userWithPlan()
    }

    @After fun tearDown() = freshDevice()

    /** The first main lift of today's session, as Today's feed gives it. */
    private fun mainLift() = io { TodayRepository().today("en") }.todaySession!!.blocks.first { it.blockType == "main" }.items.first()

    /**
     * Counts nodes that contain the text as a substring, so a formatted message is found by its
     * fixed start.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    private fun waitFor(text: String) = compose.waitUntil(20_000) { count(text) > 0 }

    private fun click(text: String) = compose.shows(text).performClick()

    /**
     * The current option is taken to be the clickable row with that label that is disabled;
     * runCatching turns a failed assertion into false so waitUntil keeps polling.
     */
    private fun currentIs(label: String) = compose.waitUntil(20_000) {
        runCatching { compose.onNode(hasText(label) and hasClickAction()).assertIsNotEnabled() }.isSuccess
    }

    /**
     * Job 7, from Today's set logger: a main lift's progression picture and options; saving another
     * style changes the plan; each opening of the sheet loads afresh.
     */
    @Test
    fun savingAnotherStyleChangesThePlan() {
        val item = mainLift()
        val data = io { repo.get(item.id, null, "en") }
        // The test needs at least two options: the current one and another.
        assertTrue(data.available && data.options.size > 1)
        val first = data.options.single { it.isCurrent }
        val other = data.options.first { !it.isCurrent }
        // Keeps the saved note up to its first %, the fixed part before the format argument, so it
        // can be matched by substring.
        val savedNote = str(R.string.coach_progression_saved).substringBefore("%")
        ActivityScenario.launch(MainActivity::class.java).use {
            click(item.exerciseName)
            click(str(R.string.progression))
            currentIs(first.label)
            click(other.label)
            currentIs(other.label)
            // The note appears once the save lands, and the repository read that follows must
            // agree with it.
            waitFor(savedNote)
            val saved = io { repo.get(item.id, null, "en") }
            assertEquals(other.style, saved.options.single { it.isCurrent }.style)
            // The backend now prescribes the lift under the new style.
            assertNotEquals(item.targetReps, mainLift().targetReps)
            click(str(R.string.coach_progression_not_now))

            // Changed elsewhere (another lift's sheet): the next opening shows it, without the last save's note.
            assertTrue(io { repo.save(data.planId!!, first.style) }.ok)
            click(item.exerciseName)
            click(str(R.string.progression))
            currentIs(first.label)
            // The reopened sheet shows no saved note, because the note belonged to the earlier
            // save.
            assertEquals(0, count(savedNote))
        }
    }
}
