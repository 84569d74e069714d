package ch.mibefen.app.data

import io.ktor.client.call.body
import kotlinx.serialization.json.Json

/**
 * POST /api/mobile/v1/coach-assist over [CoachBff].
 */
class CoachAssistRepository {
    /**
     * Used only to encode the request body; the reply is decoded by body().
     */
    private val json = Json {
        // An empty history is still sent as an empty list instead of being left out.
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * @param locale sent as the `locale` query parameter.
     */
    suspend fun ask(request: CoachAssistRequest, locale: String = "en"): CoachAssistReplyDto =
        CoachBff.postRaw("/api/mobile/v1/coach-assist?locale=$locale", json.encodeToString(CoachAssistRequest.serializer(), request))
            .body()
}
