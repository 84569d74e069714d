/*
 * Shows a bottom sheet with the item's name and, depending on its demo, an inline image and a
 * button that hands the demo URL to another app through an ACTION_VIEW intent. The inline image is
 * drawn only for the image and gif kinds whose URL is not blank. The open button appears for any
 * kind with a non-blank URL. So a video demo gets the button alone, and a blank URL leaves just
 * the heading and the name.
 */
package ch.mibefen.app.ui.today

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.mibefen.app.R
import ch.mibefen.app.data.ItemDto
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing
import coil.compose.AsyncImage

/**
 * The item's technique demo: an image demo is shown in the sheet at its orientation; any demo with
 * a URL can be opened in another app (videos included).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TechniqueSheet(item: ItemDto, onDismiss: () -> Unit) {
    // The context is read during composition so that the click lambda can start the activity
    // later.
    val context = LocalContext.current
    val demo = item.demo
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = Radius.sheet, topEnd = Radius.sheet),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.xl)
                .padding(bottom = Spacing.xxl),
        ) {
            Text(
                stringResource(R.string.today_technique),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(item.exerciseName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(Spacing.md))
            // The kind is matched exactly against the two lower-case strings. Any other kind skips
            // the inline view.
            if (demo.url.isNotBlank() && demo.kind in setOf("image", "gif")) {
                // Any orientation other than exactly "portrait" is drawn as landscape.
                val portrait = demo.orientation == "portrait"
                // Portrait demos take 60% of the width at 9:16; landscape ones take the full width
                // at 16:9. The box size is fixed before the image loads, and Fit keeps the whole
                // image visible inside it, leaving bars where its own ratio differs.
                AsyncImage(
                    model = demo.url,
                    contentDescription = item.exerciseName,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .fillMaxWidth(if (portrait) 0.6f else 1f)
                        .aspectRatio(if (portrait) 9f / 16f else 16f / 9f)
                        .clip(Radius.cardShape),
                )
                Spacer(Modifier.height(Spacing.md))
            }
            if (demo.url.isNotBlank()) {
                // The click does not call onDismiss, so the sheet stays in place while the other
                // app opens.
                OutlinedButton(
                    onClick = {
                        // No app for the link leaves the sheet as it is.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(demo.url))) }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = Radius.buttonShape,
                ) { Text(stringResource(R.string.today_technique_open)) }
            }
        }
    }
}
