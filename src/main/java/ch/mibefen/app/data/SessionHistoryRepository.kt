package ch.mibefen.app.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders

class SessionHistoryRepository {
    /** GET /api/mobile/v1/sessions — every logged session, sent with the session cookie. */
    suspend fun history(locale: String = "en"): SessionHistoryDto {
        // Fails before any request is built when there is no stored cookie.
        val cookie = BffClient.cookieHeader() ?: error("Not signed in")
        return BffClient.http.get("${BffClient.baseUrl}/api/mobile/v1/sessions") {
            header(HttpHeaders.Cookie, cookie)
            parameter("locale", locale)
        }.body()
    }
}
