/*
 * A back arrow icon button for a top bar; taps go straight to onBack and the icon's content
 * description uses the common_back string for screen readers.
 */
package ch.mibefen.app.ui.plan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ch.mibefen.app.R

/** Top-bar back arrow that calls [onBack]. */
@Composable
internal fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
    }
}
