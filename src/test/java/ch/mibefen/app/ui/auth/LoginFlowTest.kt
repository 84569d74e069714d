/*
 * Drives sign-up, password reset, sign-in and sign-out through the running activity with Compose
 * test actions, and defines until, which other test classes import for polling. The main looper is
 * paused under Robolectric, so until idles it between checks to let posted state updates land,
 * while the UI test waits on text nodes with waitUntil. Each auth request needs the captcha box
 * ticked again, so the robot click comes before every submit.
 */
package ch.mibefen.app.ui.auth

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.mibefen.app.MainActivity
import ch.mibefen.app.R
import ch.mibefen.app.TestSupport
import ch.mibefen.app.data.Supabase
import ch.mibefen.stubs.AuthStub
import io.github.jan.supabase.auth.auth
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Polls [cond], letting the paused main looper run between checks (shared by the tests). */
internal fun until(ms: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        // check throws IllegalStateException once the deadline passes, which callers may catch.
        check(System.currentTimeMillis() < end) { "condition not met in $ms ms" }
        // Runs the queued main-thread tasks, then sleeps 10 ms to give background work time before
        // the next check.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Job 1 as a user runs it: sign up, reset request, sign in, sign out from Settings. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun s(id: Int) = ApplicationProvider.getApplicationContext<Context>().getString(id)
    /**
     * Blocks for up to 20 seconds until at least one node carries the text.
     */
    private fun see(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNodeWithText needs exactly one match, so the text must be unique on screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun robot() = click("I'm not a robot")

    @Test
    fun signUpResetSignInThenSignOutFromSettings() {
        val auth = TestSupport.stubs().auth
        // Clears any stored session so the activity opens on the sign-in screen.
        runBlocking { Supabase.client.auth.clearSession() }
        val email = "user-${UUID.randomUUID()}@test.example"
        ActivityScenario.launch(MainActivity::class.java).use {
            see(s(R.string.login_sign_in))
            click(s(R.string.login_to_sign_up))
            // Text fields are picked by position: the first takes the email and the second the
            // password.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput(email)
            compose.onAllNodes(hasSetTextAction())[1].performTextInput(TestSupport.PASSWORD)
            robot()
            click(s(R.string.login_sign_up))
            see("Check your email to confirm your account, then sign in.")

            // Back in sign-in mode with a fresh, unchecked captcha: each request needs a new check.
            compose.onAllNodes(hasSetTextAction())[1].performTextInput(TestSupport.PASSWORD)
            robot()
            click(s(R.string.login_forgot_password))
            see("If that email has an account, a reset link is on its way.")
            // The auth stub records outgoing mails, so the reset request is checked by a recovery
            // mail sent to this address.
            assertTrue(AuthStub.Mail(email, "recovery") in auth.mails)

            robot()
            click(s(R.string.login_sign_in))
            // The nutrition tab label shows that the signed-in tabs are up.
            see(s(R.string.tab_nutrition))

            // Matches only the clickable node with the progress title, leaving out any
            // non-clickable text with the same words.
            compose.onNode(hasText(s(R.string.progress_title)) and hasClickAction()).performClick()
            // Opens the menu, from which Settings and then sign-out are reached; sign-out has to
            // land back on the sign-in screen.
            compose.onNodeWithContentDescription(s(R.string.action_menu)).performClick()
            click(s(R.string.tab_settings))
            click(s(R.string.settings_sign_out))
            see(s(R.string.login_sign_in))
        }
    }
}
