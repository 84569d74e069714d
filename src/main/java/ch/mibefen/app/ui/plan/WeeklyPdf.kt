/*
 * Shows a full-width button that downloads the weekly PDF for planId and opens it, with a status
 * message underneath. A tap sets the status to Downloading, then launches a coroutine that calls
 * WeeklyPdfDownloader.download and, on Ready, WeeklyPdfDownloader.open. The result becomes a
 * single PdfStatus value. That one value drives the button's enabled state, its spinner and label,
 * and which message, if any, appears below.
 */
package ch.mibefen.app.ui.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.mibefen.app.R
import ch.mibefen.app.data.Analytics
import ch.mibefen.app.data.WeeklyPdfDownloader
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing
import kotlinx.coroutines.launch

@Composable
internal fun WeeklyPdfButton(planId: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Screen-local download/error state.
    var status by remember { mutableStateOf(PdfStatus.Idle) }
    // This is recomputed on each recomposition. While it is true the button is disabled, so
    // repeated taps can't start parallel downloads.
    val downloading = status == PdfStatus.Downloading

    Column(modifier = modifier) {
        OutlinedButton(
            onClick = {
                status = PdfStatus.Downloading
                scope.launch {
                    // Every branch assigns a new status, so Downloading lasts only until download
                    // returns. A successful open goes back to Idle, which also clears an earlier
                    // error.
                    status = when (val result = WeeklyPdfDownloader.download(context, planId)) {
                        is WeeklyPdfDownloader.Result.Ready -> {
                            // A false result from open maps to NoViewer, which keeps it apart from
                            // a failed download.
                            if (WeeklyPdfDownloader.open(context, result.file)) {
                                // The event is recorded only after open returns true, not when
                                // download merely returns Ready.
                                Analytics.capture("weekly_pdf_opened")
                                PdfStatus.Idle
                            } else {
                                PdfStatus.NoViewer
                            }
                        }
                        WeeklyPdfDownloader.Result.NotCurrentWeek -> PdfStatus.NotCurrentWeek
                        WeeklyPdfDownloader.Result.Failed -> PdfStatus.Failed
                    }
                }
            },
            enabled = !downloading,
            shape = Radius.buttonShape,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) {
            // The spinner and the icon share the 18dp size, so swapping them leaves the label's
            // position unchanged.
            if (downloading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                // The description is null because the Text beside it already labels the button.
                Icon(Icons.Filled.PictureAsPdf, contentDescription = null, modifier = Modifier.size(18.dp))
            }
            Spacer(Modifier.width(Spacing.sm))
            Text(
                stringResource(
                    if (downloading) R.string.weekly_pdf_preparing else R.string.weekly_pdf,
                ),
            )
        }
        // Idle and Downloading map to null, so neither the spacer nor the message row is shown.
        val error = when (status) {
            PdfStatus.NotCurrentWeek -> stringResource(R.string.weekly_pdf_error_current_week)
            PdfStatus.NoViewer -> stringResource(R.string.weekly_pdf_error_no_viewer)
            PdfStatus.Failed -> stringResource(R.string.weekly_pdf_error_generic)
            else -> null
        }
        if (error != null) {
            Spacer(Modifier.height(Spacing.sm))
            // Only Failed uses the error colour. NotCurrentWeek and NoViewer are shown in the
            // muted onSurfaceVariant colour.
            Text(
                text = error,
                style = MaterialTheme.typography.bodySmall,
                color = if (status == PdfStatus.Failed) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
