package ch.mibefen.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import ch.mibefen.stubs.CaptchaCheck

/**
 * Sign in or create an account with email and password, behind the captcha check; a password
 * reset is sent to the typed email. A successful sign-in changes the session, which leaves this
 * screen.
 */
@Composable
fun LoginScreen(viewModel: LoginViewModel = viewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val signUp = state.mode == AuthMode.SignUp
    Scaffold { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = Spacing.xl, vertical = Spacing.xxl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(Spacing.xxl))
            OutlinedTextField(
                value = state.email,
                onValueChange = viewModel::onEmailChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.login_email)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                singleLine = true,
            )
            Spacer(Modifier.height(Spacing.sm))
            OutlinedTextField(
                value = state.password,
                onValueChange = viewModel::onPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.login_password)) },
                supportingText = if (signUp) {
                    { Text(stringResource(R.string.signup_password_hint)) }
                } else {
                    null
                },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                singleLine = true,
            )
            Spacer(Modifier.height(Spacing.md))
            // A new epoch brings a new, unchecked widget: tokens are single-use.
            key(state.captchaEpoch) {
                CaptchaCheck(
                    onToken = viewModel::onCaptchaToken,
                    onCleared = viewModel::onCaptchaError,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            state.error?.let {
                Spacer(Modifier.height(Spacing.sm))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            state.notice?.let {
                Spacer(Modifier.height(Spacing.sm))
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(Spacing.md))
            Button(
                onClick = viewModel::submit,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = state.canSubmit,
                shape = Radius.buttonShape,
            ) {
                if (state.submitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = LocalContentColor.current,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(stringResource(if (signUp) R.string.login_sign_up else R.string.login_sign_in))
                }
            }
            if (!signUp) {
                // The reset needs the email and a captcha token, not the password.
                TextButton(
                    onClick = viewModel::requestPasswordReset,
                    enabled = state.email.isNotBlank() && state.captchaToken != null && !state.submitting,
                ) { Text(stringResource(R.string.login_forgot_password)) }
            }
            TextButton(onClick = viewModel::toggleMode, enabled = !state.submitting) {
                Text(stringResource(if (signUp) R.string.login_to_sign_in else R.string.login_to_sign_up))
            }
        }
    }
}
