/*
 * Checks the Progress screen against data written straight to the backend, and how
 * ProgressViewModel reports load failures. The first test confirms onboarding and posts one logged
 * set and a body weight through BffClient and NutritionRepository. It then drives MainActivity
 * through the Progress tab, the records view, the overflow menu's archive and settings entries,
 * and a return to each tab after new data. The second test points the backend URL system property
 * at a closed port, then signs out, and checks that each failure maps to its own ProgressError.
 */
package ch.mibefen.app.ui.progress

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.mibefen.app.MainActivity
import ch.mibefen.app.R
import ch.mibefen.app.TestSupport
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.AuthRepository
import ch.mibefen.app.data.BffClient
import ch.mibefen.app.data.LogSetRequest
import ch.mibefen.app.data.LoggedSet
import ch.mibefen.app.data.NutritionRepository
import ch.mibefen.app.data.OnboardingRepository
import ch.mibefen.app.data.OnboardingRequest
import ch.mibefen.app.data.PlanRepository
import ch.mibefen.app.ui.auth.until
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ProgressScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Formats a string resource in the app's current locale, passing on any format arguments.
     */
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Waits up to 20 seconds for at least one node with the text and passes at once if one is
     * already there.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsLoggedWorkAndItsMenu() {
        TestSupport.signInFreshUser()
        val locale = runBlocking { AppPreferences(app).locale.first() }
        val (session, plan) = runBlocking {
            OnboardingRepository().confirm(OnboardingRequest("strength", "mara"))
            // The set is logged against the session of the first week day that has one, and the
            // plan detail supplies the name the archive menu entry shows.
            BffClient.today(locale).weekDays.firstNotNullOf { it.session } to PlanRepository().detail(locale)
        }
        // The first item of the first block is the exercise whose card and record the screen must
        // show.
        val item = session.blocks.flatMap { it.items }.first()
        runBlocking {
            // A set as the outbox delivers it, and a body weight.
            val set = LogSetRequest(session.id, item.id, item.exerciseName, item.itemOrder, true, "kg",
                listOf(LoggedSet(weight = "100", reps = "5", done = true)))
            // Posted straight to the log-set endpoint, bypassing the app's outbox, so the data
            // exists before the activity starts.
            assertTrue(BffClient.post("/api/mobile/v1/log-set", Json.encodeToString(LogSetRequest.serializer(), set)))
            assertTrue(NutritionRepository().logWeight(82.5))
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val tab = { id: Int -> compose.onNode(hasText(str(id)) and hasClickAction()).performClick() }
            waitFor(str(R.string.progress_title))
            tab(R.string.progress_title)
            waitFor("82.5 kg")
            compose.onNodeWithText(str(R.string.volume_title)).assertExists()
            // Before the records view opens, the exercise name appears once.
            assertEquals(1, compose.onAllNodesWithText(item.exerciseName).fetchSemanticsNodes().size) // its card
            compose.onNodeWithText(str(R.string.records_title)).performScrollTo().performClick()
            // Opening records adds a second node with the same exercise name.
            compose.waitUntil(5_000) { compose.onAllNodesWithText(item.exerciseName).fetchSemanticsNodes().size == 2 }

            val menu = { compose.onNodeWithContentDescription(str(R.string.action_menu)).performClick() }
            menu()
            // The archive entry's label is formatted with the plan's name, so the expected text is
            // built the same way.
            waitFor(str(R.string.plan_menu_archive, plan.name))
            compose.onNodeWithText(str(R.string.plan_menu_archive, plan.name)).performClick()
            // The archive is confirmed on the backend by polling until the detail reports no plan.
            until { !runBlocking { PlanRepository().detail(locale) }.hasPlan }

            menu()
            compose.onNodeWithText(str(R.string.tab_settings)).performClick()
            waitFor(str(R.string.settings_language))
            // Back from Settings lands on Progress again, which must still show the weight.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            waitFor("82.5 kg")
            // Each tab shown again shows current data: Today without the archived plan, Progress the new weight.
            runBlocking { NutritionRepository().logWeight(81.5) }
            tab(R.string.today_title)
            // With the plan archived, Today shows its no-plan state.
            waitFor(str(R.string.review_no_plan_title))
            tab(R.string.progress_title)
            waitFor("81.5 kg")
            menu()
            compose.onNodeWithText(str(R.string.history_title)).performClick()
            waitFor(session.title)
        }
    }

    @Test
    fun failuresMapToTheirError() {
        TestSupport.signInFreshUser()
        val url = System.getProperty("mibefen.bff.url")
        System.setProperty("mibefen.bff.url", "http://127.0.0.1:9") // nothing listens there
        try {
            // The view model starts loading when it is built, so the URL has to be changed before
            // construction.
            val vm = ProgressViewModel(app)
            until { !vm.state.value.loading }
            // A network failure surfaces as this fixed message, not as an expired session.
            assertEquals(ProgressError.Message("Couldn't load progress. Pull to retry."), vm.state.value.error)
        } finally {
            // Restored in finally, so a failed assertion doesn't leave the closed port in place
            // for later code.
            System.setProperty("mibefen.bff.url", url)
        }
        // With the session gone, the next load fails for lack of sign-in, and that maps to
        // SessionExpired.
        runBlocking { AuthRepository().signOut() }
        val vm = ProgressViewModel(app)
        until { !vm.state.value.loading }
        assertEquals(ProgressError.SessionExpired, vm.state.value.error)
    }
}
