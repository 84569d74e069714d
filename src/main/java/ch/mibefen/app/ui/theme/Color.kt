/*
 * Sets out the app's light and dark palettes as two Material 3 color schemes built from literal
 * ARGB values. It also sets out a matching pair of GmcColors for the success, warning and
 * sync-pending roles that Material 3 lacks. Both schemes set the same roles, and both GmcColors
 * sets fill the same five fields.
 */
package ch.mibefen.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Private, so these brand colors reach other code only as the primary role of the light and dark
 * schemes.
 */
private val Cobalt = Color(0xFF2B50E0)
private val CobaltDark = Color(0xFFAAC0FF)

/**
 * Any role not passed here keeps the lightColorScheme default. The surface containers darken step
 * by step from Lowest (pure white) to Highest.
 */
val GmcLightColors: ColorScheme = lightColorScheme(
    primary = Cobalt,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFDDE1FF),
    onPrimaryContainer = Color(0xFF00164F),
    secondary = Color(0xFF585B92),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFE3E0FF),
    onSecondaryContainer = Color(0xFF141634),
    tertiary = Color(0xFF37618E),
    onTertiary = Color(0xFFFFFFFF),
    background = Color(0xFFFAF9F7),
    onBackground = Color(0xFF1A1B1E),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1A1B1E),
    surfaceVariant = Color(0xFFF1F1F3),
    onSurfaceVariant = Color(0xFF46474A),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF6F5F3),
    surfaceContainer = Color(0xFFF0EFED),
    surfaceContainerHigh = Color(0xFFEAE9E7),
    surfaceContainerHighest = Color(0xFFE4E3E1),
    outline = Color(0xFFC6C6C9),
    outlineVariant = Color(0xFFE3E3E5),
    error = Color(0xFFBA362B),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFFFDAD5),
    onErrorContainer = Color(0xFF410001),
    scrim = Color(0xFF000000),
)

/**
 * Here the container ladder runs the other way: Lowest is the darkest and Highest the lightest, so
 * raised containers look lighter on the near-black background.
 */
val GmcDarkColors: ColorScheme = darkColorScheme(
    primary = CobaltDark,
    onPrimary = Color(0xFF04196B),
    primaryContainer = Color(0xFF203B9A),
    onPrimaryContainer = Color(0xFFDDE1FF),
    secondary = Color(0xFFC3C3F0),
    onSecondary = Color(0xFF2B2D52),
    secondaryContainer = Color(0xFF33355E),
    onSecondaryContainer = Color(0xFFE3E0FF),
    tertiary = Color(0xFFA3C9FE),
    onTertiary = Color(0xFF00325A),
    background = Color(0xFF0F1113),
    onBackground = Color(0xFFE4E2E6),
    surface = Color(0xFF14161A),
    onSurface = Color(0xFFE4E2E6),
    surfaceVariant = Color(0xFF1C1F24),
    onSurfaceVariant = Color(0xFFC3C5CD),
    surfaceContainerLowest = Color(0xFF0C0E10),
    surfaceContainerLow = Color(0xFF15171B),
    surfaceContainer = Color(0xFF1A1C21),
    surfaceContainerHigh = Color(0xFF23262C),
    surfaceContainerHighest = Color(0xFF2D3037),
    outline = Color(0xFF3B3E45),
    outlineVariant = Color(0xFF2A2D33),
    error = Color(0xFFFFB4A9),
    onError = Color(0xFF680003),
    errorContainer = Color(0xFF930006),
    onErrorContainer = Color(0xFFFFDAD5),
    scrim = Color(0xFF000000),
)

/**
 * Only success comes with an on-color and a container. Warning and syncPending are single colors
 * with no paired foreground.
 */
val GmcLightSemantic = GmcColors(
    success = Color(0xFF1F8A4C),
    onSuccess = Color(0xFFFFFFFF),
    successContainer = Color(0xFFCDEFD8),
    warning = Color(0xFFB26A00),
    syncPending = Color(0xFF6B6C70),
)

val GmcDarkSemantic = GmcColors(
    success = Color(0xFF74D99B),
    onSuccess = Color(0xFF00391C),
    successContainer = Color(0xFF13512F),
    warning = Color(0xFFF2B450),
    syncPending = Color(0xFF9A9CA3),
)
