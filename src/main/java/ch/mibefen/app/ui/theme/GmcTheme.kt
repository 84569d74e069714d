package ch.mibefen.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Accès aux tokens du thème de l'application. */
object GmcTheme {
    /**
     * Read-only getter that resolves from LocalGmcColors at the call site.
     */
    val colors: GmcColors
        @Composable @ReadOnlyComposable get() = LocalGmcColors.current
}
