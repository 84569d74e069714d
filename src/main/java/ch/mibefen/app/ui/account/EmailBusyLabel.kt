/*
 * Row content for the email update button that renders the shared busy label with the email busy
 * flag and the localized update-email text.
 */
package ch.mibefen.app.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ch.mibefen.app.R

internal class EmailBusyLabel(
    private val state: AccountUiState,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        BusyLabel(state.emailBusy, stringResource(R.string.account_update_email))
    }
}
