/*
 * Holds the login screen's state in one StateFlow and changes it only through copy-based updates.
 * Field edits and CAPTCHA callbacks update fields directly, while submit and requestPasswordReset
 * set submitting, call AuthRepository in viewModelScope and then write the outcome back. After
 * each completed sign-up, failure or reset request, the token is cleared and captchaEpoch is
 * increased, so the next attempt needs a new token. Repository exceptions are turned into short
 * user messages by matching text.
 */
package ch.mibefen.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.mibefen.app.data.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(
    private val auth: AuthRepository = AuthRepository(),
) : ViewModel() {

    /**
     * The only mutable copy of the state; the screen sees it read-only through state.
     */
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /**
     * Any edit clears a shown error, but a notice stays until the next submit or mode toggle.
     */
    fun onEmailChange(v: String) = _state.update { it.copy(email = v, error = null) }
    fun onPasswordChange(v: String) = _state.update { it.copy(password = v, error = null) }

    fun onCaptchaToken(t: String) =
        _state.update { it.copy(captchaToken = t, error = null) }

    /**
     * Dropping the token makes canSubmit false until the widget issues a new one.
     */
    fun onCaptchaError() =
        _state.update { it.copy(captchaToken = null) }

    /** Tokens are single-use: force a fresh widget after any auth attempt. */
    private fun resetCaptcha() =
        _state.update { it.copy(captchaToken = null, captchaEpoch = it.captchaEpoch + 1) }

    fun toggleMode() = _state.update {
        it.copy(
            mode = if (it.mode == AuthMode.SignIn) AuthMode.SignUp else AuthMode.SignIn,
            error = null,
            notice = null,
        )
    }

    /**
     * Reads a snapshot once, so the request uses the values as they were at the tap.
     */
    fun submit() {
        val s = _state.value
        val captcha = s.captchaToken
        // canSubmit already requires a token; the local check lets captcha be used as a non-null
        // String.
        if (!s.canSubmit || captcha == null) return
        // Setting submitting before launching makes a second tap fail canSubmit while the call
        // runs.
        _state.update { it.copy(submitting = true, error = null, notice = null) }
        viewModelScope.launch {
            runCatching {
                if (s.mode == AuthMode.SignIn) {
                    auth.signIn(s.email.trim(), s.password, captcha)
                } else {
                    // After sign-up, switch back to sign-in with the password
                    // cleared and ask the user to confirm their email first.
                    auth.signUp(s.email.trim(), s.password, captcha)
                    _state.update {
                        it.copy(
                            password = "",
                            mode = AuthMode.SignIn,
                            submitting = false,
                            notice = "Check your email to confirm your account, then sign in.",
                            captchaToken = null,
                            captchaEpoch = it.captchaEpoch + 1,
                        )
                    }
                }
            }.onFailure { e ->
                _state.update {
                    // Any thrown exception lands here, including one from signUp, and also forces
                    // a new CAPTCHA.
                    it.copy(
                        submitting = false,
                        error = friendlyMessage(e),
                        captchaToken = null,
                        captchaEpoch = it.captchaEpoch + 1,
                    )
                }
            }
        }
    }

    /** Send a password-reset email to the typed address. */
    fun requestPasswordReset() {
        val s = _state.value
        val captcha = s.captchaToken
        // Unlike submit, this does not check the password or mode.
        if (s.email.isBlank() || captcha == null || s.submitting) return
        _state.update { it.copy(submitting = true, error = null, notice = null) }
        viewModelScope.launch {
            // Any failure is swallowed, so the update below runs in every case.
            runCatching { auth.resetPassword(s.email.trim(), captcha) }
            // Neutral message regardless of outcome — never
            // confirm whether an account exists for the address.
            _state.update {
                it.copy(
                    submitting = false,
                    notice = "If that email has an account, a reset link is on its way.",
                    captchaToken = null,
                    captchaEpoch = it.captchaEpoch + 1,
                )
            }
        }
    }

    /**
     * Branches are checked in order and the first match wins: "Invalid login credentials" gives
     * the mismatch text, while a message with both "captcha" and "network" gives the verification
     * text. A null message becomes empty and falls to the default.
     */
    private fun friendlyMessage(t: Throwable): String {
        val msg = t.message.orEmpty()
        return when {
            msg.contains("captcha", ignoreCase = true) ->
                "Verification failed. Please complete the check and try again."
            msg.contains("Invalid login", ignoreCase = true) ||
                msg.contains("invalid_grant", ignoreCase = true) ||
                msg.contains("invalid_credentials", ignoreCase = true) ->
                "That email or password doesn't match. Try again."

            msg.contains("already registered", ignoreCase = true) ||
                msg.contains("already been registered", ignoreCase = true) ->
                "That email already has an account. Sign in instead."

            msg.contains("Email not confirmed", ignoreCase = true) ->
                "Please confirm your email first — check your inbox."

            // Matching "host" also covers messages such as an unresolved host name.
            msg.contains("network", ignoreCase = true) || msg.contains("host", ignoreCase = true) ->
                "Can't reach the server. Check your connection."

            else -> "Something went wrong. Please try again."
        }
    }
}
