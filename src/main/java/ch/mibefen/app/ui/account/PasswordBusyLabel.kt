/*
 * Row content for the password update button that renders the shared busy label with the password
 * busy flag and the localized update-password text.
 */
package ch.mibefen.app.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ch.mibefen.app.R

internal class PasswordBusyLabel(
    private val state: AccountUiState,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        BusyLabel(state.passwordBusy, stringResource(R.string.account_update_password))
    }
}
