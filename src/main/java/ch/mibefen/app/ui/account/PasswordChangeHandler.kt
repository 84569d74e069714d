/*
 * Forwards each new password value unchanged to the view model's change handler.
 */
package ch.mibefen.app.ui.account

internal class PasswordChangeHandler(
    private val viewModel: AccountViewModel,
) : (String) -> Unit {

    override fun invoke(value: String) {
        viewModel.onNewPasswordChange(value)
    }
}
