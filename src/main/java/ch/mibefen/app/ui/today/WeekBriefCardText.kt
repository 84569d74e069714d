/*
 * Shows the week brief as medium body text with medium padding, colored to sit on the theme's
 * primary container color.
 */
package ch.mibefen.app.ui.today

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ch.mibefen.app.ui.theme.Spacing

@Composable
fun WeekBriefCardText(text: String) {
    Text(text, modifier = Modifier.padding(Spacing.md), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodyMedium)
}
