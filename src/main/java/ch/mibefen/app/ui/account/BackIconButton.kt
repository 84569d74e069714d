/*
 * Composable object that draws an icon button showing a left-arrow text character and forwards
 * each click straight to the supplied callback.
 */
package ch.mibefen.app.ui.account

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BackIconButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    /** Back-arrow button that calls [onBack] when clicked. */
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onBack,
            content = { Text("←") },
        )
    }
}
