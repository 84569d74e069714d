package ch.mibefen.app.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import kotlinx.serialization.json.Json

class ReviewRepository {
    /**
     * encodeDefaults makes every request field go into the JSON even when it holds its default
     * value.
     */
    private val json = Json { encodeDefaults = true }

    /** Loads the review for [locale], optionally scoped to [planId]. Requires a signed-in session. */
    suspend fun review(locale: String = "en", planId: String? = null): ReviewDto {
        // planId is added only when given, so a null value sends no planId parameter at all.
        val query = buildMap {
            put("locale", locale)
            if (planId != null) {
                put("planId", planId)
            }
        }
        // A missing session cookie throws here before any request is made, so callers see an
        // exception instead of a false result.
        val cookie = BffClient.cookieHeader() ?: error("Not signed in")
        return BffClient.http.get("${BffClient.baseUrl}/api/mobile/v1/review") {
            header(HttpHeaders.Cookie, cookie)
            for ((key, value) in query) {
                parameter(key, value)
            }
        }.body()
    }

    /** Sends the weekly feedback for [planId]. */
    suspend fun submitFeedback(planId: String, feedback: ReviewFeedbackDto): Boolean =
        BffClient.post(
            "/api/mobile/v1/review",
            json.encodeToString(SubmitReviewRequest.serializer(), SubmitReviewRequest(
                planId = planId,
                enjoyment = feedback.enjoyment,
                workloadSustainable = feedback.workloadSustainable,
                pain = feedback.pain,
                goalDirection = feedback.goalDirection,
            )),
        )

    /** Requests a preview of the next block; [mode] defaults to "continue". Requires a signed-in session. */
    suspend fun prepareNextBlock(planId: String, mode: String = "continue", locale: String = "en"): PrepareNextBlockResponse {
        val body = json.encodeToString(
            PrepareNextBlockRequest.serializer(),
            PrepareNextBlockRequest(planId = planId, mode = mode),
        )
        val cookie = BffClient.cookieHeader() ?: error("Not signed in")
        // This uses the raw client rather than BffClient.post so the typed response body can be
        // read; the cookie and locale therefore have to be set by hand.
        return BffClient.http.post("${BffClient.baseUrl}/api/mobile/v1/review") {
            header(HttpHeaders.Cookie, cookie)
            parameter("locale", locale)
            // The body is already-encoded JSON text, so it is wrapped as TextContent with the JSON
            // content type.
            setBody(TextContent(body, ContentType.Application.Json))
        }.body()
    }

    /** Confirms a previewed next block. */
    suspend fun confirmNextBlock(previewPlanId: String): Boolean =
        BffClient.post(
            "/api/mobile/v1/review",
            json.encodeToString(ConfirmNextBlockRequest.serializer(), ConfirmNextBlockRequest(previewPlanId = previewPlanId)),
        )

    /** Discards a previewed next block. */
    suspend fun discardNextBlock(previewPlanId: String): Boolean =
        BffClient.post(
            "/api/mobile/v1/review",
            json.encodeToString(DiscardNextBlockRequest.serializer(), DiscardNextBlockRequest(previewPlanId = previewPlanId)),
        )
}
