package ch.mibefen.app.data

import io.ktor.client.call.body
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Progression approach: fetch the active plan's progression picture +
 * style options, and persist a chosen style.
 *
 * GET goes through BffClient.getJson. POST goes through CoachBff.postRaw.
 */
class ProgressionRepository {
    /**
     * encodeDefaults makes every request field go into the POST body, even ones left at their
     * default value.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    suspend fun get(itemId: String?, planId: String?, locale: String = "en"): ProgressionDto {
        val params = buildMap {
            // Blank or null ids are left out of the query entirely rather than sent as empty
            // values. Locale is always sent.
            planId?.takeIf { it.isNotBlank() }?.let { put("planId", it) }
            itemId?.takeIf { it.isNotBlank() }?.let { put("itemId", it) }
            put("locale", locale)
        }
        // Fails before any network call when no session cookie exists, surfacing as an
        // IllegalStateException.
        return BffClient.getJson("/api/mobile/v1/progression", params)
    }

    /** Persist a chosen progression style. */
    suspend fun save(planId: String, mainMethod: String): ProgressionSaveResult {
        val body = json.encodeToString(ProgressionSaveRequest(planId, mainMethod))
        // Only the path is given here. CoachBff supplies the host and credentials.
        val response = CoachBff.postRaw("/api/mobile/v1/progression", body)
        return response.body()
    }
}
