package ch.mibefen.app.ui.auth

/**
 * Form state for the login screen; every change goes through copy() so the StateFlow always emits
 * a new value.
 */
data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val mode: AuthMode = AuthMode.SignIn,
    val submitting: Boolean = false,
    val error: String? = null,
    /** Non-error success notice (e.g. "check your email") shown after sign-up or a reset request. */
    val notice: String? = null,
    /** CAPTCHA verification token; required for sign-in/up. */
    val captchaToken: String? = null,
    /** Bumped to reset the CAPTCHA widget; tokens are single-use. */
    val captchaEpoch: Int = 0,
) {
    /**
     * The six-character minimum only gates the button; the server may apply its own rules.
     */
    val fieldsValid: Boolean get() = email.isNotBlank() && password.length >= 6
    /** Auth is enabled only once a verification token has been issued. */
    val canSubmit: Boolean get() = fieldsValid && captchaToken != null && !submitting
}
