// Stand-in for the app's backend (the "BFF" behind BffClient.baseUrl): a local HTTP server with a
// route table, JSON in and out, and the user known from the Supabase session cookie that
// SessionCookie writes, checked against the auth stand-in's live tokens. Routes live in route
// files (see Routes.kt); each keeps its per-user state in UserState slots.
package ch.mibefen.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

typealias Handler = (Call) -> Reply

/** A request as a handler sees it. */
class Call internal constructor(
    val method: String,
    /** The raw path, e.g. `/api/mobile/v1/today`. */
    val path: String,
    /** Values of the pattern's `{name}` segments, percent-decoded. */
    val pathParams: Map<String, String>,
    /** Query parameters, decoded; the first value of a repeated name. */
    val query: Map<String, String>,
    val headers: Headers,
    val body: ByteArray,
    private val signedIn: UserState?,
) {
    /** The signed-in user (routes added with [BackendStub.route]); 401 on a public route. */
    val user: UserState get() = signedIn ?: throw HttpError(401, "Unauthorized")

    fun header(name: String): String? = headers.getFirst(name)

    /** The body as JSON (JsonNull when empty); malformed JSON is a 400. */
    val json: JsonElement by lazy {
        if (body.isEmpty()) JsonNull
        else try {
            Json.parseToJsonElement(body.decodeToString())
        } catch (e: Exception) {
            throw HttpError(400, "Malformed JSON")
        }
    }

    /** The body as a JSON object; anything else is a 400. */
    val jsonObject: JsonObject get() = json as? JsonObject ?: throw HttpError(400, "Expected a JSON object")
}

/** What a handler answers. */
class Reply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String? = null,
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(element: JsonElement, status: Int = 200) =
            Reply(status, element.toString().encodeToByteArray(), "application/json; charset=utf-8")

        fun bytes(body: ByteArray, contentType: String, status: Int = 200, headers: Map<String, String> = emptyMap()) =
            Reply(status, body, contentType, headers)

        fun empty(status: Int = 204) = Reply(status)
    }
}

/** Thrown by a handler to answer [status] with [body], or the plain-text message when no body is given. */
class HttpError(val status: Int, message: String, val body: JsonElement? = null) : RuntimeException(message)

/** A typed slot in [UserState]: a route file declares one, e.g. `val NUTRITION = StateKey("nutrition") { NutritionState() }`. */
class StateKey<T : Any>(val name: String, internal val create: (UserState) -> T)

/** One user's backend state, kept as long as the JVM runs; `user[KEY]` creates the slot on first use. */
class UserState internal constructor(val userId: String, private val emailOf: (String) -> String?) {
    /** The user's current email at the auth stand-in. */
    val email: String? get() = emailOf(userId)

    private val slots = ConcurrentHashMap<StateKey<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(key: StateKey<T>): T = slots.getOrPut(key) { key.create(this) } as T
}

class BackendStub(val auth: AuthStub) {
    private class Route(val method: String, val segments: List<String>, val public: Boolean, val handler: Handler)

    private val routes = CopyOnWriteArrayList<Route>()
    private val users = ConcurrentHashMap<String, UserState>()
    private var server: HttpServer? = null

    /** Adds a route that needs the session cookie; [Call.user] is the signed-in user. No or a bad cookie is a 401. */
    fun route(method: String, pattern: String, handler: Handler) {
        routes += Route(method.uppercase(), segmentsOf(pattern), public = false, handler = handler)
    }

    /** Adds a route that answers without a session cookie. */
    fun publicRoute(method: String, pattern: String, handler: Handler) {
        routes += Route(method.uppercase(), segmentsOf(pattern), public = true, handler = handler)
    }

    /** The state of user [userId], created on first use. */
    fun userState(userId: String): UserState = users.getOrPut(userId) { UserState(userId, auth::emailOf) }

    /** Drops the state of user [userId] (account deletion). */
    fun forgetUser(userId: String) {
        users.remove(userId)
    }

    /** Listens on 127.0.0.1:[port] (0: a free port) and returns the port. Handlers run one at a time. */
    fun start(port: Int = 0): Int {
        server?.let { return it.address.port }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        http.executor = Executors.newSingleThreadExecutor { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        return http.address.port
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: HttpError) {
            // Plain text unless a body is given: the app decodes a JSON error body as (empty) data.
            e.body?.let { Reply.json(it, e.status) } ?: Reply.bytes(e.message.orEmpty().encodeToByteArray(), "text/plain", e.status)
        } catch (e: Exception) {
            Reply.bytes(e.toString().encodeToByteArray(), "text/plain", 500)
        }
        reply.contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        if (reply.body.isEmpty()) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
            exchange.responseBody.write(reply.body)
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod.uppercase()
        val rawPath = exchange.requestURI.rawPath
        val segments = rawPath.split('/').filter(String::isNotEmpty)
        val matching = routes.mapNotNull { route -> match(route.segments, segments)?.let { route to it } }
        if (matching.isEmpty()) throw HttpError(404, "Not found")
        val (route, params) = matching.firstOrNull { it.first.method == method } ?: throw HttpError(405, "Method not allowed")
        val body = exchange.requestBody.readBytes()
        val user = if (route.public) null else signedInUser(exchange.requestHeaders.getFirst("Cookie"))
        val call = Call(method, rawPath, params, queryOf(exchange.requestURI.rawQuery), exchange.requestHeaders, body, user)
        return route.handler(call)
    }

    /** The user whose session the cookie carries, if its access token is live at the auth stand-in; else a 401. */
    private fun signedInUser(cookieHeader: String?): UserState {
        val session = cookieHeader?.let(::sessionJson) ?: throw HttpError(401, "Unauthorized")
        val accessToken = (session["access_token"] as? JsonPrimitive)?.contentOrNull ?: throw HttpError(401, "Unauthorized")
        val userId = auth.userIdForAccessToken(accessToken) ?: throw HttpError(401, "Unauthorized")
        val cookieUserId = ((session["user"] as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull
        if (cookieUserId != userId) throw HttpError(401, "Unauthorized")
        return userState(userId)
    }

    companion object {
        private val COOKIE_NAME = Regex("""sb-.+-auth-token(?:\.(\d+))?""")

        /**
         * The session JSON in a `Cookie` header as SessionCookie writes it: one `sb-<ref>-auth-token`
         * cookie, or chunks `sb-<ref>-auth-token.0`, `.1`, … joined in order; value `base64-` + Base64(JSON).
         */
        internal fun sessionJson(cookieHeader: String): JsonObject? {
            val cookies = cookieHeader.split(';').map(String::trim).filter { '=' in it }
                .map { it.substringBefore('=') to it.substringAfter('=') }
            val whole = cookies.firstOrNull { (name, _) -> COOKIE_NAME.matchEntire(name)?.groupValues?.get(1) == "" }
            val value = whole?.second ?: cookies
                .mapNotNull { (name, value) -> COOKIE_NAME.matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()?.let { it to value } }
                .sortedBy { it.first }
                .takeIf { chunks -> chunks.isNotEmpty() && chunks.map { it.first } == chunks.indices.toList() }
                ?.joinToString("") { it.second }
                ?: return null
            if (!value.startsWith("base64-")) return null
            return try {
                Json.parseToJsonElement(Base64.getDecoder().decode(value.removePrefix("base64-")).decodeToString()) as? JsonObject
            } catch (e: Exception) {
                null
            }
        }

        private fun segmentsOf(pattern: String) = pattern.split('/').filter(String::isNotEmpty)

        private fun match(pattern: List<String>, segments: List<String>): Map<String, String>? {
            if (pattern.size != segments.size) return null
            val params = mutableMapOf<String, String>()
            for ((p, s) in pattern.zip(segments)) {
                if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = decodePathSegment(s)
                else if (p != s) return null
            }
            return params
        }

        private fun decodePathSegment(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

        private fun queryOf(rawQuery: String?): Map<String, String> {
            if (rawQuery.isNullOrEmpty()) return emptyMap()
            val query = linkedMapOf<String, String>()
            for (pair in rawQuery.split('&').filter(String::isNotEmpty)) {
                val name = URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8)
                val value = if ('=' in pair) URLDecoder.decode(pair.substringAfter('='), Charsets.UTF_8) else ""
                query.putIfAbsent(name, value)
            }
            return query
        }
    }
}
