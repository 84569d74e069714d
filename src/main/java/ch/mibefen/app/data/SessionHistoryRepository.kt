package ch.mibefen.app.data

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class SessionHistoryRepository {
    /** GET /api/mobile/v1/sessions — every logged session, sent with the session cookie. */
    suspend fun history(locale: String = "en"): SessionHistoryDto {
        val query = mapOf("locale" to locale)
        // Fails before any request is built when there is no stored cookie.
        val cookie = BffClient.cookieHeader() ?: error("Not signed in")
        val http = BffClient.http
        val builder = HttpRequestBuilder()
        builder.url("${BffClient.baseUrl}/api/mobile/v1/sessions")
        builder.header(HttpHeaders.Cookie, cookie)
        for ((key, value) in query) {
            builder.parameter(key, value)
        }
        builder.method = HttpMethod.Get
        val response = HttpStatement(builder, http).execute()
        // If typeOf fails, the body is decoded from the class alone.
        val type: KType? = try {
            typeOf<SessionHistoryDto>()
        } catch (e: Throwable) {
            null
        }
        // The cast throws if the body decodes to null.
        return response.call.bodyNullable(TypeInfo(SessionHistoryDto::class, type)) as SessionHistoryDto
    }
}
