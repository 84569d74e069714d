package ch.mibefen.app.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent

/** POST a JSON string body with the session cookie and decode the response as [Res]. */
internal suspend inline fun <reified Res> BffClient.postJson(path: String, jsonBody: String, params: Map<String, String> = emptyMap()): Res {
    // Throws IllegalStateException before any request is sent when no session cookie is available.
    val cookie = cookieHeader() ?: error("Not signed in")
    // The response body is decoded as Res; a body that does not fit Res makes this call throw.
    return http.post("$baseUrl$path") {
        header(HttpHeaders.Cookie, cookie)
        // Each entry becomes one query parameter: {"locale" to "en"} gives ?locale=en.
        params.forEach { (k, v) -> parameter(k, v) }
        // The string is sent verbatim with a JSON content type, so callers must pass
        // already-encoded JSON.
        setBody(TextContent(jsonBody, ContentType.Application.Json))
    }.body<Res>()
}
