/*
 * Renders a full-screen centred prompt with a title and one button, and keeps no state of its own.
 * The button only forwards to onStartOnboarding, so the caller decides where a tap leads.
 */
package ch.mibefen.app.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ch.mibefen.app.R
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing

/** No active plan: the way into onboarding. */
@Composable
fun NoPlanState(onStartOnboarding: () -> Unit) {
    // The column fills the given space and centres both ways, so the prompt sits in the middle of
    // the area left for it.
    Column(
        Modifier.fillMaxSize().padding(Spacing.xxl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.review_no_plan_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(Spacing.lg))
        // Each tap calls onStartOnboarding once. This button is the screen's only way onward.
        Button(onClick = onStartOnboarding, shape = Radius.buttonShape) {
            Text(stringResource(R.string.create_a_new_plan))
        }
    }
}
