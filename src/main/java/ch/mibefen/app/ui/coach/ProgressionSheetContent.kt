/*
 * Picks what the progression sheet shows from the ui state: a spinner, an error with retry, the
 * progression body, or an unavailable notice, always followed by a dismiss button. Loading and
 * failure take over only while no data exists, so loaded data stays on screen during a reload or a
 * failed refresh. Retry calls vm.load, and saving goes through vm.save with onPlanChanged.
 */
package ch.mibefen.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ch.mibefen.app.R
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing

// Content of the progression bottom sheet.
@Composable
internal fun ColumnScope.ProgressionSheetContent(
    vm: ProgressionViewModel,
    onPlanChanged: () -> Unit,
    onDismiss: () -> Unit,
    uiState: State<ProgressionUiState>,
) {
    // Reading through the delegate ties this composable to uiState, so it recomposes on each new
    // state.
    val state by uiState
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.xl)
            .padding(bottom = Spacing.xxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.coach_progression_title),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(modifier = Modifier.height(Spacing.md))
        val data = state.data
        // The spinner appears only before any data exists; if data is present, a reload keeps it
        // on screen.
        if (state.loading && data == null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(Spacing.xl),
                horizontalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator()
            }
        } else if (state.failed && data == null) {
            // Remembered per vm, so ErrorRetry keeps the same retry object across recompositions;
            // invoking it calls vm.load().
            val retry = remember(vm) { ProgressionLoadReference(vm) }
            ErrorRetry(retry)
        } else {
            // Data that is not available falls to UnavailableState, as does the case with no data
            // while neither loading nor failed is set.
            if (data != null && data.available) {
                // The save lambda is rebuilt only when vm or onPlanChanged changes; it passes the
                // chosen style to vm.save together with onPlanChanged.
                ProgressionBody(
                    data,
                    state.saving,
                    state.savedCount,
                    state.saveError,
                    remember(vm, onPlanChanged) {
                        { style: String -> vm.save(style, onPlanChanged) }
                    },
                )
            } else {
                UnavailableState()
            }
        }
        Spacer(modifier = Modifier.height(Spacing.lg))
        // Shown in every state, including loading and error; heightIn keeps it at least 48dp tall.
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = Radius.buttonShape,
        ) {
            Text(stringResource(R.string.coach_progression_not_now))
        }
    }
}
