package ch.mibefen.app.ui.coach

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.mibefen.app.R
import ch.mibefen.app.data.ProgressionDto
import ch.mibefen.app.data.ProgressionOptionDto
import ch.mibefen.app.ui.theme.GmcTheme
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing

/**
 * The loaded progression picture: the item, how it progresses now, and one card per style. Tapping
 * a style other than the current one calls [onPick] with its style key; taps are off while saving.
 */
@Composable
internal fun ProgressionBody(
    data: ProgressionDto,
    saving: Boolean,
    savedCount: Int?,
    saveError: Boolean,
    onPick: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        if (data.itemName.isNotBlank()) {
            Text(data.itemName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(Spacing.xs))
        }
        if (data.summary.isNotBlank()) {
            Text(
                data.summary,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(Spacing.md))
        }
        data.options.forEach { option ->
            Spacer(Modifier.height(Spacing.sm))
            OptionCard(option, enabled = !saving && !option.isCurrent, onClick = { onPick(option.style) })
        }
        Spacer(Modifier.height(Spacing.md))
        // Saving, a failed save and the last save's result share one status line.
        when {
            saving -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
            saveError -> Text(
                stringResource(R.string.coach_progression_save_error),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
            savedCount != null -> Text(
                stringResource(R.string.coach_progression_saved, savedCount),
                style = MaterialTheme.typography.bodyMedium,
                color = GmcTheme.colors.success,
            )
        }
    }
}

@Composable
private fun OptionCard(option: ProgressionOptionDto, enabled: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.cardShape,
        color = if (option.isCurrent) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(Spacing.md)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    option.label.ifBlank { option.style },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                if (option.isCoachPick) {
                    Spacer(Modifier.width(Spacing.sm))
                    Text(
                        stringResource(R.string.coach_progression_coach_pick),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                if (option.isCurrent) {
                    Spacer(Modifier.width(Spacing.sm))
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = stringResource(R.string.coach_progression_current),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            if (option.what.isNotBlank()) {
                Spacer(Modifier.height(Spacing.xs))
                Text(
                    option.what,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
