/*
 * Row content for the Google button that renders the shared busy label with the Google busy flag
 * and the localized continue-with-Google text.
 */
package ch.mibefen.app.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ch.mibefen.app.R

internal class GoogleBusyLabel(
    private val state: AccountUiState,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        BusyLabel(state.googleBusy, stringResource(R.string.account_continue_google))
    }
}
