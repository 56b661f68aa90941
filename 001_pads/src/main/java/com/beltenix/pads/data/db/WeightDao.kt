package com.beltenix.pads.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface WeightDao {

    /** Tutti i pesi: prima i non risolti, poi i RESOLVED; in ciascun gruppo dal più recente. */
    @Query(
        "SELECT * FROM weights " +
            "ORDER BY CASE status WHEN 'RESOLVED' THEN 1 ELSE 0 END, updatedAt DESC",
    )
    /**
     * Only the exact string 'RESOLVED' sinks a row; any other status, even 'resolved', sorts with
     * the unresolved ones.
     */
    fun observeAll(): Flow<List<WeightEntity>>

    /**
     * Returns null when no weight has that id.
     */
    @Query("SELECT * FROM weights WHERE id = :id")
    suspend fun get(id: Long): WeightEntity?

    @Insert
    suspend fun insert(entity: WeightEntity): Long

    @Update
    suspend fun update(entity: WeightEntity)

    @Delete
    suspend fun delete(entity: WeightEntity)

    /** Snapshot one-shot di tutti i pesi. */
    @Query("SELECT * FROM weights ORDER BY createdAt, id")
    suspend fun all(): List<WeightEntity>
}
