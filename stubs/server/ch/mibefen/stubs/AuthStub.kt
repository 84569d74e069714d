// Stand-in for Supabase's auth server (GoTrue, `<supabase url>/auth/v1`): the part that supabase-kt
// calls for the app — sign-up with email confirmation (no session), password sign-in, refresh,
// sign-out, password recovery, get and update user — with captcha tokens checked against
// CaptchaTokens and GoTrue's error shape (`error_code`, `msg`). Users and sessions live in memory;
// there is no mailbox, so the mails it would send are only logged in [AuthStub.mails]: a new
// account may sign in at once, an email change stays pending (`new_email`).
package ch.mibefen.stubs

import java.security.SecureRandom
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class AuthStub(
    /** The project's public key; every request must carry it in the `apikey` header. */
    val apiKey: String,
) {
    /** A mail the auth server would have sent: [kind] is `signup`, `recovery` or `email_change`. */
    data class Mail(val to: String, val kind: String)

    private class User(val id: String, val email: String, var password: String) {
        /** An email change waiting for its confirmation mail to be followed. */
        var newEmail: String? = null
    }

    private class Session(val userId: String, var accessToken: String, var refreshToken: String, var expiresAtMillis: Long)

    private val lock = Any()
    private val random = SecureRandom()
    private val users = mutableMapOf<String, User>()
    private val sessions = mutableListOf<Session>()
    private val usedRefreshTokens = mutableSetOf<String>()
    private val sentMails = mutableListOf<Mail>()

    /** Mails sent so far, oldest first. */
    val mails: List<Mail> get() = synchronized(lock) { sentMails.toList() }

    /** The id of the user whose live, unexpired session has [accessToken]; null for any other token. */
    fun userIdForAccessToken(accessToken: String): String? = synchronized(lock) { liveSession(accessToken)?.userId }

    /** The current email of user [userId]. */
    fun emailOf(userId: String): String? = synchronized(lock) { users[userId]?.email }

    /** Removes user [userId] and ends all their sessions (account deletion). */
    fun deleteUser(userId: String) = synchronized(lock) {
        users.remove(userId)
        sessions.removeAll { it.userId == userId }
    }

    /** Registers the `/auth/v1/…` routes on [backend]. */
    fun install(backend: BackendStub) {
        fun on(method: String, path: String, handler: (Call) -> Reply) =
            backend.publicRoute(method, "/auth/v1$path") { call ->
                requireApiKey(call)
                synchronized(lock) { handler(call) }
            }
        on("POST", "/signup", ::signUp)
        on("POST", "/token") { call ->
            when (call.query["grant_type"]) {
                "password" -> signIn(call)
                "refresh_token" -> refresh(call)
                else -> fail(400, "validation_failed", "Unsupported grant type")
            }
        }
        on("POST", "/logout", ::logout)
        on("POST", "/recover", ::recover)
        on("GET", "/user") { call -> Reply.json(userJson(bearerSession(call).let { users.getValue(it.userId) })) }
        on("PUT", "/user", ::updateUser)
    }

    // ── Endpoints ───────────────────────────────────────────────────────────────────────────────

    /** Creates the user and answers with it, without a session: the address is to be confirmed by mail. */
    private fun signUp(call: Call): Reply {
        val body = call.jsonObject
        requireCaptcha(body)
        val email = validEmail(body.str("email"))
        val password = body.str("password").orEmpty()
        requireStrong(password)
        if (userByEmail(email) != null) fail(422, "user_already_exists", "User already registered")
        val user = User(UUID.randomUUID().toString(), email, password)
        users[user.id] = user
        sentMails += Mail(email, "signup")
        return Reply.json(userJson(user))
    }

    private fun signIn(call: Call): Reply {
        val body = call.jsonObject
        requireCaptcha(body)
        val email = body.str("email")?.trim()?.lowercase()
        val user = email?.let(::userByEmail)
        if (user == null || user.password != body.str("password")) {
            fail(400, "invalid_credentials", "Invalid login credentials")
        }
        val session = Session(user.id, newToken(), newToken(), expiry())
        sessions += session
        return Reply.json(sessionJson(session, user))
    }

    /** Rotates the session's tokens: the old access and refresh tokens stop working. */
    private fun refresh(call: Call): Reply {
        val token = call.jsonObject.str("refresh_token")
            ?: fail(400, "validation_failed", "refresh_token is required")
        val session = sessions.firstOrNull { it.refreshToken == token }
        if (session == null) {
            // GoTrue can accept a just-used refresh token again within a short reuse interval;
            // here any reuse fails at once.
            if (token in usedRefreshTokens) fail(400, "refresh_token_already_used", "Invalid Refresh Token: Already Used")
            fail(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        }
        usedRefreshTokens += token
        session.accessToken = newToken()
        session.refreshToken = newToken()
        session.expiresAtMillis = expiry()
        return Reply.json(sessionJson(session, users.getValue(session.userId)))
    }

    /** Ends this session (`scope=local`, the default), all the user's sessions (`global`) or the others (`others`). */
    private fun logout(call: Call): Reply {
        val session = bearerSession(call)
        when (call.query["scope"] ?: "local") {
            "global" -> sessions.removeAll { it.userId == session.userId }
            "others" -> sessions.removeAll { it.userId == session.userId && it !== session }
            "local" -> sessions.remove(session)
            else -> fail(400, "validation_failed", "Unsupported logout scope")
        }
        return Reply.empty(204)
    }

    /** Logs a reset mail for a known address; the answer is the same whether or not the address has an account. */
    private fun recover(call: Call): Reply {
        val body = call.jsonObject
        requireCaptcha(body)
        val email = validEmail(body.str("email"))
        if (userByEmail(email) != null) sentMails += Mail(email, "recovery")
        return Reply.json(JsonObject(emptyMap()))
    }

    /** Changes the signed-in user's password at once; a new email is mailed for confirmation and stays pending. */
    private fun updateUser(call: Call): Reply {
        val user = users.getValue(bearerSession(call).userId)
        val body = call.jsonObject
        val password = body.str("password")
        val email = body.str("email")?.let(::validEmail)
        if (password != null) {
            requireStrong(password)
            if (password == user.password) {
                fail(422, "same_password", "New password should be different from the old password.")
            }
        }
        if (email != null && email != user.email) {
            if (emailTaken(email, by = user)) {
                fail(422, "email_exists", "A user with this email address has already been registered")
            }
        }
        if (password != null) user.password = password
        if (email != null && email != user.email) {
            // GoTrue with secure email change on also mails the old address; here only the new one
            // gets a mail.
            user.newEmail = email
            sentMails += Mail(email, "email_change")
        }
        return Reply.json(userJson(user))
    }

    // ── Checks ──────────────────────────────────────────────────────────────────────────────────

    private fun requireApiKey(call: Call) {
        if (call.header("apikey") != apiKey) {
            throw HttpError(401, "Invalid API key", buildJsonObject { put("message", "Invalid API key") })
        }
    }

    /** The one-time token in `gotrue_meta_security.captcha_token`, redeemed at the captcha stand-in. */
    private fun requireCaptcha(body: JsonObject) {
        val token = (body["gotrue_meta_security"] as? JsonObject)?.str("captcha_token")
        if (token.isNullOrBlank()) {
            fail(400, "captcha_failed", "captcha protection: request disallowed (no captcha response)")
        }
        if (!CaptchaTokens.redeem(token)) {
            fail(400, "captcha_failed", "captcha protection: request disallowed (captcha response invalid or already used)")
        }
    }

    private fun validEmail(raw: String?): String {
        val email = raw?.trim()?.lowercase().orEmpty()
        if (!EMAIL.matches(email)) fail(400, "validation_failed", "Unable to validate email address: invalid format")
        return email
    }

    private fun requireStrong(password: String) {
        if (password.length < MIN_PASSWORD) {
            fail(422, "weak_password", "Password should be at least $MIN_PASSWORD characters.") {
                put("weak_password", buildJsonObject { putJsonArray("reasons") { add(JsonPrimitive("length")) } })
            }
        }
    }

    /** The live session whose access token is the request's `Authorization: Bearer` token. */
    private fun bearerSession(call: Call): Session {
        val token = call.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
            ?: fail(401, "no_authorization", "This endpoint requires a Bearer token")
        return liveSession(token) ?: fail(403, "bad_jwt", "invalid JWT: the token is unknown, revoked or expired")
    }

    private fun liveSession(accessToken: String): Session? =
        sessions.firstOrNull { it.accessToken == accessToken && it.expiresAtMillis > System.currentTimeMillis() }

    // ── JSON ────────────────────────────────────────────────────────────────────────────────────

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id)
        put("aud", "authenticated")
        put("email", user.email)
        user.newEmail?.let { put("new_email", it) }
    }

    private fun sessionJson(session: Session, user: User) = buildJsonObject {
        put("access_token", session.accessToken)
        put("token_type", "bearer")
        // GoTrue's session also carries expires_at; this stub sends only expires_in.
        put("expires_in", TOKEN_SECONDS)
        put("refresh_token", session.refreshToken)
        put("user", userJson(user))
    }

    private fun userByEmail(email: String): User? = users.values.firstOrNull { it.email == email }

    private fun emailTaken(email: String, by: User): Boolean =
        users.values.any { it !== by && (it.email == email || it.newEmail == email) }

    /**
     * GoTrue's access tokens are signed JWTs; these are opaque random hex, known only through the
     * session list.
     */
    private fun newToken(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun expiry(): Long = System.currentTimeMillis() + TOKEN_SECONDS * 1000

    /** Answers GoTrue's error shape: `{"error_code": code, "msg": msg}` with [status]. */
    private fun fail(status: Int, code: String, msg: String, extra: JsonObjectBuilder.() -> Unit = {}): Nothing =
        throw HttpError(status, msg, buildJsonObject {
            put("error_code", code)
            put("msg", msg)
            extra()
        })

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private companion object {
        const val TOKEN_SECONDS = 3600L
        const val MIN_PASSWORD = 6
        val EMAIL = Regex("""[^\s@]+@[^\s@]+\.[^\s@]+""")
    }
}
