/*
 * Room queries over the resources table: a live list for display plus one-shot lookup, insert,
 * delete and full read.
 */
package com.beltenix.pads.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ResourceDao {
    /**
     * The Flow emits again whenever the table changes, newest first.
     */
    @Query("SELECT * FROM resources ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<ResourceEntity>>

    @Query("SELECT * FROM resources WHERE id = :id")
    suspend fun get(id: Long): ResourceEntity?

    @Insert
    suspend fun insert(entity: ResourceEntity): Long

    @Delete
    suspend fun delete(entity: ResourceEntity)

    /**
     * Oldest first, with id breaking ties so equal timestamps keep a stable order.
     */
    @Query("SELECT * FROM resources ORDER BY createdAt, id")
    suspend fun all(): List<ResourceEntity>
}
