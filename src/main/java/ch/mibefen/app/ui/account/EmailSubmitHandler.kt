/*
 * Zero-argument callback that asks the view model to submit the email change.
 */
package ch.mibefen.app.ui.account

internal class EmailSubmitHandler(
    private val viewModel: AccountViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.submitEmail()
    }
}
