package ch.mibefen.app.ui.today

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ch.mibefen.app.R
import ch.mibefen.app.data.ExerciseHistoryStore
import ch.mibefen.app.data.ItemDto
import ch.mibefen.app.ui.coach.ProgressionSheetContent
import ch.mibefen.app.ui.coach.ProgressionViewModel
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.whatsnew.WhatsNewAction

/**
 * Today (home): the top bar with What's new, the day's plan ([TodayScreenBody]) and the overlays
 * its item callbacks open: the set logger, the technique demo, the interval timer and, from the
 * logger, the item's progression sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodayScreen(
    onStartOnboarding: () -> Unit,
    onOpenPlanDetail: () -> Unit,
    onOpenWhatsNew: () -> Unit,
    viewModel: TodayViewModel = viewModel(),
) {
    // Kept as State, not a value, so the body reads the latest value when it recomposes.
    val state = viewModel.state.collectAsStateWithLifecycle()
    // These three are handed to the body as MutableState, so its item callbacks open the overlays
    // below by setting them.
    val loggerFor = remember { mutableStateOf<ItemDto?>(null) }
    val techniqueFor = remember { mutableStateOf<ItemDto?>(null) }
    val timerFor = remember { mutableStateOf<ItemDto?>(null) }
    var progressionFor by remember { mutableStateOf<ItemDto?>(null) }
    // Differs for every opening of the progression sheet and keys its ViewModel, so each opening
    // loads afresh.
    var progressionOpenings by rememberSaveable { mutableIntStateOf(0) }

    // TodayViewModel keeps its ExerciseHistoryStore private; the logger reads the same store.
    val context = LocalContext.current
    // Remembered without a key: one store for as long as this screen stays composed.
    val history = remember { ExerciseHistoryStore(context.applicationContext) }

    // The pending-sync count and the rest timer bar are shown by the body (TodayContent and
    // TodayScreenBody), so the top bar carries only the title and What's new.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.today_title)) },
                actions = { WhatsNewAction(onClick = onOpenWhatsNew) },
            )
        },
    ) { innerPadding ->
        TodayScreenBody(
            innerPadding,
            viewModel,
            onStartOnboarding,
            onOpenPlanDetail,
            state,
            loggerFor,
            techniqueFor,
            timerFor,
        )
    }

    // Opening the progression closes the logger first and bumps the counter, so the sheet gets a
    // new ViewModel key.
    loggerFor.value?.let { item ->
        SetLoggerSheet(
            item = item,
            viewModel = viewModel,
            lastSetsOf = history::lastSets,
            onOpenProgression = {
                loggerFor.value = null
                progressionOpenings++
                progressionFor = item
            },
            onDismiss = { loggerFor.value = null },
        )
    }

    progressionFor?.let { item ->
        // The today feed carries no plan id; a null plan id lets the backend use the active plan.
        val vm: ProgressionViewModel = viewModel(key = "progression-${item.id}-$progressionOpenings", factory = ProgressionViewModel.factory(item.id, null))
        val progressionState = vm.state.collectAsStateWithLifecycle()
        ModalBottomSheet(
            onDismissRequest = { progressionFor = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            shape = RoundedCornerShape(topStart = Radius.sheet, topEnd = Radius.sheet),
        ) {
            ProgressionSheetContent(
                vm,
                onPlanChanged = { viewModel.load(isRefresh = true) },
                onDismiss = { progressionFor = null },
                uiState = progressionState,
            )
        }
    }

    // Closing the sheet clears the state, which removes the sheet from composition.
    techniqueFor.value?.let { item ->
        TechniqueSheet(item = item, onDismiss = { techniqueFor.value = null })
    }

    timerFor.value?.let { item ->
        // The timer hands back no values: logging its result opens the item's logger, where the
        // free-text actuals are entered.
        IntervalTimerSheet(
            item = item,
            onLogResult = {
                timerFor.value = null
                loggerFor.value = item
            },
            onDismiss = { timerFor.value = null },
        )
    }
}
