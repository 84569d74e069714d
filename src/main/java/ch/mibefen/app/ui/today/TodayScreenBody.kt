/*
 * Lays out the today screen inside the scaffold padding: an optional rest timer bar on top, then
 * one body view chosen from the shared UI state. Taps in the plan content pass the chosen item
 * back by writing it into one of three holders owned by the caller, while retry and summary go
 * straight to the view model.
 */
package ch.mibefen.app.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ch.mibefen.app.data.ItemDto

@Composable
fun TodayScreenBody(
    innerPadding: PaddingValues,
    viewModel: TodayViewModel,
    onStartOnboarding: () -> Unit,
    onOpenPlanDetail: () -> Unit,
    state: State<TodayUiState>,
    loggerFor: MutableState<ItemDto?>,
    techniqueFor: MutableState<ItemDto?>,
    timerFor: MutableState<ItemDto?>,
) {
    Column(
        modifier = Modifier.padding(innerPadding).fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The bar appears whenever a rest timer exists, even while loading or in error; its
        // buttons pass -15 and +30 to adjustRest.
        val restTimer = state.value.restTimer
        if (restTimer != null) {
            RestTimerBar(
                restTimer.remainingSeconds,
                { viewModel.adjustRest(-15) },
                { viewModel.adjustRest(30) },
                viewModel::stopRest
            )
        }

        val today = state.value.today
        // Branch order matters: loading wins even over cached data, and an error shows only when
        // no today data exists, so a failed reload keeps old content.
        when {
            state.value.isLoading -> CenteredSpinner()
            state.value.error != null && today == null ->
                ErrorState(onRetry = { viewModel.load() })
            today != null && today.hasPlan -> {
                TodayContent(
                    today,
                    state.value.logged,
                    viewModel,
                    { loggerFor.value = it },
                    { techniqueFor.value = it },
                    { timerFor.value = it },
                    onOpenPlanDetail,
                    { viewModel.openSummary() }
                )
            }
            else -> NoPlanState(onStartOnboarding = onStartOnboarding)
        }
    }
}
