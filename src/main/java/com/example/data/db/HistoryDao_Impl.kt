/*
 * Runs the HistoryDao queries against the Room database passed in: writes go through
 * performSuspending, and the read is wrapped in a Flow that re-runs whenever video_history
 * changes. One insert adapter is built at construction and reused for every insert. Every other
 * query prepares its statement on the connection it is given and closes it before returning. Rows
 * are mapped to HistoryEntity by looking up column indices by name and turning the stored integer
 * back into a Boolean.
 */
package com.example.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.HistoryEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class HistoryDao_Impl(
  __db: RoomDatabase,
) : HistoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfHistoryEntity: EntityInsertAdapter<HistoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfHistoryEntity = object : EntityInsertAdapter<HistoryEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next auto-increment id; any
      // other id replaces the row with that key, e.g. inserting id 0 might yield 7, and inserting
      // id 7 again overwrites row 7.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `video_history` (`id`,`cleanId`,`originalUrl`,`videoUrl`,`fileName`,`sourceType`,`shareUrl`,`isUploaded`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HistoryEntity) {
        // Placeholder indices start at 1 and follow the column list in createQuery, so reordering
        // either one breaks the mapping.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.cleanId)
        statement.bindText(3, entity.originalUrl)
        statement.bindText(4, entity.videoUrl)
        statement.bindText(5, entity.fileName)
        statement.bindText(6, entity.sourceType)
        statement.bindText(7, entity.shareUrl)
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        val _tmp: Int = if (entity.isUploaded) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindLong(9, entity.timestamp)
      }
    }
  }

  public override suspend fun insertHistory(entity: HistoryEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfHistoryEntity.insertAndReturnId(_connection, entity)
    _result
  }

  public override fun getAllHistory(): Flow<List<HistoryEntity>> {
    val _sql: String = "SELECT * FROM video_history ORDER BY timestamp DESC"
    // Emits the list once, then again each time the tracker reports a write to video_history.
    return createFlow(__db, false, arrayOf("video_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved by name, so the table's column order does not matter, but a missing
        // column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCleanId: Int = getColumnIndexOrThrow(_stmt, "cleanId")
        val _columnIndexOfOriginalUrl: Int = getColumnIndexOrThrow(_stmt, "originalUrl")
        val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfShareUrl: Int = getColumnIndexOrThrow(_stmt, "shareUrl")
        val _columnIndexOfIsUploaded: Int = getColumnIndexOrThrow(_stmt, "isUploaded")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<HistoryEntity> = mutableListOf()
        // Each step advances one row; an empty table yields an empty list, never null.
        while (_stmt.step()) {
          val _item: HistoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCleanId: String
          _tmpCleanId = _stmt.getText(_columnIndexOfCleanId)
          val _tmpOriginalUrl: String
          _tmpOriginalUrl = _stmt.getText(_columnIndexOfOriginalUrl)
          val _tmpVideoUrl: String
          _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpShareUrl: String
          _tmpShareUrl = _stmt.getText(_columnIndexOfShareUrl)
          val _tmpIsUploaded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUploaded).toInt()
          // Any non-zero stored value reads back as true.
          _tmpIsUploaded = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = HistoryEntity(_tmpId,_tmpCleanId,_tmpOriginalUrl,_tmpVideoUrl,_tmpFileName,_tmpSourceType,_tmpShareUrl,_tmpIsUploaded,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when mapping a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByCleanIdOrUrl(cleanId: String, originalUrl: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM video_history WHERE cleanId = ? OR originalUrl = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, cleanId)
      _argIndex = 2
      _stmt.bindText(_argIndex, originalUrl)
      // A single step runs the delete; matching no rows is not an error.
      _stmt.step()
    }
  }

  public override suspend fun deleteHistoryById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM video_history WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // An unknown id deletes nothing.
      _stmt.step()
    }
  }

  public override suspend fun clearAllHistory(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM video_history"
    // Removes all rows but keeps the AUTOINCREMENT counter, so new ids continue past the old
    // maximum.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * This DAO uses no custom type converters, so the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
