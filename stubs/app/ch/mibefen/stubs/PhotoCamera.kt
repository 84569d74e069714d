// Stand-in for the photo camera: a picker of the placeholder photos shipped on the classpath
// (stubs/images/stub-photos), handing the chosen one over as the data: URL the photo scan sends.
package ch.mibefen.stubs

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.util.Base64

/** One shipped placeholder photo: its file name and bytes. */
class PlaceholderPhoto(val name: String, val bytes: ByteArray) {
    /** `data:<type>;base64,<bytes>`, the form NutritionCaptureViewModel.scanPhoto takes. */
    val dataUrl: String
        get() {
            val type = when (name.substringAfterLast('.').lowercase()) {
                "jpg", "jpeg" -> "image/jpeg"
                else -> "image/png"
            }
            return "data:$type;base64," + Base64.getEncoder().encodeToString(bytes)
        }

    companion object {
        private const val DIR = "stub-photos"

        /** The photos listed in `stub-photos/index.txt`, in its order. */
        fun all(): List<PlaceholderPhoto> {
            val loader = PlaceholderPhoto::class.java.classLoader ?: return emptyList()
            val index = loader.getResourceAsStream("$DIR/index.txt")?.use { it.readBytes().decodeToString() }
                ?: return emptyList()
            return index.lines().map(String::trim).filter(String::isNotEmpty).mapNotNull { name ->
                loader.getResourceAsStream("$DIR/$name")?.use { PlaceholderPhoto(name, it.readBytes()) }
            }
        }
    }
}

/** Lists the placeholder photos; tapping one hands its data: URL to [onPhoto]. */
@Composable
fun PhotoCamera(
    onPhoto: (dataUrl: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val photos = remember { PlaceholderPhoto.all() }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (photo in photos) {
            OutlinedButton(onClick = { onPhoto(photo.dataUrl) }) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val thumbnail = remember(photo) { BitmapFactory.decodeByteArray(photo.bytes, 0, photo.bytes.size) }
                    if (thumbnail != null) {
                        Image(thumbnail.asImageBitmap(), contentDescription = null, modifier = Modifier.size(32.dp))
                    }
                    Text(photo.name)
                }
            }
        }
    }
}
