/*
 * Row content for the export button that renders the shared busy label with the export busy flag
 * and the localized export-button text.
 */
package ch.mibefen.app.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ch.mibefen.app.R

internal class ExportBusyLabel(
    private val state: AccountUiState,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        BusyLabel(state.exportBusy, stringResource(R.string.account_export_button))
    }
}
