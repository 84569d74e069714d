/*
 * Renders the account settings screen from one AccountUiState collected from AccountViewModel.
 * Each card reads its fields from that shared snapshot and sends text edits and button presses
 * back to view model methods, so the view model makes every state change and the UI only redraws.
 * Data export is the one action that leaves the screen: the view model calls back with a uri, and
 * the screen wraps it in a share chooser. Small helpers for labels, busy spinners, error and
 * success lines and the bordered panel give every card the same look.
 */
package ch.mibefen.app.ui.account

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ch.mibefen.app.R
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing

/**
 * The account settings screen: shows the signed-in email and one bordered
 * card per section (change password, change email, data export and, when
 * enabled, Google sign-in).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    viewModel: AccountViewModel = viewModel(),
) {
    // Lifecycle-aware collection stops while the screen is below STARTED, and every card below
    // recomposes from this single snapshot rather than observing the view model on its own.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The context is captured during composition because the export callback runs later, outside
    // composition, and needs it to start the chooser activity.
    val context = LocalContext.current
    // Resolved here because stringResource is composable and cannot be called inside the plain
    // exportData callback lambda.
    val shareTitle = stringResource(R.string.account_export_share_title)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_account)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = Spacing.xl, vertical = Spacing.lg),
        ) {
            // Section labels are uppercased in code, so the string resources themselves keep
            // normal casing.
            SectionLabel(stringResource(R.string.settings_account).uppercase())
            // A null email falls back to the generic signed-in text, so the header line is never
            // empty.
            Text(
                text = state.email ?: stringResource(R.string.settings_signed_in),
                style = MaterialTheme.typography.bodyLarge,
            )

            Spacer(Modifier.height(Spacing.xl))
            PasswordCard(state, viewModel)

            Spacer(Modifier.height(Spacing.md))
            EmailCard(state, viewModel)

            Spacer(Modifier.height(Spacing.md))
            ExportCard(
                state = state,
                onExport = {
                    viewModel.exportData { uri ->
                        val share = Intent(Intent.ACTION_SEND).apply {
                            // The MIME type lets the chooser offer only apps that accept JSON
                            // content.
                            type = "application/json"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // Without the read grant, the receiving app would have no permission
                            // to open the content uri it was handed.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // The chooser wrapper shows the system app picker titled with shareTitle
                        // instead of jumping to a default handler.
                        context.startActivity(
                            Intent.createChooser(share, shareTitle),
                        )
                    }
                },
            )

            // The spacer sits inside the condition with the card, so a disabled Google option
            // leaves no extra gap.
            if (state.googleEnabled) {
                Spacer(Modifier.height(Spacing.md))
                GoogleCard(state, viewModel)
            }

            // Extra bottom space lets the last card scroll fully clear of the screen edge and the
            // keyboard inset.
            Spacer(Modifier.height(Spacing.xxl))
        }
    }
}

/**
 * Builds the password-change card from two masked fields. A single passwordErrorRes flags the
 * confirm field and prints a message under it. The submit button is enabled purely by the view
 * model's canSubmitPassword.
 */
@Composable
private fun PasswordCard(state: AccountUiState, viewModel: AccountViewModel) {
    Card {
        Column(
            modifier = Modifier.padding(Spacing.xl),
        ) {
            SectionLabel(stringResource(R.string.account_section_password).uppercase())
            OutlinedTextField(
                value = state.newPassword,
                onValueChange = viewModel::onNewPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.account_field_new_password)) },
                supportingText = { Text(stringResource(R.string.signup_password_hint)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Next,
                ),
                singleLine = true,
            )
            Spacer(Modifier.height(Spacing.sm))
            // The Next action on the first field moves focus here. Only this field turns red,
            // because a mismatch or rule failure is reported once, below the pair.
            OutlinedTextField(
                value = state.confirmPassword,
                onValueChange = viewModel::onConfirmPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.account_field_confirm_password)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                singleLine = true,
                isError = state.passwordErrorRes != null,
            )
            // The error is held as a string resource id, so it is resolved to text only at display
            // time, in the current locale.
            state.passwordErrorRes?.let { FieldError(stringResource(it)) }
            // The success line and the error line are independent flags. This card shows whichever
            // ones the view model sets.
            if (state.passwordChanged) {
                FieldSuccess(stringResource(R.string.account_password_updated))
            }
            Spacer(Modifier.height(Spacing.md))
            Button(
                onClick = viewModel::submitPassword,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = state.canSubmitPassword,
                shape = Radius.buttonShape,
            ) {
                // While passwordBusy is true, the label is replaced by a spinner. Disabling is
                // left to canSubmitPassword.
                BusyLabel(busy = state.passwordBusy, text = stringResource(R.string.account_change_password))
            }
        }
    }
}

/**
 * Builds the email-change card. Submitting does not show success right away: a non-null
 * pendingEmail switches on a message asking the user to check that address.
 */
@Composable
private fun EmailCard(state: AccountUiState, viewModel: AccountViewModel) {
    Card {
        Column(
            modifier = Modifier.padding(Spacing.xl),
        ) {
            SectionLabel(stringResource(R.string.account_section_email).uppercase())
            OutlinedTextField(
                value = state.newEmail,
                onValueChange = viewModel::onNewEmailChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.account_field_new_email)) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                ),
                singleLine = true,
                isError = state.emailErrorRes != null,
            )
            state.emailErrorRes?.let { FieldError(stringResource(it)) }
            state.pendingEmail?.let {
                // The pending address is passed as a format argument into the account_email_check
                // string.
                FieldSuccess(stringResource(R.string.account_email_check, it))
            }
            Spacer(Modifier.height(Spacing.md))
            Button(
                onClick = viewModel::submitEmail,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = state.canSubmitEmail,
                shape = Radius.buttonShape,
            ) {
                BusyLabel(busy = state.emailBusy, text = stringResource(R.string.account_change_email))
            }
        }
    }
}

/**
 * Takes a plain onExport lambda instead of the view model, because the share step needs the
 * caller's context and chooser title.
 */
@Composable
private fun ExportCard(state: AccountUiState, onExport: () -> Unit) {
    Card {
        Column(
            modifier = Modifier.padding(Spacing.xl),
        ) {
            SectionLabel(stringResource(R.string.account_section_export).uppercase())
            Text(
                text = stringResource(R.string.account_export_desc),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // exportFailed shows a fixed error string rather than a resource id carried in state.
            if (state.exportFailed) {
                FieldError(stringResource(R.string.account_export_error))
            }
            Spacer(Modifier.height(Spacing.md))
            // The button is disabled while exportBusy is true, so repeated taps cannot start a
            // second export before the first callback arrives.
            OutlinedButton(
                onClick = onExport,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !state.exportBusy,
                shape = Radius.buttonShape,
            ) {
                BusyLabel(busy = state.exportBusy, text = stringResource(R.string.account_export_button))
            }
        }
    }
}

/**
 * Builds the single-button Google sign-in card. It is composed only when state.googleEnabled is
 * true.
 */
@Composable
private fun GoogleCard(state: AccountUiState, viewModel: AccountViewModel) {
    Card {
        Column(
            modifier = Modifier.padding(Spacing.xl),
        ) {
            SectionLabel(stringResource(R.string.account_section_signin).uppercase())
            OutlinedButton(
                onClick = viewModel::signInWithGoogle,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !state.googleBusy,
                shape = Radius.buttonShape,
            ) {
                BusyLabel(busy = state.googleBusy, text = stringResource(R.string.signin_google))
            }
        }
    }
}

/**
 * Shared button content: a 20dp spinner while busy, otherwise the label. It is internal, so other
 * screens in the module can reuse it.
 */
@Composable
internal fun BusyLabel(busy: Boolean, text: String) {
    if (busy) {
        // LocalContentColor makes the spinner follow the enclosing button's content color, which
        // differs between the filled Button and OutlinedButton.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = LocalContentColor.current,
            strokeWidth = 2.dp,
        )
    } else {
        Text(text)
    }
}

/**
 * The leading small spacer is built in, so callers place this directly after a field without
 * adding their own gap.
 */
@Composable
private fun FieldError(text: String) {
    Spacer(Modifier.height(Spacing.sm))
    Text(
        text = text,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Same layout as FieldError but in the primary color, to set confirmations apart from errors.
 */
@Composable
private fun FieldSuccess(text: String) {
    Spacer(Modifier.height(Spacing.sm))
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The bottom padding puts every label the same distance above its section's content.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(bottom = Spacing.sm),
    )
}

/** A bordered card panel: `Surface` + `Radius.cardShape` + a 1dp `outlineVariant` border. */
@Composable
private fun Card(content: @Composable () -> Unit) {
    // fillMaxWidth makes every card span the column width whatever its content, so the stacked
    // cards line up.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.cardShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) { content() }
}
