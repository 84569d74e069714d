package ch.mibefen.app.data

import kotlinx.serialization.json.Json

/** The onboarding catalog (goals, coaches), the plan preview and its confirmation. */
class OnboardingRepository {
    /**
     * encodeDefaults makes every request field go into the JSON even when it holds its default
     * value, so the experience level is always sent.
     */
    private val json = Json { encodeDefaults = true }

    /**
     * The goal catalog for [locale], which is sent as a query parameter ("en" unless given). A
     * reply without goals yields an empty list. This json is only used to encode request bodies.
     * Responses are decoded by BffClient.
     */
    suspend fun goals(locale: String = "en"): List<OnboardingGoalDto> =
        BffClient.getJson<OnboardingGoalsResponse>(
            "/api/mobile/v1/onboarding/goals",
            mapOf("locale" to locale),
        ).goals

    /** Coaches offered for [goalId]. */
    suspend fun coaches(goalId: String, locale: String = "en"): List<OnboardingCoachDto> =
        BffClient.getJson<OnboardingCoachesResponse>(
            "/api/mobile/v1/onboarding/coaches",
            mapOf("goal" to goalId, "locale" to locale),
        ).coaches

    /** Builds the plan preview for the request without creating anything. */
    suspend fun preview(request: OnboardingRequest, locale: String = "en"): OnboardingPreviewDto =
        BffClient.postJson(
            "/api/mobile/v1/onboarding/preview",
            json.encodeToString(OnboardingRequest.serializer(), request),
            mapOf("locale" to locale),
        )

    /** Creates the plan for the request and makes it the active plan. */
    suspend fun confirm(request: OnboardingRequest, locale: String = "en"): OnboardingConfirmResponse =
        BffClient.postJson(
            "/api/mobile/v1/onboarding/confirm",
            json.encodeToString(OnboardingRequest.serializer(), request),
            mapOf("locale" to locale),
        )
}
