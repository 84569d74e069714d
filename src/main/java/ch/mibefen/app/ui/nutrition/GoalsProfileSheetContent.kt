/*
 * Renders a scrollable editor for nutrition goals in four sections: goal mode, body profile,
 * manual calorie and macro targets, and fluid target, followed by a done button. Every input reads
 * and writes a MutableState owned by the caller, so edits survive recomposition and the caller
 * sets the starting values. Goal chips call NutritionViewModel at once. The other sections only
 * reach the view model when their own button is pressed. Text fields keep raw strings, which are
 * parsed only when saved, and text that cannot be parsed is passed on as null.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.mibefen.app.R
import ch.mibefen.app.data.NutritionProfileDto
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing

/**
 * Holds only references to caller-owned state and callbacks, so it has no state of its own. It is
 * called like a function from a caller's ColumnScope, and the same MutableState holders must be
 * passed on every composition or edits are lost.
 */
@Suppress("LongParameterList")
internal class GoalsProfileSheetContent(
    private val viewModel: NutritionViewModel,
    private val onDismiss: () -> Unit,
    private val goalState: MutableState<String?>,
    private val sexState: MutableState<String?>,
    private val ageState: MutableState<String>,
    private val heightState: MutableState<String>,
    private val lifestyleState: MutableState<String?>,
    private val profile: NutritionProfileDto,
    private val calState: MutableState<String>,
    private val proState: MutableState<String>,
    private val carState: MutableState<String>,
    private val fatState: MutableState<String>,
    private val fluidState: MutableState<String>,
) {
  /**
   * Makes the given scope the receiver so the body is built as ColumnScope content. The value
   * returned by with is Unit.
   */
  @Composable
  operator fun invoke(scope: ColumnScope) =
      with(scope) {
        // imePadding comes after verticalScroll, so the keyboard inset is added inside the
        // scrolled content. That lets the lowest fields and buttons be scrolled above the keyboard
        // instead of staying hidden under it.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = Spacing.xl)
                .padding(bottom = Spacing.xxl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
          Text(stringResource(R.string.goals_profile), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
          Spacer(Modifier.height(Spacing.lg))

          // --- Goal mode ---
          Text(
              stringResource(R.string.goal_mode).uppercase(),
              color = MaterialTheme.colorScheme.primary,
              style = MaterialTheme.typography.labelMedium,
          )
          Spacer(Modifier.height(Spacing.sm))
          // A null entry is added after the goal keys so there is an option that clears the goal.
          // A pick updates the local state and the view model in the same click, with no separate
          // save step, unlike the sections below.
          FlowChips(GOAL_KEYS + listOf(null), goalState.value) {
            goalState.value = it
            viewModel.setGoal(it)
          }
          Spacer(Modifier.height(Spacing.lg))

          // --- Body profile ---
          Text(
              stringResource(R.string.body_profile).uppercase(),
              color = MaterialTheme.colorScheme.primary,
              style = MaterialTheme.typography.labelMedium,
          )
          Spacer(Modifier.height(Spacing.sm))
          Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // Stores the fixed strings "male" and "female". Neither chip sets the value back to
            // null, so once chosen it can be switched but not cleared here. A null start value
            // shows no chip selected.
            FilterChip(selected = sexState.value == "male", onClick = { sexState.value = "male" }, label = { Text("♂") })
            FilterChip(selected = sexState.value == "female", onClick = { sexState.value = "female" }, label = { Text("♀") })
          }
          Spacer(Modifier.height(Spacing.sm))
          Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // Age and height stay as typed text until the apply button parses them, so partial
            // input such as an empty field never reaches the view model while typing.
            NumBox(ageState.value, { ageState.value = it }, stringResource(R.string.age_label), Modifier.weight(1f))
            NumBox(heightState.value, { heightState.value = it }, stringResource(R.string.height_cm), Modifier.weight(1f))
          }
          Spacer(Modifier.height(Spacing.sm))
          Text(
              stringResource(R.string.lifestyle_label),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.labelMedium,
          )
          Spacer(Modifier.height(Spacing.xs))
          // Only "desk", "mixed" and "physical" are written. Any other stored value shows all
          // three chips unselected.
          Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            FilterChip(
                selected = lifestyleState.value == "desk",
                onClick = { lifestyleState.value = "desk" },
                label = { Text(stringResource(R.string.desk_job)) },
            )
            FilterChip(
                selected = lifestyleState.value == "mixed",
                onClick = { lifestyleState.value = "mixed" },
                label = { Text(stringResource(R.string.mixed_activity)) },
            )
            FilterChip(
                selected = lifestyleState.value == "physical",
                onClick = { lifestyleState.value = "physical" },
                label = { Text(stringResource(R.string.physical_job)) },
            )
          }
          Spacer(Modifier.height(Spacing.md))
          // Each number is parsed with toIntOrNull. "35" becomes 35, but "35.5", "abc" or an empty
          // field becomes null and is passed to saveBodyProfile as null. The target fields are not
          // touched here.
          OutlinedButton(
              onClick = {
                viewModel.saveBodyProfile(
                    sexState.value,
                    ageState.value.toIntOrNull(),
                    heightState.value.toIntOrNull(),
                    lifestyleState.value,
                )
              },
              modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
              shape = Radius.buttonShape,
          ) { Text(stringResource(R.string.apply_recalculate)) }
          Spacer(Modifier.height(Spacing.lg))

          // --- Manual targets ---
          Row(
              Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.SpaceBetween,
              verticalAlignment = Alignment.CenterVertically,
          ) {
            Text(
                stringResource(R.string.manual_targets).uppercase(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            // The revert action appears only when the loaded profile's calorieSource equals
            // "custom". Clicking it blanks the calorie field so the old custom number is not shown
            // again. Protein, carbs and fat keep their text.
            if (profile.calorieSource == "custom") {
              TextButton(onClick = {
                calState.value = ""
                viewModel.usePlanTarget()
              }) { Text(stringResource(R.string.use_plan_target)) }
            }
          }
          Spacer(Modifier.height(Spacing.sm))
          Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            NumBox(calState.value, { calState.value = it }, stringResource(R.string.target_calories), Modifier.weight(1f))
            NumBox(proState.value, { proState.value = it }, stringResource(R.string.protein), Modifier.weight(1f))
          }
          Spacer(Modifier.height(Spacing.sm))
          Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            NumBox(carState.value, { carState.value = it }, stringResource(R.string.carbs), Modifier.weight(1f))
            NumBox(fatState.value, { fatState.value = it }, stringResource(R.string.fat), Modifier.weight(1f))
          }
          Spacer(Modifier.height(Spacing.md))
          OutlinedButton(
              onClick = {
                viewModel.saveTargets(
                    calState.value.toDoubleOrNull(),
                    proState.value.toDoubleOrNull(),
                    carState.value.toDoubleOrNull(),
                    fatState.value.toDoubleOrNull(),
                )
              },
              modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
              shape = Radius.buttonShape,
          ) { Text(stringResource(R.string.save_custom_targets)) }
          Spacer(Modifier.height(Spacing.lg))

          // --- Fluid target ---
          Text(
              stringResource(R.string.fluid_target).uppercase(),
              color = MaterialTheme.colorScheme.primary,
              style = MaterialTheme.typography.labelMedium,
          )
          Spacer(Modifier.height(Spacing.sm))
          Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            NumBox(fluidState.value, { fluidState.value = it }, stringResource(R.string.fluid_target), Modifier.weight(1f))
            // Unlike the macro targets, fluid is parsed as an integer. "2000" becomes 2000, but
            // "2.5" becomes null.
            Button(
                onClick = { viewModel.setFluidTarget(fluidState.value.toIntOrNull()) },
                modifier = Modifier.heightIn(min = 44.dp),
                shape = Radius.buttonShape,
            ) { Text(stringResource(R.string.save_gen)) }
          }
          Spacer(Modifier.height(Spacing.md))
          // Only calls onDismiss. Body, target and fluid edits that were not saved with their own
          // buttons are not sent to the view model, though they remain in the caller's state
          // holders.
          Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = Radius.buttonShape) {
            Text(stringResource(R.string.done))
          }
        }
      }
}
