/*
 * Concrete Room database that creates, checks and clears the outbox and logged_items tables and
 * hands out one LogDao_Impl. On first open the delegate creates both tables and stores the schema
 * identity hash. On later opens each table's columns are compared with the expected layout, and
 * the first mismatch is reported. The invalidation tracker watches both tables, so observable
 * queries re-run after writes. The schema version is 1, and no auto-migrations or specs are
 * declared.
 */
package ch.mibefen.app.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

internal class GmcDatabase_Impl : GmcDatabase() {
  /**
   * Built on the first logDao() call and reused afterwards, so every caller shares one DAO
   * instance.
   */
  private val _logDao: Lazy<LogDao> = lazy {
    LogDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version. The hash strings let Room tell whether an existing
    // file matches this schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "044dc38130de8de4947f5068ef0ffa9e", "9d5e97570a686e61f3bf414a4fb8f627") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `endpoint` TEXT NOT NULL, `payload` TEXT NOT NULL, `dedup_key` TEXT, `created_at` INTEGER NOT NULL, `attempts` INTEGER NOT NULL)")
        // The primary key is the item id alone. Writing the same item id again replaces the row,
        // because LogDao inserts with REPLACE.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `logged_items` (`planned_session_item_id` TEXT NOT NULL, `planned_session_id` TEXT NOT NULL, `sets_json` TEXT NOT NULL, `actual_done` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `synced` INTEGER NOT NULL, PRIMARY KEY(`planned_session_item_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Records the identity hash so later opens can detect a schema that changed without a
        // migration.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '044dc38130de8de4947f5068ef0ffa9e')")
      }

      // Used by destructive resets; it drops only the two app tables and leaves room_master_table
      // in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `logged_items`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      // Each table is checked in turn, and the method returns at the first mismatch, so a bad
      // outbox table hides any problem in logged_items.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type, not-null, primary key position and default value; position 1
        // marks id as the only key column, and 0 marks a non-key column.
        _columnsOutbox.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("endpoint", TableInfo.Column("endpoint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Not-null is false only here, matching the nullable dedupKey field.
        _columnsOutbox.put("dedup_key", TableInfo.Column("dedup_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        // Reads the layout actually present in the open file, for comparison with the expected
        // layout.
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox(ch.mibefen.app.data.local.OutboxEntry).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        val _columnsLoggedItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLoggedItems.put("planned_session_item_id", TableInfo.Column("planned_session_item_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoggedItems.put("planned_session_id", TableInfo.Column("planned_session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoggedItems.put("sets_json", TableInfo.Column("sets_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoggedItems.put("actual_done", TableInfo.Column("actual_done", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoggedItems.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoggedItems.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLoggedItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLoggedItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLoggedItems: TableInfo = TableInfo("logged_items", _columnsLoggedItems, _foreignKeysLoggedItems, _indicesLoggedItems)
        val _existingLoggedItems: TableInfo = read(connection, "logged_items")
        if (!_infoLoggedItems.equals(_existingLoggedItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |logged_items(ch.mibefen.app.data.local.LoggedItemEntity).
              | Expected:
              |""".trimMargin() + _infoLoggedItems + """
              |
              | Found:
              |""".trimMargin() + _existingLoggedItems)
        }
        // Reached only when both tables match exactly, including nullability and primary key
        // positions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      // Nothing extra runs after table creation or migration; createAllTables does all the setup.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Listing both tables lets Flow queries such as pendingCount and loggedForSession re-emit
    // after any write to them.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "outbox", "logged_items")
  }

  public override fun clearAllTables() {
    // Empties both tables; the false argument tells Room there are no foreign keys to handle.
    super.performClear(false, "outbox", "logged_items")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Room checks that the converters LogDao_Impl reports are available before the DAO is used.
    _typeConvertersMap.put(LogDao::class, LogDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // Empty, so Room is given no auto-migration specs to supply.
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    // No automatic migrations exist for this schema version.
    return _autoMigrations
  }

  /**
   * Forces the lazy value, creating the DAO on first use.
   */
  public override fun logDao(): LogDao = _logDao.value
}
