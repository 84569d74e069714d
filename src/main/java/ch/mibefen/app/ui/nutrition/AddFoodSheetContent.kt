/*
 * Renders the add-food sheet as one of three mutually exclusive panels, chosen on each
 * composition: a portion form for a picked search hit, a list of search results, or a manual-entry
 * form. Every input value lives in MutableState objects owned by the caller, so this composable
 * only reads and writes them and never resets them. Actions go to the view model through
 * searchFood, addFoodFromHit or addFood. After a successful add it calls onDismiss. The barcode
 * and photo buttons only set flags and leave it to the caller to show those screens.
 */
package ch.mibefen.app.ui.nutrition

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ch.mibefen.app.R
import ch.mibefen.app.data.FoodSearchHitDto
import ch.mibefen.app.ui.theme.GmcGold
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing
import kotlin.math.roundToInt

/**
 * Add-food bottom sheet content: meal chip selector, food search, barcode and
 * photo entry points, search results, and a manual-entry fallback.
 */
@Composable
internal fun ColumnScope.AddFoodSheetContent(
    state: NutritionUiState,
    model: NutritionViewModel,
    onDismiss: () -> Unit,
    meal: MutableState<String>,
    query: MutableState<String>,
    showScanner: MutableState<Boolean>,
    showPhoto: MutableState<Boolean>,
    selected: MutableState<FoodSearchHitDto?>,
    grams: MutableState<String>,
    name: MutableState<String>,
    cal: MutableState<String>,
    protein: MutableState<String>,
    carbs: MutableState<String>,
    fat: MutableState<String>,
) {
    // Read once per composition: a non-null hit switches the lower part to the portion form, ahead
    // of any search results.
    val dto = selected.value
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .padding(horizontal = Spacing.xl)
            .padding(bottom = Spacing.xxl),
    ) {
        Text(
            stringResource(R.string.log_food),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(Spacing.md))

        // Meal selector.
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            // The chip whose key equals meal.value is highlighted, so if meal.value matches none
            // of MEAL_KEYS, no chip shows as selected; tapping a chip writes its key back into
            // meal.
            MEAL_KEYS.forEach { key ->
                FilterChip(
                    selected = meal.value == key,
                    onClick = { meal.value = key },
                    label = { Text(mealChipLabel(key)) },
                )
            }
        }
        Spacer(Modifier.height(Spacing.md))

        // Food search field; the trailing button runs the search.
        OutlinedTextField(
            value = query.value, onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.search_food)) },
            trailingIcon = {
                Button(
                    onClick = { model.searchFood(query.value.trim()) },
                    modifier = Modifier
                        .padding(end = Spacing.xs)
                        .semantics { contentDescription = "search-food-button" },
                    shape = Radius.buttonShape,
                    colors = ButtonDefaults.buttonColors(containerColor = GmcGold, contentColor = Color.Black),
                ) {
                    // The button sends the query with surrounding spaces trimmed, so "  apple " is
                    // searched as "apple"; results come back through state.searchResults rather
                    // than from this call.
                    Text(stringResource(R.string.search), fontWeight = FontWeight.Bold)
                }
            },
            singleLine = true, shape = Radius.fieldShape,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        )
        Spacer(Modifier.height(Spacing.sm))
        // Barcode + photo entry points.
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // Both buttons take weight(1f), so they split the row evenly and keep at least a 44dp
            // touch height; each only sets its flag to true.
            OutlinedButton(
                onClick = { showScanner.value = true },
                modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                shape = Radius.buttonShape,
            ) { Icon(Icons.Default.Search, null); Spacer(Modifier.width(Spacing.xs)); Text(stringResource(R.string.scan_barcode)) }
            OutlinedButton(
                onClick = { showPhoto.value = true },
                modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                shape = Radius.buttonShape,
            ) { Icon(Icons.Default.PhotoCamera, null); Spacer(Modifier.width(Spacing.xs)); Text(stringResource(R.string.estimate_from_photo)) }
        }

        // The spinner sits above whichever panel follows and does not replace it, so old results
        // or the manual form stay visible while searching.
        if (state.searching) {
            Spacer(Modifier.height(Spacing.md))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.height(18.dp))
                Spacer(Modifier.width(Spacing.sm))
                Text(
                    stringResource(R.string.searching),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Nothing in this composable sets selected back to null, so once a hit is picked the
        // results list stays hidden until the caller clears it.
        if (dto != null) {
            Spacer(Modifier.height(Spacing.md))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = Radius.chipShape,
                color = MaterialTheme.colorScheme.surfaceContainer,
            ) {
                Column(Modifier.padding(Spacing.md)) {
                    Text(dto.name, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(Spacing.sm))
                    OutlinedTextField(
                        value = grams.value, onValueChange = { grams.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Portion (grams)") },
                        singleLine = true, shape = Radius.fieldShape,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                }
            }
            Spacer(Modifier.height(Spacing.md))
            Button(
                onClick = {
                    grams.value.toDoubleOrNull()?.let { g -> model.addFoodFromHit(dto, g, meal.value); onDismiss() }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = Radius.buttonShape,
            ) { Text(stringResource(R.string.add_to_log), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
        } else if (state.searchResults.isNotEmpty()) {
            Spacer(Modifier.height(Spacing.sm))
            // At most the first eight hits are shown; if the search returns 20, hits 9 to 20 are
            // never offered. Tapping a row stores it in selected, which brings up the portion form
            // on the next composition.
            state.searchResults.take(8).forEach { hit ->
                Surface(
                    onClick = { selected.value = hit },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    shape = Radius.chipShape,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Row(
                        Modifier.padding(horizontal = Spacing.md, vertical = Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(hit.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            // Missing calorie or protein values show as 0, and roundToInt rounds
                            // halves upward, so 52.5 kcal reads as 53. Carbs and fat are left out
                            // of this summary line.
                            Text(
                                "${(hit.per100g.calories ?: 0.0).roundToInt()} kcal · ${(hit.per100g.protein ?: 0.0).roundToInt()}g P · per 100g",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Icon(Icons.Default.ChevronRight, null, tint = GmcGold)
                    }
                }
            }
        } else {
            // This form appears both before any search and after a search with no results, since
            // both cases leave selected null and searchResults empty.
            Spacer(Modifier.height(Spacing.lg))
            Text(
                stringResource(R.string.manual_entry).uppercase(),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(Spacing.sm))
            OutlinedTextField(
                value = name.value, onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Food name") },
                singleLine = true, shape = Radius.fieldShape,
            )
            Spacer(Modifier.height(Spacing.sm))
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // Each box writes raw text straight back into its MutableState; numbers are only
                // parsed when the save button is pressed.
                NumBox(cal.value, { cal.value = it }, "kcal", Modifier.weight(1f))
                NumBox(protein.value, { protein.value = it }, stringResource(R.string.protein), Modifier.weight(1f))
            }
            Spacer(Modifier.height(Spacing.sm))
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                NumBox(carbs.value, { carbs.value = it }, stringResource(R.string.carbs), Modifier.weight(1f))
                NumBox(fat.value, { fat.value = it }, stringResource(R.string.fat), Modifier.weight(1f))
            }
            Spacer(Modifier.height(Spacing.md))
            // Carbs or fat alone do not enable saving; at least calories or protein must be
            // non-blank. Non-blank text that is not a number, such as "abc", still enables the
            // button and is later sent as null.
            val canSave = cal.value.isNotBlank() || protein.value.isNotBlank()
            Button(
                onClick = {
                    model.addFood(
                        name = name.value.trim().ifBlank { "Food" },
                        calories = cal.value.toDoubleOrNull(),
                        protein = protein.value.toDoubleOrNull(),
                        carbs = carbs.value.toDoubleOrNull(),
                        fat = fat.value.toDoubleOrNull(),
                        meal = meal.value,
                    )
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = canSave,
                shape = Radius.buttonShape,
            ) { Text(stringResource(R.string.add_to_log), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
        }
    }
}
