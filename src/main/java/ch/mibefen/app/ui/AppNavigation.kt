package ch.mibefen.app.ui

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import ch.mibefen.app.R
import ch.mibefen.app.data.AuthRepository
import ch.mibefen.app.ui.account.AccountScreen
import ch.mibefen.app.ui.auth.LoginScreen
import ch.mibefen.app.ui.nutrition.NutritionScreen
import ch.mibefen.app.ui.onboarding.OnboardingScreen
import ch.mibefen.app.ui.plan.PlanDetailScreen
import ch.mibefen.app.ui.plan.PlanDetailViewModel
import ch.mibefen.app.ui.progress.ProgressScreen
import ch.mibefen.app.ui.progress.ProgressViewModel
import ch.mibefen.app.ui.review.ReviewScreen
import ch.mibefen.app.ui.settings.SettingsScreen
import ch.mibefen.app.ui.today.TodayScreen
import ch.mibefen.app.ui.today.TodayViewModel
import ch.mibefen.app.ui.whatsnew.WhatsNewScreen
import io.github.jan.supabase.auth.status.SessionStatus

/**
 * The app's navigation, plain Compose state: the login screen while signed out; signed in, the
 * Today, Nutrition and Progress tabs, with the screens they open stacked over them. The system
 * back closes the top screen.
 */
@Composable
fun AppNavigation() {
    val auth = remember { AuthRepository() }
    val status by auth.sessionStatus.collectAsStateWithLifecycle()
    when (status) {
        SessionStatus.Initializing -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        is SessionStatus.Authenticated -> SessionScoped(signedIn = true) { SignedInApp() }
        else -> SessionScoped(signedIn = false) { LoginScreen() }
    }
}

private enum class Tab { Today, Nutrition, Progress }

private enum class Dest { Onboarding, PlanDetail, Review, Settings, Account, WhatsNew }

/**
 * An opened screen; [n] differs for every opening and keys its ViewModel, so each opening starts
 * afresh. [planId] is the plan that a plan screen or a review shows (null: the current plan).
 */
private data class Entry(val dest: Dest, val n: Int, val planId: String? = null)

private val StackSaver = listSaver<SnapshotStateList<Entry>, Any?>(
    save = { stack -> stack.flatMap { listOf(it.dest.ordinal, it.n, it.planId) } },
    restore = { saved ->
        saved.chunked(3).map { (d, n, p) -> Entry(Dest.entries[d as Int], n as Int, p as String?) }.toMutableStateList()
    },
)

@Composable
private fun SignedInApp() {
    var tab by rememberSaveable { mutableStateOf(Tab.Today) }
    val stack = rememberSaveable(saver = StackSaver) { mutableStateListOf() }
    var openings by rememberSaveable { mutableIntStateOf(0) }
    // The same model TodayScreen shows; held here so the plan screens can make Today reload.
    val today: TodayViewModel = viewModel()
    // Keeps each tab's saved state (e.g. scroll positions) while another tab or screen is shown.
    val tabStates = rememberSaveableStateHolder()

    fun open(dest: Dest, planId: String? = null) {
        stack += Entry(dest, ++openings, planId)
    }

    fun back() {
        val left = stack.removeAt(stack.lastIndex)
        when (left.dest) {
            // The review may have changed its plan: the plan screen under it is opened afresh, on
            // the reviewed plan (on the current one once the review has started the next block).
            Dest.Review -> if (stack.lastOrNull()?.dest == Dest.PlanDetail) {
                stack[stack.lastIndex] = Entry(Dest.PlanDetail, ++openings, left.planId)
            }
            // Pause, resume or a new block change today's session.
            Dest.PlanDetail -> today.load()
            else -> Unit
        }
    }

    // Today selected again shows current data: a session finished or a plan archived meanwhile.
    fun select(t: Tab) {
        if (t == Tab.Today && tab != t) today.load()
        tab = t
    }

    // After a new plan is activated: back to Today, which loads it.
    fun toToday() {
        stack.clear()
        tab = Tab.Today
        today.load()
    }

    BackHandler(enabled = stack.isNotEmpty()) { back() }
    BackHandler(enabled = stack.isEmpty() && tab != Tab.Today) { select(Tab.Today) }

    val top = stack.lastOrNull()
    if (top != null) {
        key(top.n) {
            when (top.dest) {
                Dest.Onboarding -> OnboardingScreen(
                    onBack = ::back,
                    onDone = ::toToday,
                    viewModel = viewModel(key = "onboarding-${top.n}"),
                )
                Dest.PlanDetail -> {
                    val app = LocalContext.current.applicationContext as Application
                    val model = viewModel(key = "plan-${top.n}") { PlanDetailViewModel(app, top.planId) }
                    PlanDetailScreen(
                        onBack = ::back,
                        onDeleted = ::back,
                        onOpenReview = { open(Dest.Review, model.state.value.plan?.planId) },
                        onCreateNewPlan = { open(Dest.Onboarding) },
                        model = model,
                    )
                }
                Dest.Review -> ReviewScreen(
                    planId = top.planId,
                    onBack = ::back,
                    onNextBlockStarted = {
                        stack[stack.lastIndex] = top.copy(planId = null)
                        back()
                    },
                    viewModel = viewModel(key = "review-${top.n}"),
                )
                Dest.Settings -> SettingsScreen(
                    onBack = ::back,
                    onOpenAccount = { open(Dest.Account) },
                    viewModel = viewModel(key = "settings-${top.n}"),
                )
                Dest.Account -> AccountScreen(onBack = ::back, viewModel = viewModel(key = "account-${top.n}"))
                Dest.WhatsNew -> WhatsNewScreen(onBack = ::back, model = viewModel(key = "whats-new-${top.n}"))
            }
        }
        return
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                Tab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { select(t) },
                        icon = {
                            Icon(
                                when (t) {
                                    Tab.Today -> Icons.Filled.Today
                                    Tab.Nutrition -> Icons.Filled.Restaurant
                                    Tab.Progress -> Icons.AutoMirrored.Filled.ShowChart
                                },
                                contentDescription = null,
                            )
                        },
                        label = {
                            Text(
                                stringResource(
                                    when (t) {
                                        Tab.Today -> R.string.today_title
                                        Tab.Nutrition -> R.string.tab_nutrition
                                        Tab.Progress -> R.string.progress_title
                                    },
                                ),
                            )
                        },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).consumeWindowInsets(padding)) {
            tabStates.SaveableStateProvider(tab.name) {
                when (tab) {
                    Tab.Today -> TodayScreen(
                        onStartOnboarding = { open(Dest.Onboarding) },
                        onOpenPlanDetail = { open(Dest.PlanDetail) },
                        onOpenWhatsNew = { open(Dest.WhatsNew) },
                        viewModel = today,
                    )
                    Tab.Nutrition -> NutritionScreen()
                    Tab.Progress -> {
                        val progress: ProgressViewModel = viewModel()
                        // Shown again (its tab selected, or back from a screen it opened): reloaded,
                        // unless its first load is still under way.
                        LaunchedEffect(progress) { if (!progress.state.value.loading) progress.load() }
                        ProgressScreen(onOpenSettings = { open(Dest.Settings) }, viewModel = progress)
                    }
                }
            }
        }
    }
}

/**
 * The ViewModels of one side of the sign-in: the login screen's, or the signed-in app's. They are
 * dropped when the user signs in or out, so a new sign-in starts with an empty form and no earlier
 * account's data stays on screen. Held in the activity's store, so they outlive a recreation.
 */
internal class SessionViewModels : ViewModel() {
    val store = ViewModelStore()
    var signedIn: Boolean? = null

    override fun onCleared() = store.clear()
}

@Composable
private fun SessionScoped(signedIn: Boolean, content: @Composable () -> Unit) {
    val activity = checkNotNull(LocalViewModelStoreOwner.current) as HasDefaultViewModelProviderFactory
    val holder: SessionViewModels = viewModel()
    val owner = remember(holder, signedIn) {
        if (holder.signedIn != signedIn) {
            holder.store.clear()
            holder.signedIn = signedIn
        }
        object : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
            override val viewModelStore get() = holder.store
            override val defaultViewModelProviderFactory get() = activity.defaultViewModelProviderFactory
            override val defaultViewModelCreationExtras get() = activity.defaultViewModelCreationExtras
        }
    }
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
}
