package ch.mibefen.app.ui.plan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ch.mibefen.app.data.Analytics
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.PlanRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Laedt den Trainingsplan fuer die Detailansicht.
 *
 * [pinnedPlanId] haelt den zuletzt gewaehlten Plan, anfangs [planId]. Nach jedem erfolgreichen
 * [load] wird er aus der `planId` der Antwort uebernommen (leer → null).
 */
class PlanDetailViewModel @JvmOverloads constructor(app: Application, planId: String? = null) : AndroidViewModel(app) {
    private val repo = PlanRepository()
    private val prefs = AppPreferences(app)
    private val _state = MutableStateFlow(PlanDetailUiState())
    val state: StateFlow<PlanDetailUiState> = _state.asStateFlow()

    /** Angepinnter Plan fuer die kommenden [load]-Aufrufe. */
    private var pinnedPlanId: String? = planId

    /** Counts the loads; only the latest one applies its reply. */
    private var loadSeq = 0

    /**
     * The first load runs with the given plan, or with pinnedPlanId null, leaving the plan choice
     * to the repository.
     */
    init { load() }

    fun load() {
        // Loading is set only when no plan is held, so a reload keeps the current plan visible
        // instead of blanking it.
        _state.update { it.copy(loading = it.plan == null, error = false) }
        val seq = ++loadSeq
        viewModelScope.launch {
            runCatching {
                val locale = prefs.locale.first()
                repo.detail(locale, planId = pinnedPlanId)
            }.onSuccess { p ->
                // A newer load (e.g. a switch) has started meanwhile: this older reply is dropped.
                if (seq != loadSeq) return@launch
                // Effektive Auswahl aus der Antwort uebernehmen.
                pinnedPlanId = p.planId?.takeIf { it.isNotBlank() }
                _state.update { it.copy(loading = false, plan = p, error = false) }
            }.onFailure {
                if (seq != loadSeq) return@launch
                // Fehler nur anzeigen, wenn nichts im State — sonst den alten Plan
                // weiterhalten (z.B. nach pause/delete).
                _state.update { s -> s.copy(loading = false, error = s.plan == null) }
            }
        }
    }

    /** Explizit auf einen bestimmten Plan wechseln. */
    fun switchTo(planId: String) {
        // Switching to the already pinned plan is a no-op and keeps the shown plan.
        if (planId == pinnedPlanId) return
        pinnedPlanId = planId
        // Clearing the plan first means load shows loading, and an error on failure, rather than
        // keeping the previous plan.
        _state.update { it.copy(loading = true, plan = null) }
        load()
    }

    /** Laedt die Planliste in den State; bei Fehler eine leere Liste. */
    fun loadPlans() {
        viewModelScope.launch {
            val plans = runCatching { repo.plans() }.getOrDefault(emptyList())
            _state.update { it.copy(plans = plans) }
        }
    }

    private fun manage(action: String, event: String) {
        // Without a loaded plan or its planId nothing is sent and busy stays false.
        val id = _state.value.plan?.planId ?: return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // A failed action is swallowed; the reload and the list refresh still run, and the
            // analytics event is recorded only when the action succeeded.
            if (runCatching { repo.manage(action, id) }.getOrDefault(false)) Analytics.capture(event)
            _state.update { it.copy(busy = false) }
            load()
            loadPlans() // Plan-Liste ebenfalls aktualisieren
        }
    }

    fun pause() = manage("pause", "plan_paused")
    fun resume() = manage("resume", "plan_resumed")

    /** Löscht den Plan; ruft [onDeleted] wenn erfolgreich. */
    fun delete(onDeleted: () -> Unit) {
        val id = _state.value.plan?.planId ?: return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // A thrown error counts as not deleted, so onDeleted runs only when manage returns
            // true.
            val ok = runCatching { repo.manage("delete", id) }.getOrDefault(false)
            _state.update { it.copy(busy = false) }
            // On failure busy is cleared but the plan is not reloaded and no error is shown.
            if (ok) {
                Analytics.capture("plan_deleted")
                onDeleted()
            }
        }
    }
}
