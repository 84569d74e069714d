package ch.mibefen.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentDisposition
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

/** A data export as the backend sends it: the file name it suggests and the JSON text. */
data class DataExportDownload(
    val filename: String,
    val json: String,
)

/**
 * Account management for the account screen: password and email changes through Supabase's
 * user update, the data export from the backend, and Google sign-in.
 */
class AccountManagementRepository(
    private val client: SupabaseClient = Supabase.client,
) {

    /** Email of the current session's user, or `null` when no session is active. */
    fun getEmail(): String? = client.auth.currentUserOrNull()?.email

    /** Sets a new password for the signed-in user; a rejection propagates to the caller. */
    suspend fun changePassword(newPassword: String) {
        client.auth.updateUser { password = newPassword }
    }

    /**
     * Requests an email change; the auth server sends a confirmation link to the new address and
     * the change takes effect once it is followed.
     */
    suspend fun changeEmail(newEmail: String) {
        client.auth.updateUser { email = newEmail }
    }

    /**
     * GET /api/mobile/v1/account/export — the account's data as JSON, with its file name in the
     * Content-Disposition header (empty when the header names none). Throws when signed out or on
     * a non-2xx status.
     */
    suspend fun exportData(): DataExportDownload {
        // A missing session cookie throws IllegalStateException before any request is sent.
        val cookie = BffClient.cookieHeader() ?: error("Not signed in")
        val response = BffClient.http.get("${BffClient.baseUrl}/api/mobile/v1/account/export") {
            header(HttpHeaders.Cookie, cookie)
        }
        // On a non-2xx status the body is never read; the thrown message names only the status.
        if (!response.status.isSuccess()) error("Export failed: ${response.status}")
        // For example, `attachment; filename="export.json"` gives "export.json". With no header,
        // or a header without a filename parameter, the name is the empty string.
        val filename = response.headers[HttpHeaders.ContentDisposition]
            ?.let { ContentDisposition.parse(it).parameter(ContentDisposition.Parameters.FileName) }
            .orEmpty()
        return DataExportDownload(filename = filename, json = response.bodyAsText())
    }

    /** Starts Supabase's Google OAuth sign-in, which continues in the browser. */
    suspend fun signInWithGoogle() {
        // Returning means only that the browser flow started, not that the user is signed in.
        client.auth.signInWith(Google)
    }
}
