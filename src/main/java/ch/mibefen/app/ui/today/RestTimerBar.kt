/*
 * Draws a full-width bar on the primary container with the rest countdown as minutes and seconds,
 * followed by three text buttons. It owns no timer: it only renders the remainingSeconds it is
 * given and passes taps to the three callbacks. The caller therefore runs the countdown and
 * decides what each adjustment does.
 */
package ch.mibefen.app.ui.today

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ch.mibefen.app.R
import ch.mibefen.app.ui.theme.Spacing

/** The live rest countdown with its −15 s / +30 s adjustments and skip. */
@Composable
fun RestTimerBar(
    remainingSeconds: Int,
    onSubtract: () -> Unit,
    onAdd: () -> Unit,
    onSkip: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.phase_rest), style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.width(Spacing.sm))
            // Minutes come from integer division and seconds from the remainder, zero-padded to
            // two digits: 95 gives 1:35 and 5 gives 0:05. weight(1f) lets the time take the free
            // width, which pushes the buttons to the right edge.
            Text(
                "%d:%02d".format(remainingSeconds / 60, remainingSeconds % 60),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // The −15s and +30s labels are fixed text. How far the rest actually moves is whatever
            // the caller's lambda does; in the logger sheet it passes −15 and 30 to adjustRest.
            TextButton(onClick = onSubtract) { Text("−15s") }
            TextButton(onClick = onAdd) { Text("+30s") }
            TextButton(onClick = onSkip) { Text(stringResource(R.string.today_rest_skip)) }
        }
    }
}
