package ch.mibefen.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Couleurs sémantiques fonctionnelles qui n'ont pas de rôle M3 standard. */
@Immutable
data class GmcColors(
    val success: Color,
    val onSuccess: Color,
    val successContainer: Color,
    val warning: Color,
    val syncPending: Color,
)
