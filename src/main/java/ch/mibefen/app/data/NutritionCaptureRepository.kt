package ch.mibefen.app.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent

import kotlinx.serialization.json.Json

/**
 * Nutrition capture backed by the BFF. Never a crash on a sketchy network:
 *  - barcode → [BarcodeLookupDto]; `found:false` or a 404 is [BarcodeLookup.NotFound], any other
 *    non-2xx or a network/parse failure is [BarcodeLookup.Error].
 *  - photo   → `found:false` or a 404 is [PhotoScan.NoFood], a 429 rate cap is [PhotoScan.Error]
 *    with `rateLimited:true`, anything else is [PhotoScan.Error].
 *
 * Behind a session: not signed in → [BarcodeLookup.Error] / [PhotoScan.Error], never a throw.
 * `ignoreUnknownKeys` keeps the client forward-compatible with a server adding fields.
 */
class NutritionCaptureRepository {
    /**
     * `encodeDefaults` writes properties still at their default values into the request JSON, so
     * those fields are sent instead of being dropped.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Resolve a scanned/typed barcode against the BFF. */
    suspend fun lookupBarcode(code: String, fallbackName: String): BarcodeLookup {
        // Without a session cookie no request is sent.
        val cookie = BffClient.cookieHeader() ?: return BarcodeLookup.Error
        val resp = try {
            // The code is path-encoded so a slash or space in a scanned or typed value stays
            // inside this one path segment instead of changing the route.
            BffClient.http.get("${BffClient.baseUrl}/api/nutrition/barcode/${code.encodeURLPathPart()}") {
                header(HttpHeaders.Cookie, cookie)
            }
        } catch (_: Throwable) {
            return BarcodeLookup.Error
        }
        if (!resp.status.isSuccess()) {
            // A 404 is a real "product not found"; every other failure is an error.
            return if (resp.status == HttpStatusCode.NotFound) BarcodeLookup.NotFound else BarcodeLookup.Error
        }
        // A 2xx whose body fails to decode is an Error, not a NotFound, so a broken response is
        // never shown as a missing product.
        return try {
            resp.body<BarcodeLookupDto>()
                .toHit(code, fallbackName)
                ?.let { BarcodeLookup.Found(it) }
                ?: BarcodeLookup.NotFound
        } catch (_: Throwable) {
            BarcodeLookup.Error
        }
    }

    /**
     * Describe a meal photo given as a data-URL string. The data URL is passed through
     * unmodified; the 429 rate cap is reported as `rateLimited` so the caption can explain it.
     */
    suspend fun describePhoto(dataUrl: String): PhotoScan {
        val cookie = BffClient.cookieHeader() ?: return PhotoScan.Error(false)
        val resp = try {
            BffClient.http.post("${BffClient.baseUrl}/api/nutrition/scan-food") {
                header(HttpHeaders.Cookie, cookie)
                // The body is encoded here with this repository's Json and sent with an explicit
                // JSON content type.
                setBody(
                    TextContent(
                        json.encodeToString(ScanFoodRequest.serializer(), ScanFoodRequest(dataUrl)),
                        ContentType.Application.Json
                    )
                )
            }
        } catch (_: Throwable) {
            return PhotoScan.Error(false)
        }
        if (!resp.status.isSuccess()) {
            return when (resp.status) {
                HttpStatusCode.NotFound -> PhotoScan.NoFood
                // Only a 429 sets `rateLimited`, so the caller can tell a rate cap apart from
                // other failures.
                HttpStatusCode.TooManyRequests -> PhotoScan.Error(rateLimited = true)
                else -> PhotoScan.Error(false)
            }
        }
        return try {
            // A 2xx with `found:false` is NoFood, the same outcome as a 404.
            resp.body<DescribedFoodDto>()
                .takeIf { it.found }
                ?.let { PhotoScan.Found(it) }
                ?: PhotoScan.NoFood
        } catch (_: Throwable) {
            PhotoScan.Error(false)
        }
    }
}

/**
 * Map a barcode response onto the search-hit shape.
 *
 * Resolution, not echo: a hit requires the server to HAVE resolved something. `found:false`,
 * OR `found:true` with ZERO per100g components, is a MISS (null → [BarcodeLookup.NotFound]) —
 * treating either as a hit would open a detail card reading a fabricated "0 kcal". A missing
 * or blank name falls back to [fallbackName], so the hit never reads "Unknown" when a name is
 * visibly on screen.
 */
private fun BarcodeLookupDto.toHit(code: String, fallbackName: String): FoodSearchHitDto? =
    // A `found:true` whose per-100g has no component at all is still a miss.
    this.takeIf { barcode ->
        barcode.found && listOf(
            barcode.per100g.calories,
            barcode.per100g.protein,
            barcode.per100g.carbs,
            barcode.per100g.fat
        ).any { it != null }
    }?.let {
        // `code` carries the barcode itself on a barcode hit.
        FoodSearchHitDto(
            code = code,
            name = it.name?.trim().orEmpty().takeIf(String::isNotEmpty) ?: fallbackName,
            brand = it.brand,
            per100g = it.per100g,
            novaGroup = it.novaGroup
        )
    }
