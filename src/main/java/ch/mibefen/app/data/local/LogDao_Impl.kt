/*
 * Keeps two tables for logging offline: an outbox of requests waiting to be sent (endpoint,
 * payload, optional dedup key, creation time, attempt count) and logged_items, one row per planned
 * session item with its sets as JSON and done and synced flags. Every write runs through
 * performSuspending as a write transaction, while pending() reads on a read-only connection. A
 * caller draining the outbox reads pending() oldest first and then removes or bumps each entry by
 * the id that enqueue returned.
 */
package ch.mibefen.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of LogDao; inserts go through one insert adapter per entity, queries bind
 * their arguments by position and Flow queries re-run when the invalidation tracker reports a
 * change to the tables they read.
 */
internal class LogDao_Impl(
  __db: RoomDatabase,
) : LogDao {
  /**
   * The database every call borrows its connection from; createFlow also registers with its
   * invalidation tracker.
   */
  private val __db: RoomDatabase

  /**
   * With INSERT OR REPLACE, an entry whose id already exists overwrites that row instead of
   * failing.
   */
  private val __insertAdapterOfOutboxEntry: EntityInsertAdapter<OutboxEntry>

  /**
   * A second upsert for a row with a conflicting key replaces the whole row, so the synced flag
   * ends up as whatever the new entity carries.
   */
  private val __insertAdapterOfLoggedItemEntity: EntityInsertAdapter<LoggedItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfOutboxEntry = object : EntityInsertAdapter<OutboxEntry>() {
      // nullif(?, 0) turns the default id 0 into NULL, so SQLite assigns the next key.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `outbox` (`id`,`endpoint`,`payload`,`dedup_key`,`created_at`,`attempts`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Bind positions follow the column list in createQuery: 1 is id, 2 endpoint, 3 payload, 4
      // dedup_key, 5 created_at, 6 attempts.
      protected override fun bind(statement: SQLiteStatement, entity: OutboxEntry) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.endpoint)
        statement.bindText(3, entity.payload)
        // A missing dedup key is stored as SQL NULL, and deleteByDedup never matches such rows
        // because NULL = ? is not true in SQL.
        val _tmpDedupKey: String? = entity.dedupKey
        if (_tmpDedupKey == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpDedupKey)
        }
        statement.bindLong(5, entity.createdAt)
        // SQLite integers are bound as Long, so the Int attempt count is widened here.
        statement.bindLong(6, entity.attempts.toLong())
      }
    }
    this.__insertAdapterOfLoggedItemEntity = object : EntityInsertAdapter<LoggedItemEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `logged_items` (`planned_session_item_id`,`planned_session_id`,`sets_json`,`actual_done`,`updated_at`,`synced`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LoggedItemEntity) {
        statement.bindText(1, entity.plannedSessionItemId)
        statement.bindText(2, entity.plannedSessionId)
        statement.bindText(3, entity.setsJson)
        // Booleans are stored as INTEGER 0/1.
        val _tmp: Int = if (entity.actualDone) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.updatedAt)
        val _tmp_1: Int = if (entity.synced) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
      }
    }
  }

  /**
   * insertAndReturnId gives the row id of the written row; for an entry with id 0 this is the key
   * SQLite assigned, which delete and bumpAttempts take later.
   */
  public override suspend fun enqueue(entry: OutboxEntry): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfOutboxEntry.insertAndReturnId(_connection, entry)
    _result
  }

  public override suspend fun upsertLogged(item: LoggedItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLoggedItemEntity.insert(_connection, item)
  }

  /**
   * Returns every queued entry, oldest created_at first, or an empty list when the outbox is
   * empty; the SQL sets no order among entries with equal created_at.
   */
  public override suspend fun pending(): List<OutboxEntry> {
    val _sql: String = "SELECT * FROM outbox ORDER BY created_at ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once, because SELECT * fixes no column order; a missing
        // column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEndpoint: Int = getColumnIndexOrThrow(_stmt, "endpoint")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfDedupKey: Int = getColumnIndexOrThrow(_stmt, "dedup_key")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _result: MutableList<OutboxEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEndpoint: String
          _tmpEndpoint = _stmt.getText(_columnIndexOfEndpoint)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpDedupKey: String?
          if (_stmt.isNull(_columnIndexOfDedupKey)) {
            _tmpDedupKey = null
          } else {
            _tmpDedupKey = _stmt.getText(_columnIndexOfDedupKey)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAttempts: Int
          // The stored integer is read as Long and narrowed back to the entity's Int.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _item = OutboxEntry(_tmpId,_tmpEndpoint,_tmpPayload,_tmpDedupKey,_tmpCreatedAt,_tmpAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An id that is no longer present deletes nothing and raises no error.
   */
  public override suspend fun delete(id: Long) {
    val _sql: String = "DELETE FROM outbox WHERE id = :id"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every entry carrying this key, which may be several rows.
   */
  public override suspend fun deleteByDedup(key: String) {
    val _sql: String = "DELETE FROM outbox WHERE dedup_key = :key"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The increment happens inside SQL, so no value is read and written back, and an unknown id
   * changes nothing.
   */
  public override suspend fun bumpAttempts(id: Long) {
    val _sql: String = "UPDATE outbox SET attempts = attempts + 1 WHERE id = :id"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun pendingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM outbox"
    // Observes the outbox table: every committed write to it re-runs the count.
    return createFlow(__db, false, arrayOf("outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so the 0 branch only covers a step that returns
        // no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all of the session's items in no guaranteed order and emits again after any committed
   * write to logged_items, markSynced included.
   */
  public override fun loggedForSession(sessionId: String): Flow<List<LoggedItemEntity>> {
    val _sql: String = "SELECT * FROM logged_items WHERE planned_session_id = :sessionId"
    return createFlow(__db, false, arrayOf("logged_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfPlannedSessionItemId: Int = getColumnIndexOrThrow(_stmt, "planned_session_item_id")
        val _columnIndexOfPlannedSessionId: Int = getColumnIndexOrThrow(_stmt, "planned_session_id")
        val _columnIndexOfSetsJson: Int = getColumnIndexOrThrow(_stmt, "sets_json")
        val _columnIndexOfActualDone: Int = getColumnIndexOrThrow(_stmt, "actual_done")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _result: MutableList<LoggedItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LoggedItemEntity
          val _tmpPlannedSessionItemId: String
          _tmpPlannedSessionItemId = _stmt.getText(_columnIndexOfPlannedSessionItemId)
          val _tmpPlannedSessionId: String
          _tmpPlannedSessionId = _stmt.getText(_columnIndexOfPlannedSessionId)
          val _tmpSetsJson: String
          _tmpSetsJson = _stmt.getText(_columnIndexOfSetsJson)
          val _tmpActualDone: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActualDone).toInt()
          // Any nonzero stored integer reads as true, not only 1.
          _tmpActualDone = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSynced: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp_1 != 0
          _item = LoggedItemEntity(_tmpPlannedSessionItemId,_tmpPlannedSessionId,_tmpSetsJson,_tmpActualDone,_tmpUpdatedAt,_tmpSynced)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only the flag and leaves the sets untouched; an item with no row is a no-op, and a later
   * upsertLogged with synced false clears the flag again.
   */
  public override suspend fun markSynced(itemId: String) {
    val _sql: String = "UPDATE logged_items SET synced = 1 WHERE planned_session_item_id = :itemId"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, itemId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room asks the DAO for its converters when it builds the database.
   */
  public companion object {
    /** LogDao uses no type converters. */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
