package ch.mibefen.app.ui.nutrition

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing

/** Meal keys as the backend stores them, in the order the chips show them. */
internal val MEAL_KEYS = listOf("breakfast", "lunch", "dinner", "snacks")

/** Nutrition goal keys as the backend stores them. */
internal val GOAL_KEYS = listOf("lose_fat", "maintain", "build_muscle")

/** Chip label for a meal key, e.g. "snacks" → "Snacks". */
internal fun mealChipLabel(key: String): String = keyLabel(key)

/** "build_muscle" → "Build muscle". */
private fun keyLabel(key: String): String = key.replace('_', ' ').replaceFirstChar { it.uppercase() }

/** A single-line number field; the text is kept as typed and parsed by the caller. */
@Composable
internal fun NumBox(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true, shape = Radius.fieldShape,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

/** Wrapping single-choice chips over keys; a null key stands for "None". */
@Composable
internal fun FlowChips(keys: List<String?>, selected: String?, onSelect: (String?) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        keys.forEach { key ->
            FilterChip(
                selected = selected == key,
                onClick = { onSelect(key) },
                label = { Text(key?.let(::keyLabel) ?: "None") },
            )
        }
    }
}
