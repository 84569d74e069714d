/*
 * Forwards each new email value unchanged to the view model's change handler.
 */
package ch.mibefen.app.ui.account

internal class EmailChangeHandler(
    private val viewModel: AccountViewModel,
) : (String) -> Unit {

    override fun invoke(value: String) {
        viewModel.onNewEmailChange(value)
    }
}
