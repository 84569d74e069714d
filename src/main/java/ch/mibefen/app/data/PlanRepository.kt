package ch.mibefen.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The user's plans: the detail of one, the list of all, and the plan actions posted to
 * /api/mobile/v1/plan. Its json encodes request bodies only; responses are decoded by BffClient.
 */
class PlanRepository {
    /**
     * encodeDefaults makes every request field go into the JSON even when it holds its default
     * value.
     */
    private val json = Json { encodeDefaults = true }

    /** Detail of the plan [planId], or the server's choice (the active plan) when null. */
    suspend fun detail(locale: String, planId: String? = null): PlanDto = BffClient.plan(locale, planId)

    /** Every plan of the user. */
    suspend fun plans(): List<PlanSummaryDto> = BffClient.plans().plans

    /** Posts [action] (pause, resume, delete, archive) for [planId]; true on a 2xx status. */
    suspend fun manage(action: String, planId: String): Boolean =
        BffClient.post(
            "/api/mobile/v1/plan",
            json.encodeToString(PlanActionRequest.serializer(), PlanActionRequest(action = action, planId = planId)),
        )
}

/** Body of a plan action; both fields are required. */
@Serializable
private data class PlanActionRequest(val action: String, val planId: String)
