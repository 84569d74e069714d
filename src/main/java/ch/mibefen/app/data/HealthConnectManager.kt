/*
 * Saves workouts to Health Connect as exercise sessions and reads back the newest body weight,
 * returning empty, null or nothing instead of throwing. Each public call first gets a client
 * through clientOrNull, which checks SDK availability, and then checks the needed permission
 * through grantedPermissions before touching records. The permissions set holds exactly the two
 * permissions those checks look for. No state is kept between calls, and each call looks up the
 * client again.
 */
package ch.mibefen.app.data

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Thin wrapper around Health Connect. Optional integration: [isAvailable]
 * gates every call. We write workouts as ExerciseSessionRecord and read the
 * latest WeightRecord.
 */
class HealthConnectManager(private val context: Context) {

    /**
     * Matches the permission strings tested in hasWorkoutWritePermission and
     * hasWeightReadPermission, so granting this set enables both features.
     */
    val permissions = setOf(
        HealthPermission.getWritePermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(WeightRecord::class),
    )

    fun isAvailable(): Boolean =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    /**
     * Returns null when the SDK is unavailable or client creation throws, so callers only need a
     * null check.
     */
    private fun clientOrNull(): HealthConnectClient? =
        if (!isAvailable()) null
        else runCatching { HealthConnectClient.getOrCreate(context) }.getOrNull()

    /** Which permissions the user has granted. Never throws. */
    suspend fun grantedPermissions(): Set<String> = runCatching {
        // A null client gives an empty set, and the outer runCatching turns any controller
        // exception into an empty set too.
        clientOrNull()?.permissionController?.getGrantedPermissions() ?: emptySet()
    }.getOrDefault(emptySet())

    /**
     * Queries the granted set on every call, so a permission revoked since the last call is
     * noticed.
     */
    suspend fun hasWorkoutWritePermission(): Boolean =
        HealthPermission.getWritePermission(ExerciseSessionRecord::class) in grantedPermissions()

    suspend fun hasWeightReadPermission(): Boolean =
        HealthPermission.getReadPermission(WeightRecord::class) in grantedPermissions()

    /** Writes a workout session; silently no-ops without HC + permission. */
    suspend fun writeWorkout(title: String, start: Instant, end: Instant) {
        val client = clientOrNull() ?: return
        if (!hasWorkoutWritePermission()) return
        // Offsets come from the device zone's rules at each instant, so a session spanning a
        // daylight-saving change can get different start and end offsets, such as +01:00 and
        // +02:00.
        val zone = ZoneId.systemDefault()
        // Insert failures are dropped, so callers cannot tell a saved workout from a failed one.
        runCatching {
            client.insertRecords(
                listOf(
                    ExerciseSessionRecord(
                        startTime = start,
                        startZoneOffset = zone.rules.getOffset(start),
                        endTime = end,
                        endZoneOffset = zone.rules.getOffset(end),
                        metadata = Metadata.manualEntry(),
                        exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
                        title = title,
                    ),
                ),
            )
        }
    }

    /** Most recent weight in kg within the last 180 days, or null. */
    suspend fun latestWeightKg(): Double? {
        val client = clientOrNull() ?: return null
        if (!hasWeightReadPermission()) return null
        return runCatching {
            val to = Instant.now()
            val from = to.minus(180, ChronoUnit.DAYS)
            val response = client.readRecords(
                ReadRecordsRequest(WeightRecord::class, TimeRangeFilter.between(from, to)),
            )
            // Picks the newest record by its measurement time rather than relying on the returned
            // order. An empty result gives null, and any read error also gives null through
            // getOrNull.
            response.records.maxByOrNull { it.time }?.weight?.inKilograms
        }.getOrNull()
    }
}
