package ch.mibefen.app.ui.onboarding

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.mibefen.app.MainActivity
import ch.mibefen.app.R
import ch.mibefen.app.TestSupport
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.AuthRepository
import ch.mibefen.app.data.OnboardingRepository
import ch.mibefen.app.data.OnboardingRequest
import ch.mibefen.app.ui.auth.until
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A getter rather than a stored value, so each use reads the application of the test that is
 * running.
 */
internal val appCtx: Application get() = ApplicationProvider.getApplicationContext()

internal fun str(id: Int): String = appCtx.getString(id)

/** Creates and activates a plan through the app's own onboarding call; returns its id. */
internal fun newPlan(goal: String = "strength", coach: String = "mara"): String =
    runBlocking { OnboardingRepository().confirm(OnboardingRequest(goal, coach)) }.planId.also { check(it.isNotBlank()) }

/** Waits until [text] is on screen and returns its first node. */
internal fun ComposeTestRule.shows(text: String) = run {
    // Polls the semantics tree for up to 20 s, because screen content arrives from the backend
    // asynchronously.
    waitUntil(20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithText(text).onFirst()
}

/**
 * A fixed screen size keeps the layout the same on every run, and with it which nodes must be
 * scrolled to.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Job 2: Today without a plan → goal → coach and experience → preview → confirm → Today shows the plan. */
    @Test
    fun onboardingActivatesThePlanTodayShows() {
        TestSupport.signInFreshUser()
        val locale = runBlocking { AppPreferences(appCtx).locale.first() }
        val repo = OnboardingRepository()
        // Expected names come from the same repository in the stored locale, so the test matches
        // whatever language the feed returns.
        val goal = runBlocking { repo.goals(locale) }.first { it.id == "muscle" }
        val title = runBlocking { repo.preview(OnboardingRequest(goal.id, "lea"), locale) }.planTitle
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.shows(str(R.string.create_a_new_plan)).performClick()
            compose.shows(goal.name).performClick()
            // Scrolled first, because items lower in the list may be off screen and a click on
            // them would fail.
            compose.shows("Lea Varga").performScrollTo().performClick()
            compose.shows(str(R.string.onboarding_experience_advanced)).performScrollTo().performClick()
            compose.shows(str(R.string.onboarding_continue)).performScrollTo().performClick()
            compose.shows(str(R.string.onboarding_confirm)).performScrollTo().performClick()
            // Back on the tabs; Today's header shows the new plan with the coach picked in the flow.
            compose.shows(str(R.string.tab_nutrition))
            compose.shows(title)
            compose.shows("Lea Varga")
        }
    }

    /** Rules: retry after a failed load, back at each step, no preview or confirm without goal and coach, refusals. */
    @Test
    fun flowGuards() {
        TestSupport.signInFreshUser()
        // Signed out before the model is built, so its first goals load fails and sets the error
        // state.
        runBlocking { AuthRepository().signOut() }
        val vm = OnboardingViewModel(appCtx)
        val s = vm.state
        until { !s.value.goalsLoading }
        assertTrue(s.value.error)
        // A fresh sign-in is what lets the retry succeed.
        TestSupport.signInFreshUser()
        vm.retry()
        until { s.value.goals.isNotEmpty() }
        assertFalse(s.value.error)
        // At the first step back() reports false, because there is nothing to return to.
        assertFalse(vm.back())
        // Without a goal, buildPreview leaves the flow on the Goal step.
        vm.buildPreview()
        assertEquals(OnboardingStep.Goal, s.value.step)

        vm.selectGoal(s.value.goals.first { it.id == "strength" })
        until { s.value.coaches.isNotEmpty() }
        assertEquals("mara", s.value.selectedCoachSlug) // the recommended coach
        // An empty slug clears the recommended coach, so neither preview nor confirm may move on
        // from the Coach step.
        vm.selectCoach("")
        vm.buildPreview()
        vm.confirm { fail() }
        assertEquals(OnboardingStep.Coach, s.value.step)
        assertFalse(s.value.confirming)

        vm.selectCoach("jonas")
        vm.buildPreview()
        until { s.value.preview != null }
        assertTrue(s.value.preview!!.ok)
        assertTrue(vm.back())
        assertEquals(OnboardingStep.Coach, s.value.step)
        // Going back discards the preview, so the next buildPreview fetches it again.
        assertNull(s.value.preview)
        vm.buildPreview()
        until { s.value.preview != null }

        // Refused by the backend (this coach doesn't coach the goal): the preview is marked refused.
        vm.selectCoach("lea")
        vm.confirm { fail() }
        until { !s.value.confirming }
        assertFalse(s.value.preview!!.ok)
        assertFalse(s.value.error)

        // Unreachable (signed out): the retry state, and retry rebuilds the preview.
        vm.selectCoach("jonas")
        runBlocking { AuthRepository().signOut() }
        // Signed out only after the coach is chosen, so confirm fails as unreachable rather than
        // as a refusal.
        vm.confirm { fail() }
        until { !s.value.confirming }
        // Unreachable shows as error; a refusal only sets the preview's ok flag to false.
        assertTrue(s.value.error)
        TestSupport.signInFreshUser()
        vm.retry()
        until { s.value.preview?.ok == true }
        assertFalse(s.value.error)
        // Two backs: from the preview to Coach, then from Coach to Goal.
        assertTrue(vm.back())
        assertTrue(vm.back())
        assertEquals(OnboardingStep.Goal, s.value.step)
    }
}
