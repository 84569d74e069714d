package ch.mibefen.app.data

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
        return BffClient.getJson("/api/mobile/v1/review", query)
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
        // postJson rather than BffClient.post, so the typed response body can be read.
        return BffClient.postJson("/api/mobile/v1/review", body, mapOf("locale" to locale))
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
