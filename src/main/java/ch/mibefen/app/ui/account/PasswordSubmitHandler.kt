/*
 * Zero-argument callback that asks the view model to submit the new password.
 */
package ch.mibefen.app.ui.account

internal class PasswordSubmitHandler(
    private val viewModel: AccountViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.submitPassword()
    }
}
