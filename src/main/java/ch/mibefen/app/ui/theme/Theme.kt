package ch.mibefen.app.ui.theme

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Spacing scale shared by every screen. */
object Spacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
    val xxxl = 48.dp
}

/** Corner radii and the shapes built from them. */
object Radius {
    val card = 16.dp
    val sheet = 24.dp
    val buttonShape = RoundedCornerShape(12.dp)
    val cardShape = RoundedCornerShape(card)
    /**
     * An int here is a percentage of the shorter side, so 50 makes a pill whatever the chip's
     * size.
     */
    val chipShape = RoundedCornerShape(50)
    val fieldShape = RoundedCornerShape(12.dp)
}

/** Accent for the nutrition call-to-action; black text reads on it in both themes. */
val GmcGold = Color(0xFFE8B931)

/**
 * Read outside GmcTheme, this gives the light semantic colours. Being static, changing it
 * recomposes the whole provided subtree, which suits a value that only flips with the theme.
 */
val LocalGmcColors = staticCompositionLocalOf { GmcLightSemantic }

/** The app theme: Material 3 roles plus the semantic [GmcColors]. */
@Composable
fun GmcTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // The Material scheme and the semantic colours switch on the same flag, so the two sets never
    // mix light and dark.
    CompositionLocalProvider(LocalGmcColors provides if (darkTheme) GmcDarkSemantic else GmcLightSemantic) {
        MaterialTheme(colorScheme = if (darkTheme) GmcDarkColors else GmcLightColors, content = content)
    }
}

/** A linear progress bar that animates to [progress]. */
@Composable
fun AnimatedLinearProgress(
    progress: Float,
    modifier: Modifier = Modifier,
    trackColor: Color = MaterialTheme.colorScheme.surfaceVariant,
) {
    // The bar eases from the value last shown to the new one. On first composition it starts at
    // the given progress.
    val animated = animateFloatAsState(progress, label = "progress")
    LinearProgressIndicator(progress = { animated.value }, modifier = modifier, trackColor = trackColor)
}
