/*
 * Wraps the mobile nutrition endpoints of BffClient. Reads return typed results from dedicated
 * BffClient calls. Writes serialize a request object with the shared Json instance and send it
 * with post or delete to a fixed path, returning BffClient's Boolean result. Every method
 * suspends, so callers must run it in a coroutine.
 */
package ch.mibefen.app.data

import kotlinx.serialization.json.Json

class NutritionRepository {
    /**
     * encodeDefaults makes request bodies include properties that are left at their default
     * values.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Without an argument, the day is requested with locale "en".
     */
    suspend fun day(locale: String = "en"): NutritionDto = BffClient.nutritionDay(locale)

    suspend fun searchFood(query: String): List<FoodSearchHitDto> = BffClient.searchFood(query)

    suspend fun addFood(req: AddFoodRequest): Boolean =
        BffClient.post(
            "/api/mobile/v1/nutrition/food",
            json.encodeToString(AddFoodRequest.serializer(), req),
        )

    /** Löscht eine einzelne /food-Mahlzeit serverseitig per id (Body). */
    suspend fun deleteFood(id: String): Boolean =
        BffClient.delete(
            "/api/mobile/v1/nutrition/food",
            json.encodeToString(DeleteFoodRequest.serializer(), DeleteFoodRequest(id)),
        )

    /**
     * amountMl is not checked here, so zero or negative amounts are sent unchanged.
     */
    suspend fun addWater(amountMl: Int): Boolean =
        BffClient.post(
            "/api/mobile/v1/nutrition/hydration",
            json.encodeToString(HydrationRequest.serializer(), HydrationRequest(amountMl)),
        )

    /**
     * Unlike deleteFood, this call sends no body, so no entry id is passed.
     */
    suspend fun undoWater(): Boolean = BffClient.delete("/api/mobile/v1/nutrition/hydration")

    suspend fun logWeight(weightKg: Double): Boolean =
        BffClient.post(
            "/api/mobile/v1/nutrition/bodyweight",
            json.encodeToString(BodyweightRequest.serializer(), BodyweightRequest(weightKg)),
        )

    /** Speichert/überschreibt das Ziel-Profil. */
    suspend fun saveProfile(write: NutritionProfileWrite): Boolean =
        BffClient.post(
            "/api/mobile/v1/nutrition/profile",
            json.encodeToString(NutritionProfileWrite.serializer(), write),
        )

    suspend fun history(): NutritionHistoryDto = BffClient.nutritionHistory()
}
