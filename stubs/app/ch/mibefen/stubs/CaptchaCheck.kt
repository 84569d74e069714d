// Stand-in for the captcha widget on the sign-in screen: an "I'm not a robot" check that issues a
// one-time token (CaptchaTokens) when checked and withdraws it when unchecked.
package ch.mibefen.stubs

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Checking hands a fresh token to [onToken]; unchecking withdraws it and calls [onCleared].
 * A new check control (e.g. under `key(captchaEpoch)`) starts unchecked.
 */
@Composable
fun CaptchaCheck(
    onToken: (String) -> Unit,
    modifier: Modifier = Modifier,
    onCleared: () -> Unit = {},
) {
    var token by remember { mutableStateOf<String?>(null) }
    Row(
        modifier = modifier
            .toggleable(
                value = token != null,
                role = Role.Checkbox,
                onValueChange = { checked ->
                    if (checked) {
                        val issued = CaptchaTokens.issue()
                        token = issued
                        onToken(issued)
                    } else {
                        token?.let(CaptchaTokens::revoke)
                        token = null
                        onCleared()
                    }
                },
            )
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = token != null, onCheckedChange = null)
        Text("I'm not a robot", modifier = Modifier.padding(start = 8.dp))
    }
}
