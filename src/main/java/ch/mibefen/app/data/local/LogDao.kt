/*
 * Queues outbox requests and reads them back oldest first by creation time, retries them by
 * bumping attempts, and removes them by id or dedup key. Logged items are upserted per item id,
 * observed per session and flagged synced.
 */
package ch.mibefen.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LogDao {
    /**
     * Because id defaults to 0, Room assigns a new id, and the return value is that row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun enqueue(entry: OutboxEntry): Long
    @Query("SELECT * FROM outbox ORDER BY created_at ASC") suspend fun pending(): List<OutboxEntry>
    @Query("DELETE FROM outbox WHERE id = :id") suspend fun delete(id: Long)
    /**
     * SQL equality never matches NULL, so entries without a dedup key are never removed here.
     */
    @Query("DELETE FROM outbox WHERE dedup_key = :key") suspend fun deleteByDedup(key: String)
    @Query("UPDATE outbox SET attempts = attempts + 1 WHERE id = :id") suspend fun bumpAttempts(id: Long)

    @Query("SELECT COUNT(*) FROM outbox") fun pendingCount(): Flow<Int>

    /**
     * REPLACE overwrites the whole row, so synced takes whatever the new item carries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertLogged(item: LoggedItemEntity)
    @Query("SELECT * FROM logged_items WHERE planned_session_id = :sessionId") fun loggedForSession(sessionId: String): Flow<List<LoggedItemEntity>>
    @Query("UPDATE logged_items SET synced = 1 WHERE planned_session_item_id = :itemId") suspend fun markSynced(itemId: String)
}
