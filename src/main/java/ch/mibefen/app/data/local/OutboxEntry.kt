/*
 * One queued request for an endpoint; an id of 0 lets Room assign the key on insert, and attempts
 * starts at zero.
 */
package ch.mibefen.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "outbox")
data class OutboxEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val endpoint: String,
    val payload: String,
    @ColumnInfo(name = "dedup_key") val dedupKey: String?,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    val attempts: Int = 0,
)
