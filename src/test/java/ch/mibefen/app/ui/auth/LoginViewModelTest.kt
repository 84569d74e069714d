/*
 * Checks the login view model's gating and error mapping. A short password, a blank email or a
 * missing captcha token stops every submit, while any real attempt uses up its token and raises
 * captchaEpoch so that a new widget is shown. Refusals from the auth stub come back as user-facing
 * messages, which differ between sign-in and sign-up mode.
 */
package ch.mibefen.app.ui.auth

import ch.mibefen.app.TestSupport
import ch.mibefen.stubs.CaptchaTokens
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {

    /**
     * A random address, so it has no account.
     */
    private fun newEmail() = "nobody-${UUID.randomUUID()}@test.example"

    @Test
    fun nothingIsSentWithoutTokenAndValidFieldsAndEachAttemptUsesTheToken() {
        // Called only for its side effects; the returned stubs are unused.
        TestSupport.stubs()
        val vm = LoginViewModel()
        val token = CaptchaTokens.issue()
        vm.onEmailChange(newEmail())
        vm.onPasswordChange("12345")
        vm.onCaptchaToken(token)
        val shortPassword = vm.state.value
        vm.submit()
        // A five-character password blocks submit entirely: the state object is unchanged, not
        // even marked submitting.
        assertEquals(shortPassword, vm.state.value)

        vm.onPasswordChange("123456")
        vm.onEmailChange(" ")
        vm.submit()
        vm.requestPasswordReset()
        assertFalse(vm.state.value.submitting)

        // A cleared check withdraws the token but keeps the widget.
        vm.onEmailChange(newEmail())
        // An error clears the token but leaves captchaEpoch at 0, so the same widget stays.
        vm.onCaptchaError()
        assertNull(vm.state.value.captchaToken)
        assertEquals(0, vm.state.value.captchaEpoch)
        vm.submit()
        vm.requestPasswordReset()
        assertFalse(vm.state.value.submitting)
        // The token is still redeemable here, which the assertion takes as proof that none of the
        // blocked calls sent it.
        assertTrue("the token was never sent", CaptchaTokens.redeem(token))

        // An attempt (here refused) uses up the token: it is cleared and a new widget is asked for.
        vm.onCaptchaToken(CaptchaTokens.issue())
        vm.submit()
        // submitting turns true at once, and the refusal arrives asynchronously.
        assertTrue(vm.state.value.submitting)
        until { !vm.state.value.submitting }
        assertNull(vm.state.value.captchaToken)
        // After the attempt the token is gone and the epoch has moved from 0 to 1.
        assertEquals(1, vm.state.value.captchaEpoch)
    }

    @Test
    fun authServerRefusalsBecomeTheirMessages() {
        val taken = TestSupport.signInFreshUser()
        val vm = LoginViewModel()
        // Each attempt gets a fresh token unless one is passed, because a token serves a single
        // attempt.
        fun attempt(email: String, token: String = CaptchaTokens.issue()): String? {
            vm.onEmailChange(email)
            vm.onPasswordChange("wrong-pass")
            vm.onCaptchaToken(token)
            vm.submit()
            until { !vm.state.value.submitting }
            return vm.state.value.error
        }
        assertEquals("That email or password doesn't match. Try again.", attempt(taken))
        assertEquals(
            "Verification failed. Please complete the check and try again.",
            attempt(newEmail(), token = "captcha-forged"),
        )
        // In sign-up mode the taken address gives the already-registered message instead of the
        // mismatch.
        vm.toggleMode()
        assertEquals("That email already has an account. Sign in instead.", attempt(taken))
    }
}
