package ch.mibefen.app.ui.account

import ch.mibefen.app.R

internal val EMAIL_RE = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/** Maps an auth error to a user-facing string resource by keywords in its message. */
internal fun authErrorRes(error: Throwable?): Int {
    val msg = error?.message?.lowercase().orEmpty()
    // First matching branch wins; a null error or message falls through to the generic string.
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
