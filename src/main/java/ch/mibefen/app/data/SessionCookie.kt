package ch.mibefen.app.data

import io.github.jan.supabase.auth.user.UserSession
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Builds a `Cookie:` header carrying an already-authenticated Supabase session.
 *
 * The session is stored as a cookie named `sb-<project-ref>-auth-token`:
 *   - value:  `base64-` + base64(JSON session)
 *   - values longer than [CHUNK] characters are split into `sb-<ref>-auth-token.N` cookies,
 *     joined by "; " in order
 *
 * A refresh rotates the tokens, so the header should be built from the current session.
 */
object SessionCookie {

    /** Name of the Supabase auth cookie, `sb-<project-ref>-auth-token`. */
    val cookieName = "sb-your-project-ref-auth-token"

    /** Maximum length of a single cookie value before it is split into numbered chunks. */
    private const val CHUNK = 3180

    /**
     * encodeDefaults is set so that a null email is still written out as a key rather than dropped
     * from the JSON.
     */
    private val json = Json { encodeDefaults = true }

    /** The `Cookie` header value for [session], or null if there is no authenticated user. */
    fun header(session: UserSession): String? {
        // A session without a user yields no cookie at all, never a cookie with an empty user.
        val user = session.user ?: return null
        return header(
            accessToken = session.accessToken,
            refreshToken = session.refreshToken,
            expiresIn = session.expiresIn,
            expiresAtEpochSeconds = session.expiresAt.epochSeconds,
            tokenType = session.tokenType,
            userId = user.id,
            email = user.email,
        )
    }

    /**
     * The overload never returns null. Callers must pass tokens from the current session, because
     * a refresh rotates them.
     */
    fun header(
        accessToken: String,
        refreshToken: String,
        expiresIn: Long,
        expiresAtEpochSeconds: Long,
        tokenType: String,
        userId: String,
        email: String?,
    ): String {
        // A blank token type falls back to "bearer", so the stored JSON never carries an empty
        // type.
        val stored = CookieSession(
            access_token = accessToken,
            refresh_token = refreshToken,
            expires_in = expiresIn,
            expires_at = expiresAtEpochSeconds,
            token_type = tokenType.ifBlank { "bearer" },
            user = CookieUser(id = userId, email = email),
        )
        // The "base64-" prefix marks the value as encoded. Standard Base64 with padding is used,
        // and the JSON is turned into bytes in the platform default charset.
        val encoded = "base64-" + Base64.getEncoder()
            .encodeToString(json.encodeToString(CookieSession.serializer(), stored).toByteArray())
        if (encoded.length <= CHUNK) return "$cookieName=$encoded"
        // Chunk suffixes start at 0, so a value of 7000 characters becomes `.0` and `.1` with 3180
        // characters each, plus `.2` with 640.
        return encoded.chunked(CHUNK).mapIndexed { index, chunk -> "$cookieName.$index=$chunk" }
            .joinToString("; ")
    }

    // Only the needed session fields are serialised; `user` is sent as just id+email.
    // Field names must match the session's JSON keys exactly.
    @Serializable
    private data class CookieSession(
        val access_token: String,
        val refresh_token: String,
        val expires_in: Long,
        val expires_at: Long,
        val token_type: String,
        val user: CookieUser,
    )

    @Serializable
    private data class CookieUser(
        val id: String,
        val email: String? = null,
    )
}
