package ch.mibefen.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth

/**
 * The signed-in account as the settings screen needs it: its email and deleting it.
 */
class AccountRepository(
    private val client: SupabaseClient = Supabase.client,
) {

    /** Email of the current session's user, or `null` when no session is active. */
    val email: String? get() = client.auth.currentUserOrNull()?.email

    /**
     * DELETE /api/mobile/v1/account. True when the backend deleted the account; the local session
     * is then cleared, which signs the app out. False when signed out or refused.
     */
    suspend fun deleteAccount(): Boolean {
        // On false the local session is kept, so a refused deletion leaves the user signed in.
        if (!BffClient.delete("/api/mobile/v1/account")) return false
        // The user no longer exists on the auth server, so the session is dropped locally only.
        client.auth.clearSession()
        return true
    }
}
