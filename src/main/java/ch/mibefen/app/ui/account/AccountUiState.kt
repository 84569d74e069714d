/*
 * Holds the account screen's state: separate fields for the password, email, export and Google
 * sign-in sections, plus two derived flags that say whether a submit can start.
 */
package ch.mibefen.app.ui.account

data class AccountUiState(
    val email: String? = null,

    val newPassword: String = "",
    val confirmPassword: String = "",
    val passwordBusy: Boolean = false,
    val passwordErrorRes: Int? = null,
    val passwordChanged: Boolean = false,

    val newEmail: String = "",
    val emailBusy: Boolean = false,
    val emailErrorRes: Int? = null,
    val pendingEmail: String? = null,

    val exportBusy: Boolean = false,
    val exportFailed: Boolean = false,

    val googleEnabled: Boolean = false,
    val googleBusy: Boolean = false
) {
    /**
     * Only checks that no request is running and both fields are non-blank; the view model
     * validates length and matching later.
     */
    val canSubmitPassword: Boolean
        get() = !passwordBusy &&
            newPassword.isNotBlank() &&
            confirmPassword.isNotBlank()

    val canSubmitEmail: Boolean
        get() = !emailBusy && newEmail.isNotBlank()
}
