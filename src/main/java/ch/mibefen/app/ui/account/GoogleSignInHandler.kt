/*
 * Zero-argument callback that starts the view model's Google sign-in when it is invoked.
 */
package ch.mibefen.app.ui.account

internal class GoogleSignInHandler(
    private val viewModel: AccountViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.signInWithGoogle()
    }
}
