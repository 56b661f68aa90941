/*
 * Room access to the contacts table: a live Flow and a one-shot list, both in the same order, plus
 * lookup by id and single-row writes.
 */
package com.beltenix.pads.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    /**
     * Position sets the display order, and id breaks ties between equal positions so the order
     * stays stable.
     */
    @Query("SELECT * FROM contacts ORDER BY position, id")
    fun observeAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts WHERE id = :id")
    suspend fun get(id: Long): ContactEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: ContactEntity): Long

    @Update
    suspend fun update(entity: ContactEntity)

    @Delete
    suspend fun delete(entity: ContactEntity)

    @Query("SELECT * FROM contacts ORDER BY position, id")
    suspend fun all(): List<ContactEntity>
}
