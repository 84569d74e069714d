/*
 * Drives the plan detail screen end to end under Robolectric, and checks the plan view model and
 * the weekly PDF rules directly. Both tests sign in a fresh user and create plans through shared
 * helpers; the plan created last is the one Today shows as current. The first test pins
 * TrainingClock so the current plan's review falls due. It then walks the screen with Compose test
 * actions and reads PlanRepository after each step to confirm the change reached the backend. The
 * second test polls PlanDetailViewModel state and calls WeeklyPdfDownloader with each kind of plan
 * id. TrainingClock.fixedToday is global, so it is cleared after each test.
 */
package ch.mibefen.app.ui.plan

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import ch.mibefen.app.MainActivity
import ch.mibefen.app.R
import ch.mibefen.app.TestSupport
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.PlanRepository
import ch.mibefen.app.data.WeeklyPdfDownloader
import ch.mibefen.app.data.WeeklyPdfDownloader.Result
import ch.mibefen.app.ui.onboarding.appCtx
import ch.mibefen.app.ui.onboarding.newPlan
import ch.mibefen.app.ui.onboarding.shows
import ch.mibefen.app.ui.onboarding.str
import ch.mibefen.app.ui.auth.until
import ch.mibefen.stubs.TrainingClock
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlanDetailTest {
    /**
     * The rule starts no activity of its own: ActivityScenario launches MainActivity inside the
     * test, and this rule only finds and drives its Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val repo = PlanRepository()

    @After
    fun resetClock() {
        TrainingClock.fixedToday = null
    }

    private fun click(text: String) = compose.shows(text).performScrollTo().performClick()

    /** Job 8, from Today: the plan, review when due, new plan, PDF, pause/resume, switching plans, delete. */
    @Test
    fun planDetailThroughTheApp() {
        TestSupport.signInFreshUser()
        TrainingClock.fixedToday = LocalDate.of(2026, 3, 2) // a Monday: week 1 starts here
        val a = newPlan("muscle", "jonas")
        val b = newPlan()
        // The detail is requested in the locale the app uses, so the titles compared below match
        // what the screen renders.
        val locale = runBlocking { AppPreferences(appCtx).locale.first() }
        val detailB = runBlocking { repo.detail(locale, b) }
        val titleB = detailB.planTitle
        // Last week of the block: the review is due.
        TrainingClock.fixedToday = LocalDate.of(2026, 3, 4).plusWeeks(detailB.totalWeeks - 1L)
        // The plans sheet is matched by the listed title and the review form by the detail title,
        // so both are read before the UI starts.
        val listedA = runBlocking { repo.plans() }.first { it.planId == a }.planTitle!!
        val titleA = runBlocking { repo.detail(locale, a) }.planTitle
        ActivityScenario.launch(MainActivity::class.java).use {
            // Today shows b, the plan created last, and tapping its title opens its detail.
            compose.shows(titleB).performClick()
            click(str(R.string.plan_review_due))
            compose.shows(str(R.string.review_form_title))
            // Back from the review form must return to the detail, where the next button is looked
            // for.
            it.onActivity { act -> act.onBackPressedDispatcher.onBackPressed() }
            compose.shows(str(R.string.create_a_new_plan)).performClick()
            compose.shows(str(R.string.onboarding_goal_title))
            it.onActivity { act -> act.onBackPressedDispatcher.onBackPressed() }

            // The PDF is requested for b, the current plan, whose week contains the pinned today.
            click(str(R.string.weekly_pdf))
            var view: Intent? = null
            compose.waitUntil(20_000) {
                // Drains every activity started so far until one has ACTION_VIEW, dropping the
                // others; the wait retries for up to 20 seconds while the download runs.
                view = generateSequence { shadowOf(appCtx).nextStartedActivity }.firstOrNull { i -> i.action == Intent.ACTION_VIEW }
                view != null
            }
            // The viewer intent carries the PDF MIME type, and the file written to the cache's pdf
            // folder begins with the %PDF header.
            assertEquals("application/pdf", view!!.type)
            assertTrue(File(appCtx.cacheDir, "pdf/week.pdf").readText().startsWith("%PDF"))

            click(str(R.string.plan_pause))
            compose.shows(str(R.string.plan_paused))
            // Status is read back from the repository to show that the pause reached the backend,
            // not just the screen.
            assertEquals("paused", runBlocking { repo.detail(locale, b) }.status)
            click(str(R.string.plan_resume))
            compose.shows(str(R.string.plan_pause))
            assertEquals("active", runBlocking { repo.detail(locale, b) }.status)

            // The plans sheet lists both; picking the other shows it (paused, not current: no PDF for it).
            compose.shows(str(R.string.plans)).performClick()
            compose.shows(str(R.string.your_plans))
            // Picking a from the sheet switches the detail, and its Resume button shows that a is
            // paused.
            compose.shows(listedA).performClick()
            compose.shows(str(R.string.plan_resume))
            // Its review card opens its own review, and back returns to it.
            click(str(R.string.plan_review_due))
            compose.shows(str(R.string.review_form_title))
            compose.shows(titleA)
            it.onActivity { act -> act.onBackPressedDispatcher.onBackPressed() }
            compose.shows(str(R.string.plan_resume))
            // a is not the current plan, so the PDF is refused with the current-week error instead
            // of opening a viewer.
            click(str(R.string.weekly_pdf))
            compose.shows(str(R.string.weekly_pdf_error_current_week))

            click(str(R.string.delete_plan))
            // The first tap opens a confirmation with a second node of the same text; onLast taps
            // that one.
            compose.onAllNodesWithText(str(R.string.delete_plan)).onLast().performClick()
            compose.shows(titleB) // back on Today
            // Only b is left on the server after the delete.
            assertEquals(listOf(b), runBlocking { repo.plans() }.map { p -> p.planId })
        }
    }

    /** Rules: the plan pinned from the first reply or by switchTo; the PDF only for the current plan's week. */
    @Test
    fun pinningAndPdfRefusals() {
        TestSupport.signInFreshUser()
        val a = newPlan("muscle", "jonas")
        val b = newPlan()
        // The view model starts loading when it is built, and with no plan id given it pins the
        // server's pick, b.
        val vm = PlanDetailViewModel(appCtx)
        val s = vm.state
        until { s.value.plan != null }
        assertEquals(b, s.value.plan!!.planId)
        val c = newPlan("fitness", "lea") // now the server's choice
        var shown = s.value.plan
        // A reload yields a new object even for the same plan, so the wait compares identity; the
        // pin keeps b although c is now the server's pick.
        vm.load()
        until { s.value.plan !== shown }
        assertEquals(b, s.value.plan!!.planId)
        shown = s.value.plan
        vm.switchTo(b) // already pinned: nothing happens
        assertTrue(s.value.plan === shown)
        // The switch clears the shown plan and sets loading at once, before a's detail arrives.
        vm.switchTo(a)
        assertNull(s.value.plan)
        assertTrue(s.value.loading)
        until { s.value.plan != null }
        assertEquals(a, s.value.plan!!.planId)
        // A switch while the first load is out: its late reply (the server's choice) doesn't undo it.
        lateinit var late: PlanDetailViewModel
        // The late model's own first load is answered after its switch to a, and the switch still
        // decides the plan shown.
        TestSupport.answeredLast({ late = PlanDetailViewModel(appCtx) }) {
            late.switchTo(a)
            until { late.state.value.plan != null }
        }
        assertEquals(a, late.state.value.plan!!.planId)

        runBlocking {
            assertEquals(Result.NotCurrentWeek, WeeklyPdfDownloader.download(appCtx, a))
            // An unknown plan id fails outright rather than being reported as not current.
            assertEquals(Result.Failed, WeeklyPdfDownloader.download(appCtx, "no-such-plan"))
            // c, created last, is the current plan and today falls in its block, so Ready comes
            // back.
            assertTrue(WeeklyPdfDownloader.download(appCtx, c) is Result.Ready)
            // After the block has ended even the current plan's week is refused.
            TrainingClock.fixedToday = LocalDate.now().plusWeeks(8)
            assertEquals(Result.NotCurrentWeek, WeeklyPdfDownloader.download(appCtx, c))
        }
    }
}
