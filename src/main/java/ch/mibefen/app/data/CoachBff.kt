package ch.mibefen.app.data

import io.github.jan.supabase.auth.auth
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** Ktor-Client für das Backend MIT dem Session-Cookie. */
internal object CoachBff {
    /**
     * Built on first use and then shared by every call; unknown keys in responses are ignored
     * instead of failing decoding.
     */
    val http: HttpClient by lazy {
        HttpClient(OkHttp) {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        }
    }

    /**
     * Null when no session exists, so callers can refuse the request before anything is sent.
     */
    private fun cookie(): String? = Supabase.client.auth.currentSessionOrNull()?.let(SessionCookie::header)

    /** POST direkt mit dem rohen Status-Code (kein raise) — für Caller, die nicht-2xx GEZIELT behandeln
     *  müssen statt einen generischen Fehler zu werfen. Wirft NUR bei fehlendem Session-Cookie. */
    suspend fun postRaw(path: String, jsonBody: String): HttpResponse {
        // Throws IllegalStateException before any network traffic; non-2xx responses are returned,
        // not thrown.
        val cookie = cookie() ?: error("Not signed in")
        return http.post("${BffClient.baseUrl}$path") {
            header(HttpHeaders.Cookie, cookie)
            // Body is sent verbatim as JSON text, so the caller must already have serialized it.
            setBody(TextContent(jsonBody, ContentType.Application.Json))
        }
    }
}
