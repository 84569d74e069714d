/*
 * Drives the account screen through one state flow. Field handlers store input and clear old
 * feedback. Each submit validates locally, marks its section busy, calls the repository in a
 * coroutine and writes the outcome back into state. Exceptions are caught with runCatching, and an
 * auth error's message is mapped to a string resource by keyword matching. Export also writes the
 * returned JSON to a cache file and hands a shareable URI to a callback.
 */
package ch.mibefen.app.ui.account

import android.app.Application
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ch.mibefen.app.R
import ch.mibefen.app.data.AccountManagementRepository
import ch.mibefen.app.data.Analytics
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal val EMAIL_RE = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/** Maps an auth error to a user-facing string resource by keywords in its message. */
internal fun authErrorRes(error: Throwable?): Int {
    // A null error or null message becomes an empty string, which matches no branch and gives the
    // generic error.
    val msg = error?.message?.lowercase().orEmpty()
    // Branches are tried in order, so a message containing both "at least" and "rate" maps to the
    // weak-password resource.
    return when {
        "at least" in msg || ("password" in msg && ("short" in msg || "weak" in msg)) ->
            R.string.account_err_password_weak
        "already" in msg && ("registered" in msg || "in use" in msg || "exists" in msg) ->
            R.string.account_err_email_in_use
        "email" in msg && "invalid" in msg -> R.string.account_err_email_invalid
        "rate" in msg || "too many" in msg || "limit" in msg ->
            R.string.account_err_rate_limit
        "session" in msg || "jwt" in msg || "not authenticated" in msg || "unauthorized" in msg ->
            R.string.account_err_session
        else -> R.string.account_err_generic
    }
}

private const val MIN_PASSWORD_LENGTH = 8

/** ViewModel for the account screen: password change, email change, data export and Google sign-in. */
class AccountViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AccountManagementRepository()

    /**
     * The email is read from the repository once, at construction, and never updated here, so a
     * successful change shows only as pendingEmail.
     */
    private val _state = MutableStateFlow(AccountUiState(email = repo.getEmail()))
    val state: StateFlow<AccountUiState> = _state.asStateFlow()

    // ── Password change ─────────────────────────────────────────────────────────────────────

    fun onNewPasswordChange(value: String) {
        // Editing either password field clears the last error and the success flag, so old
        // feedback does not linger.
        _state.update {
            it.copy(
                newPassword = value,
                passwordErrorRes = null,
                passwordChanged = false,
            )
        }
    }

    fun onConfirmPasswordChange(value: String) {
        _state.update {
            it.copy(
                confirmPassword = value,
                passwordErrorRes = null,
                passwordChanged = false,
            )
        }
    }

    fun submitPassword() {
        // This snapshot is taken before launching, so the coroutine sends the password as it was
        // at submit time.
        val current = _state.value
        // A validation error returns before busy is set, so no repository call is made.
        validatePassword(current.newPassword, current.confirmPassword)?.let { errorRes ->
            _state.update { it.copy(passwordErrorRes = errorRes) }
            return
        }
        _state.update {
            it.copy(passwordBusy = true, passwordErrorRes = null, passwordChanged = false)
        }
        viewModelScope.launch {
            val result = runCatching { repo.changePassword(current.newPassword) }
            if (result.isSuccess) {
                Analytics.capture("password_changed")
                _state.update {
                    it.copy(
                        newPassword = "",
                        confirmPassword = "",
                        passwordBusy = false,
                        passwordChanged = true,
                    )
                }
            } else {
                _state.update {
                    it.copy(
                        passwordBusy = false,
                        passwordErrorRes = authErrorRes(result.exceptionOrNull()),
                    )
                }
            }
        }
    }

    /**
     * Length is checked before matching, so "abc" with confirm "xyz" reports too short, not
     * mismatch; the input is not trimmed.
     */
    private fun validatePassword(newPassword: String, confirm: String): Int? = when {
        newPassword.length < MIN_PASSWORD_LENGTH -> R.string.account_err_password_short
        newPassword != confirm -> R.string.account_err_password_mismatch
        else -> null
    }

    // ── Email change ────────────────────────────────────────────────────────────────────────

    fun onNewEmailChange(value: String) {
        _state.update { it.copy(newEmail = value, emailErrorRes = null, pendingEmail = null) }
    }

    fun submitEmail() {
        // Trimming keeps surrounding spaces from failing the regex or reaching the repository.
        val newEmail = _state.value.newEmail.trim()
        validateEmail(newEmail, _state.value.email)?.let { errorRes ->
            _state.update { it.copy(emailErrorRes = errorRes) }
            return
        }
        _state.update {
            it.copy(emailBusy = true, emailErrorRes = null, pendingEmail = null)
        }
        viewModelScope.launch {
            val result = runCatching { repo.changeEmail(newEmail) }
            if (result.isSuccess) {
                Analytics.capture("email_change_requested")
                // Only pendingEmail takes the new address; email keeps the old value.
                _state.update {
                    it.copy(
                        newEmail = "",
                        emailBusy = false,
                        pendingEmail = newEmail,
                    )
                }
            } else {
                _state.update {
                    it.copy(
                        emailBusy = false,
                        emailErrorRes = authErrorRes(result.exceptionOrNull()),
                    )
                }
            }
        }
    }

    private fun validateEmail(newEmail: String, currentEmail: String?): Int? = when {
        !EMAIL_RE.matches(newEmail) -> R.string.account_err_email_invalid
        currentEmail != null && newEmail.equals(currentEmail.trim(), ignoreCase = true) ->
            R.string.account_err_email_same
        else -> null
    }

    // ── Data export ─────────────────────────────────────────────────────────────────────────

    /**
     * Requests a JSON export of the account data, writes it to a file in the app's cache and
     * hands its FileProvider URI to [onReady].
     */
    fun exportData(onReady: (Uri) -> Unit) {
        _state.update { it.copy(exportBusy = true, exportFailed = false) }
        viewModelScope.launch {
            // Any exception from the repository becomes null and is handled like a blank export.
            val download = runCatching { repo.exportData() }.getOrNull()
            if (download == null || download.json.isBlank()) {
                _state.update { it.copy(exportBusy = false, exportFailed = true) }
                return@launch
            }
            val uri = runCatching { writeExportFile(download.filename, download.json) }.getOrNull()
            if (uri == null) {
                _state.update { it.copy(exportBusy = false, exportFailed = true) }
            } else {
                Analytics.capture("data_exported")
                _state.update { it.copy(exportBusy = false) }
                // viewModelScope runs on the main thread, so onReady is called there after busy
                // has been cleared.
                onReady(uri)
            }
        }
    }

    private suspend fun writeExportFile(filename: String, content: String): Uri =
        withContext(Dispatchers.IO) {
            val app = getApplication<Application>()
            // The result of mkdirs is ignored; if the directory is missing, writeText throws and
            // the caller's runCatching reports the failure.
            val dir = File(app.cacheDir, "exports").apply { mkdirs() }
            // Any directory part is dropped, so "a/b/x.json" becomes "x.json". A name ending in a
            // slash leaves a blank result and uses the fixed name. An existing file with the same
            // name is overwritten.
            val safeName = filename.substringAfterLast('/').ifBlank { "mibefen-data-export.json" }
            val file = File(dir, safeName)
            file.writeText(content)
            // This throws unless a FileProvider with this authority is declared and the exports
            // directory is in its configured paths.
            FileProvider.getUriForFile(
                app,
                "${app.packageName}.fileprovider",
                file,
            )
        }

    // ── Google sign-in ──────────────────────────────────────────────────────────────────────

    fun signInWithGoogle() {
        // Does nothing unless Google sign-in is enabled.
        if (!_state.value.googleEnabled) return
        _state.update { it.copy(googleBusy = true) }
        viewModelScope.launch {
            // The outcome is ignored, so the event is sent and googleBusy is reset whether or not
            // the call throws.
            runCatching { repo.signInWithGoogle() }
            Analytics.capture("google_signin_started")
            _state.update { it.copy(googleBusy = false) }
        }
    }

}
