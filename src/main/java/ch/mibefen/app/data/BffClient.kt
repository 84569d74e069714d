/*
 * Sends authenticated HTTP requests to the mobile backend and decodes the JSON replies into DTOs.
 * Each request first builds a cookie header from the current Supabase session through
 * cookieHeader, then sends it on one shared, lazily built OkHttp client. The typed GET methods
 * throw when there is no session, while searchFood, post and delete return an empty list or false
 * instead. Each request URL is baseUrl plus a path, and baseUrl's getter reads the system property
 * again on each access.
 */
package ch.mibefen.app.data

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.SupabaseClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Calls the mobile BFF with the current Supabase session, forwarded as a
 * cookie header.
 */
object BffClient {

    /** The backend's base URL: the system property `mibefen.bff.url`. */
    val baseUrl: String get() = System.getProperty("mibefen.bff.url") ?: "https://coach-bff.example"

    /**
     * The annotation lets the public inline getJson use this internal client, because inline
     * bodies are copied into callers outside the module.
     */
    @PublishedApi
    internal val http by lazy {
        HttpClient(OkHttp) {
            // Response fields that the DTOs do not declare are skipped, so they do not make
            // decoding fail.
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        }
    }

    /**
     * Returns null when there is no current session, and every caller uses that null as its
     * signed-out signal.
     */
    @PublishedApi
    internal fun cookieHeader(client: SupabaseClient = Supabase.client): String? {
        val session = client.auth.currentSessionOrNull() ?: return null
        return SessionCookie.header(session)
    }

    /** Generic authenticated GET returning a typed body. */
    suspend inline fun <reified T> getJson(path: String, params: Map<String, String> = emptyMap()): T {
        // Signed out, this throws IllegalStateException rather than sending an unauthenticated
        // request.
        val cookie = cookieHeader() ?: error("Not signed in")
        // The path is appended as is, so it must begin with a slash, as in "/api/mobile/v1/plans".
        return http.get("$baseUrl$path") {
            header(HttpHeaders.Cookie, cookie)
            // Each map entry becomes one query parameter, in the map's iteration order.
            for ((k, v) in params) parameter(k, v)
        }.body<T>()
    }

    /** Day snapshot; `day` is only sent when not null. */
    suspend fun today(locale: String = "en", day: String? = null): TodayDto {
        val cookie = cookieHeader() ?: error("Not signed in")
        return http.get("$baseUrl/api/mobile/v1/today") {
            header(HttpHeaders.Cookie, cookie)
            parameter("locale", locale)
            // Left out when null, so the backend picks the day itself.
            if (day != null) parameter("day", day)
        }.body<TodayDto>()
    }

    suspend fun nutritionDay(locale: String = "en"): NutritionDto {
        val cookie = cookieHeader() ?: error("Not signed in")
        return http.get("$baseUrl/api/mobile/v1/nutrition/day") {
            header(HttpHeaders.Cookie, cookie)
            parameter("locale", locale)
        }.body<NutritionDto>()
    }

    suspend fun progress(): ProgressDto {
        val cookie = cookieHeader() ?: error("Not signed in")
        return http.get("$baseUrl/api/mobile/v1/progress") {
            header(HttpHeaders.Cookie, cookie)
        }.body<ProgressDto>()
    }

    suspend fun nutritionHistory(): NutritionHistoryDto {
        val cookie = cookieHeader() ?: error("Not signed in")
        return http.get("$baseUrl/api/mobile/v1/nutrition/history") {
            header(HttpHeaders.Cookie, cookie)
        }.body<NutritionHistoryDto>()
    }

    /** Detail of one training plan; `planId` is only sent when not null. */
    suspend fun plan(locale: String = "en", planId: String? = null): PlanDto {
        val cookie = cookieHeader() ?: error("Not signed in")
        return http.get("$baseUrl/api/mobile/v1/plan") {
            header(HttpHeaders.Cookie, cookie)
            parameter("locale", locale)
            if (planId != null) parameter("planId", planId)
        }.body<PlanDto>()
    }

    /** List of the user's plans. */
    suspend fun plans(): PlansResponse {
        val cookie = cookieHeader() ?: error("Not signed in")
        return http.get("$baseUrl/api/mobile/v1/plans") {
            header(HttpHeaders.Cookie, cookie)
        }.body<PlansResponse>()
    }

    /** Free-text food search. Empty when signed out. */
    suspend fun searchFood(query: String): List<FoodSearchHitDto> {
        // Signed out, this gives an empty list, the same result as a search that finds nothing.
        val cookie = cookieHeader() ?: return emptyList()
        val response = http.get("$baseUrl/api/nutrition/search") {
            header(HttpHeaders.Cookie, cookie)
            parameter("q", query)
        }.body<FoodSearchResponse>()
        // Only the results list is returned, and any other fields of the response are dropped.
        return response.results
    }

    /** POST with a JSON body; true on a 2xx status, false when signed out. */
    suspend fun post(path: String, jsonBody: String): Boolean {
        // Signed out, nothing is sent.
        val cookie = cookieHeader() ?: return false
        val response = http.post("$baseUrl$path") {
            header(HttpHeaders.Cookie, cookie)
            setBody(TextContent(jsonBody, ContentType.Application.Json))
        }
        // Any status from 200 to 299 gives true, and the response body is never read.
        return response.status.isSuccess()
    }

    /** DELETE with a JSON body; true on a 2xx status, false when signed out. */
    suspend fun delete(path: String, jsonBody: String = "{}"): Boolean {
        val cookie = cookieHeader() ?: return false
        val response = http.delete("$baseUrl$path") {
            header(HttpHeaders.Cookie, cookie)
            setBody(TextContent(jsonBody, ContentType.Application.Json))
        }
        return response.status.isSuccess()
    }
}
