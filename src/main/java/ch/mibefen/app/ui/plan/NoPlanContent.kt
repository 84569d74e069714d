/*
 * Fills the plan screen's body when there is no plan to show, choosing between a load failure and
 * an empty state from state.error alone. The failure branch offers a retry that calls the view
 * model's load again; the empty branch has no button of its own.
 */
package ch.mibefen.app.ui.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import ch.mibefen.app.R
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing

/**
 * Shown when there is no plan to display: a failed first load offers a retry, otherwise the user
 * has no plan (the top bar's "create a new plan" starts one).
 */
@Composable
internal fun NoPlanContent(model: PlanDetailViewModel, state: PlanDetailUiState) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Only the error flag is read from state; with it false the no-plan texts show whatever
        // else the state holds.
        if (state.error) {
            Text(
                stringResource(R.string.plan_load_error),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(Spacing.md))
            // Retry calls model.load() directly; whatever that changes in state decides whether
            // this view stays on screen.
            Button(onClick = { model.load() }, shape = Radius.buttonShape) { Text(stringResource(R.string.plan_retry)) }
        } else {
            // Title and body are centred text, with a smaller sm gap between them than the md gap
            // above the retry button.
            Text(
                stringResource(R.string.plan_no_plan_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(Spacing.sm))
            Text(
                stringResource(R.string.plan_no_plan_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
