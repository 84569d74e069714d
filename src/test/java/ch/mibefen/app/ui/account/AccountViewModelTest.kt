/*
 * Tests the account view model and repository against the test auth backend: changing the password
 * and the email, exporting user data through the file provider, local checks that stop bad input
 * before any call, and the mapping of auth refusals to string resources. Each test signs in a new
 * user, and the view model's asynchronous work is awaited by polling its state with until.
 */
package ch.mibefen.app.ui.account

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import ch.mibefen.app.R
import ch.mibefen.app.TestSupport
import ch.mibefen.app.data.AccountManagementRepository
import ch.mibefen.app.data.AuthRepository
import ch.mibefen.app.data.Supabase
import ch.mibefen.app.ui.auth.until
import ch.mibefen.stubs.AuthStub
import ch.mibefen.stubs.CaptchaTokens
import io.github.jan.supabase.auth.auth
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountViewModelTest {
    /**
     * A getter, so each use fetches the current test's application context.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Job 14: change password, change email, export the data for sharing. */
    @Test
    fun changePasswordChangeEmailAndExport() {
        val email = TestSupport.signInFreshUser()
        val vm = AccountViewModel(app)
        vm.onNewPasswordChange("new-pass-42")
        vm.onConfirmPasswordChange("new-pass-42")
        vm.submitPassword()
        until { vm.state.value.passwordChanged }
        // The test relies on this sign-in succeeding with the new password.
        runBlocking { AuthRepository().signIn(email, "new-pass-42", CaptchaTokens.issue()) }

        val newEmail = "new-$email"
        vm.onNewEmailChange(newEmail)
        vm.submitEmail()
        // On timeout, until throws IllegalStateException from check; it is rethrown with the whole
        // state in the message.
        try { until { vm.state.value.pendingEmail == newEmail } } catch (e: IllegalStateException) { error("DIAG ${vm.state.value}") }
        // The new address stays pending, and the auth stub records an email_change mail sent to
        // it.
        assertTrue(AuthStub.Mail(newEmail, "email_change") in TestSupport.stubs().auth.mails)

        // Writes a placeholder file under cacheDir/exports and resolves a provider URI for it
        // before the export runs; the result is discarded.
        run { val f = File(app.cacheDir, "exports/x.json").apply { parentFile!!.mkdirs(); writeText("x") }; androidx.core.content.FileProvider.getUriForFile(app, "ch.mibefen.app.fileprovider", f) }
        var shared: Uri? = null
        // The callback receives the shared URI, which is stored for polling.
        vm.exportData { shared = it }
        until { shared != null }
        val uri = shared!!
        assertEquals("content", uri.scheme)
        assertEquals("ch.mibefen.app.fileprovider", uri.authority)
        // The URI's last path segment is used as the file name under cache/exports, where the
        // export is expected to be written.
        val file = File(app.cacheDir, "exports/${uri.lastPathSegment}")
        assertTrue(file.readText().contains(email))
        assertFalse(vm.state.value.exportFailed)
    }

    @Test
    fun passwordAndEmailAreCheckedBeforeAnyCall() {
        val email = TestSupport.signInFreshUser()
        val vm = AccountViewModel(app)
        // Submits one password pair and returns its error resource; busy must be false right after
        // submit, so a rejected pair never starts a call.
        fun password(new: String, confirm: String): Int? {
            vm.onNewPasswordChange(new)
            vm.onConfirmPasswordChange(confirm)
            vm.submitPassword()
            assertFalse(vm.state.value.passwordBusy)
            return vm.state.value.passwordErrorRes
        }
        assertEquals(R.string.account_err_password_short, password("1234567", "1234567"))
        // Length is checked before the match: seven characters give the too-short error even when
        // the confirmation differs.
        assertEquals(R.string.account_err_password_short, password("1234567", "other"))
        assertEquals(R.string.account_err_password_mismatch, password("12345678", "12345679"))
        fun mail(new: String): Int? {
            vm.onNewEmailChange(new)
            vm.submitEmail()
            assertFalse(vm.state.value.emailBusy)
            return vm.state.value.emailErrorRes
        }
        assertEquals(R.string.account_err_email_invalid, mail("no-at-sign.example"))
        // Surrounding spaces and letter case are ignored, so the user's own address in capitals
        // counts as the same email.
        assertEquals(R.string.account_err_email_same, mail("  ${email.uppercase()} "))
    }

    @Test
    fun authServerRefusalsMapToTheirStrings() {
        val taken = TestSupport.signInFreshUser()
        TestSupport.signInFreshUser()
        val repo = AccountManagementRepository()
        // Runs a repository call, keeps only its exception (null on success) and maps it through
        // authErrorRes.
        fun res(call: suspend () -> Unit) = authErrorRes(runCatching { runBlocking { call() } }.exceptionOrNull())
        assertEquals(R.string.account_err_password_weak, res { repo.changePassword("12345") })
        assertEquals(R.string.account_err_email_in_use, res { repo.changeEmail(taken) })
        assertEquals(R.string.account_err_email_invalid, res { repo.changeEmail("a@b") })
        // Changing to the current password maps to the generic string.
        assertEquals(R.string.account_err_generic, res { repo.changePassword(TestSupport.PASSWORD) })
        // The message text alone selects the rate-limit string, with no server call.
        assertEquals(R.string.account_err_rate_limit, authErrorRes(Exception("Too many requests")))
        assertEquals(R.string.account_err_generic, authErrorRes(null))
        // With the local session cleared, the next change maps to the session error.
        runBlocking { Supabase.client.auth.clearSession() }
        assertEquals(R.string.account_err_session, res { repo.changePassword("long-enough-1") })
    }
}
