/*
 * Records workout logging locally and queues matching requests for a background sender. Each log
 * call first upserts a LoggedItemEntity marked unsynced, then hands a JSON payload to the private
 * enqueue helper, which stores an OutboxEntry under a dedup key and schedules OutboxWorker.
 * loggedForSession reads those rows back, decoding the stored sets JSON into LoggedItem values
 * keyed by planned session item id.
 */
package ch.mibefen.app.data

import android.content.Context
import ch.mibefen.app.data.local.GmcDatabase
import ch.mibefen.app.data.local.LoggedItemEntity
import ch.mibefen.app.data.local.OutboxEntry
import ch.mibefen.app.data.sync.OutboxWorker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Writes Logbuch entries locally first, then enqueues them in the outbox
 * for delivery.
 */
class LogRepository(private val context: Context) {
    private val dao = GmcDatabase.get(context).logDao()
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode, and encodeDefaults writes
     * default-valued fields into payloads instead of omitting them.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun loggedForSession(plannedSessionId: String): Flow<Map<String, LoggedItem>> =
        dao.loggedForSession(plannedSessionId).map { rows ->
            rows.associate { e ->
                val sets = runCatching {
                    json.decodeFromString(
                        ListSerializer(LoggedSet.serializer()),
                        e.setsJson
                    )
                }.getOrElse { emptyList() }
                // If two rows share an item id, associate keeps the later one.
                e.plannedSessionItemId to LoggedItem(
                    e.plannedSessionItemId, sets, e.actualDone, e.synced
                )
            }
        }

    val pendingCount: Flow<Int>
        get() = dao.pendingCount()

    suspend fun logSet(req: LogSetRequest) {
        dao.upsertLogged(
            LoggedItemEntity(
                plannedSessionItemId = req.plannedSessionItemId,
                plannedSessionId = req.plannedSessionId,
                setsJson = json.encodeToString(
                    ListSerializer(LoggedSet.serializer()),
                    req.loggedSets
                ),
                actualDone = req.actualDone,
                updatedAt = System.currentTimeMillis(),
                synced = false
            )
        )
        enqueue(
            endpoint = "/api/mobile/v1/log-set",
            payload = json.encodeToString(LogSetRequest.serializer(), req),
            dedupKey = "log-set:${req.plannedSessionItemId}"
        )
    }

    /** No sets: logs only the done flag. */
    suspend fun logActual(req: LogActualRequest) {
        // Writing "[]" replaces any sets already stored for this item.
        dao.upsertLogged(
            LoggedItemEntity(
                plannedSessionItemId = req.plannedSessionItemId,
                plannedSessionId = req.plannedSessionId,
                setsJson = "[]",
                actualDone = req.done,
                updatedAt = System.currentTimeMillis(),
                synced = false
            )
        )
        // Uses the same dedup key as logSet, so this request and a set log for the same item share
        // one key.
        enqueue(
            endpoint = "/api/mobile/v1/log-set",
            payload = json.encodeToString(LogActualRequest.serializer(), req),
            dedupKey = "log-set:${req.plannedSessionItemId}"
        )
    }

    suspend fun completeSession(plannedSessionId: String) {
        // Only queues the request; no local row is written or marked.
        enqueue(
            endpoint = "/api/mobile/v1/session-complete",
            payload = json.encodeToString(
                SessionCompleteRequest.serializer(),
                SessionCompleteRequest(plannedSessionId)
            ),
            dedupKey = "session-complete:$plannedSessionId"
        )
    }

    private suspend fun enqueue(endpoint: String, payload: String, dedupKey: String) {
        // Clears the key before inserting, so a newer write for the key is queued after the old
        // entry is removed.
        dao.deleteByDedup(dedupKey)
        dao.enqueue(
            OutboxEntry(
                endpoint = endpoint,
                payload = payload,
                dedupKey = dedupKey,
                createdAt = System.currentTimeMillis()
            )
        )
        // Runs after the entry is stored, so the scheduled worker can find it.
        OutboxWorker.enqueue(context)
    }
}
