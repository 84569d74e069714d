package ch.mibefen.app.ui.whatsnew

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.BffClient
import ch.mibefen.app.data.WhatsNewDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives the What's-new dot: unread while the feed reports a newer revision than the one last
 * seen. Opening the feed stores its revision as seen, which turns the dot off.
 */
class WhatsNewBadgeViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = AppPreferences(app)

    /** The feed's revision; stays 0 (never unread) until the feed answers, or when it fails. */
    private val revision = MutableStateFlow(0)

    /**
     * False until both flows emit. Kept for 5 seconds after the last collector leaves, so a quick
     * configuration change does not restart it.
     */
    val hasUnread: StateFlow<Boolean> = combine(revision, prefs.whatsNewSeenRevision) { latest, seen -> latest > seen }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    init {
        // Fetched once per ViewModel. A failed fetch leaves the revision at 0, so the dot stays
        // off.
        viewModelScope.launch {
            runCatching {
                // The locale is read once at fetch time; a later change does not refetch.
                val locale = prefs.locale.first()
                BffClient.getJson<WhatsNewDto>("/api/mobile/v1/whats-new", mapOf("locale" to locale))
            }.onSuccess { revision.value = it.revision }
        }
    }
}
