/*
 * Top-bar title text for the Progress screen: the progress_title string in semi-bold, otherwise
 * inheriting the bar's text style.
 */
package ch.mibefen.app.ui.progress

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ch.mibefen.app.R

/** Title of the Progress screen's top bar. */
@Composable
internal fun ProgressTitle() {
  Text(stringResource(R.string.progress_title), fontWeight = FontWeight.SemiBold)
}
