/*
 * One logged item from a planned session, keyed by its item id. The Boolean fields are stored as
 * INTEGER columns, and synced is cleared or set per row.
 */
package ch.mibefen.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "logged_items")
data class LoggedItemEntity(
    @PrimaryKey @ColumnInfo(name = "planned_session_item_id") val plannedSessionItemId: String,
    @ColumnInfo(name = "planned_session_id") val plannedSessionId: String,
    @ColumnInfo(name = "sets_json") val setsJson: String,
    @ColumnInfo(name = "actual_done") val actualDone: Boolean,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
    val synced: Boolean,
)
