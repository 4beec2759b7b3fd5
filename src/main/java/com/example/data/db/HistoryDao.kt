/*
 * Declares the history queries: a newest-first observable list, a suspend insert, and three kinds
 * of delete on video_history.
 */
package com.example.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.example.data.model.HistoryEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    @Query("SELECT * FROM video_history ORDER BY timestamp DESC")
    fun getAllHistory(): Flow<List<HistoryEntity>>

    /**
     * REPLACE makes an entity whose id already exists overwrite that row; the returned value is
     * the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(entity: HistoryEntity): Long

    /**
     * Removes every row matching either value, so one call may delete several entries.
     */
    @Query("DELETE FROM video_history WHERE cleanId = :cleanId OR originalUrl = :originalUrl")
    suspend fun deleteByCleanIdOrUrl(cleanId: String, originalUrl: String)

    @Query("DELETE FROM video_history WHERE id = :id")
    suspend fun deleteHistoryById(id: Long)

    @Query("DELETE FROM video_history")
    suspend fun clearAllHistory()
}
