package ch.mibefen.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.exceptions.RestException
import kotlinx.coroutines.flow.StateFlow

/**
 * Wrapper around `supabase.auth` so callers aren't pulling the SDK
 * directly. Each method is a thin pass-through; the `captchaToken`
 * params are forwarded to the auth server.
 */
class AuthRepository(
    private val client: SupabaseClient = Supabase.client,
) {

    /**
     * Read once at construction; it is the SDK's own flow, so collectors see every later sign-in
     * and sign-out without re-reading this property.
     */
    val sessionStatus: StateFlow<SessionStatus> = client.auth.sessionStatus

    /**
     * Email of the current Supabase session's user, or `null` when no
     * session is active.
     */
    val currentUserEmail: String? get() = client.auth.currentUserOrNull()?.email

    /**
     * `captchaToken` is passed along with the credentials to the
     * Supabase Auth server.
     */
    suspend fun signIn(email: String, password: String, captchaToken: String) {
        // Throws if the credentials or the captcha token are rejected; nothing is caught here, so
        // callers handle the failure.
        client.auth.signInWith(Email) {
            this.email = email
            this.password = password
            this.captchaToken = captchaToken
        }
    }

    suspend fun signUp(email: String, password: String, captchaToken: String) {
        // Like sign-in, the captcha token travels with the credentials and any rejection
        // propagates to the caller.
        client.auth.signUpWith(Email) {
            this.email = email
            this.password = password
            this.captchaToken = captchaToken
        }
    }

    /**
     * Declared so callers know a failed server call surfaces as RestException rather than being
     * swallowed here.
     */
    @Throws(RestException::class)
    suspend fun signOut() {
        client.auth.signOut()
    }

    /**
     * Also requires a captcha token, same as sign-in and sign-up.
     */
    suspend fun resetPassword(email: String, captchaToken: String) {
        client.auth.resetPasswordForEmail(email, captchaToken = captchaToken)
    }
}
