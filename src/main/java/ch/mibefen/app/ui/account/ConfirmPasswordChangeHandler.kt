/*
 * Passes each new confirm-password value, unchanged, to the view model.
 */
package ch.mibefen.app.ui.account

internal class ConfirmPasswordChangeHandler(
    private val viewModel: AccountViewModel,
) : (String) -> Unit {

    override fun invoke(value: String) {
        viewModel.onConfirmPasswordChange(value)
    }
}
