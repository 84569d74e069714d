package ch.mibefen.app.ui.coach

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ch.mibefen.app.R
import ch.mibefen.app.ui.theme.Spacing

/**
 * Load failure with a retry button. [onRetry] is typed `() -> Any?` because the sheet passes a
 * [ProgressionLoadReference], a function reference whose result type is Any?.
 */
@Composable
internal fun ErrorRetry(onRetry: () -> Any?) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.coach_progression_error),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(Spacing.sm))
        TextButton(onClick = { onRetry() }) {
            Text(stringResource(R.string.coach_progression_retry))
        }
    }
}
