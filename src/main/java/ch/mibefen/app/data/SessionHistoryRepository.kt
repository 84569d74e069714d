package ch.mibefen.app.data

class SessionHistoryRepository {
    /**
     * GET /api/mobile/v1/sessions — every logged session, sent with the session cookie. Fails
     * before any request is sent when there is no stored cookie.
     */
    suspend fun history(locale: String = "en"): SessionHistoryDto =
        BffClient.getJson("/api/mobile/v1/sessions", mapOf("locale" to locale))
}
