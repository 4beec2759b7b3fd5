/*
 * Implements AppDatabase for Room by creating, dropping and validating the single video_history
 * table when a connection opens, and by registering that table with the invalidation tracker so
 * observers hear of writes. Room calls createOpenDelegate while opening. createAllTables runs on a
 * fresh file, and onValidateSchema compares the expected columns with what the file actually
 * holds. A mismatch yields a failed result carrying both table descriptions. No auto-migrations,
 * migration specs or type converters are declared, so those methods return empty collections, and
 * one HistoryDao_Impl is built lazily and shared.
 */
package com.example.data.db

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

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Lazy, so the DAO and its insert adapter are created on the first historyDao() call and then
   * reused; Kotlin's default lazy mode is synchronized, so concurrent first calls get the same
   * object.
   */
  private val _historyDao: Lazy<HistoryDao> = lazy {
    HistoryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 3 must match the @Database annotation, and the first hash string is the same value
    // createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "9dfd5bb90900e0656af984b78dd55a1e", "8797986f1f5e1473b964e4681259994e") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column names, types and NOT NULL flags here must agree with the map in onValidateSchema
        // and with the binding order in HistoryDao_Impl; AUTOINCREMENT stops SQLite from reusing
        // ids of deleted rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cleanId` TEXT NOT NULL, `originalUrl` TEXT NOT NULL, `videoUrl` TEXT NOT NULL, `fileName` TEXT NOT NULL, `sourceType` TEXT NOT NULL, `shareUrl` TEXT NOT NULL, `isUploaded` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one identity row at that id however many times creation
        // runs.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9dfd5bb90900e0656af984b78dd55a1e')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `video_history`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on every open so Flows from getAllHistory re-query after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsVideoHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQLite type, not-null, primary-key position (1 for id, 0 for
        // every other column), default value and origin; the table read from disk must match them
        // exactly.
        _columnsVideoHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoHistory.put("cleanId", TableInfo.Column("cleanId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoHistory.put("originalUrl", TableInfo.Column("originalUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoHistory.put("videoUrl", TableInfo.Column("videoUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoHistory.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoHistory.put("sourceType", TableInfo.Column("sourceType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoHistory.put("shareUrl", TableInfo.Column("shareUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoHistory.put("isUploaded", TableInfo.Column("isUploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoHistory.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoHistory: TableInfo = TableInfo("video_history", _columnsVideoHistory, _foreignKeysVideoHistory, _indicesVideoHistory)
        // Reads the live table's columns, foreign keys and indices from the open connection for
        // comparison.
        val _existingVideoHistory: TableInfo = read(connection, "video_history")
        // Any difference, for example a column created nullable, fails the open with a message
        // that lists the expected layout and then the found one.
        if (!_infoVideoHistory.equals(_existingVideoHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |video_history(com.example.data.model.HistoryEntity).
              | Expected:
              |""".trimMargin() + _infoVideoHistory + """
              |
              | Found:
              |""".trimMargin() + _existingVideoHistory)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // video_history is the only observed table, and no shadow or view tables map onto it.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "video_history")
  }

  public override fun clearAllTables() {
    // Deletes every row of video_history; the false flag tells Room there are no foreign keys to
    // handle.
    super.performClear(false, "video_history")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // HistoryDao needs no converters, so its entry is an empty list.
    _typeConvertersMap.put(HistoryDao::class, HistoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun historyDao(): HistoryDao = _historyDao.value
}
