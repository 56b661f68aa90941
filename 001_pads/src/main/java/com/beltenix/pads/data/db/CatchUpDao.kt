/*
 * Room access to the catch_ups table: a live newest-first list, lookup by id, insert, update and
 * delete, plus a one-shot full read in oldest-first order.
 */
package com.beltenix.pads.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CatchUpDao {
    @Query("SELECT * FROM catch_ups ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<CatchUpEntity>>

    @Query("SELECT * FROM catch_ups WHERE id = :id")
    suspend fun get(id: Long): CatchUpEntity?

    @Insert
    suspend fun insert(entity: CatchUpEntity): Long

    @Update
    suspend fun update(entity: CatchUpEntity)

    @Delete
    suspend fun delete(entity: CatchUpEntity)

    /**
     * Rows with equal createdAt fall back to id, so the order stays stable.
     */
    @Query("SELECT * FROM catch_ups ORDER BY createdAt, id")
    suspend fun all(): List<CatchUpEntity>
}
