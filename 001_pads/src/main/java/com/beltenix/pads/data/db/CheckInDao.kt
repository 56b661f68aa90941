/*
 * Reads check-ins by localDay, either singly, from a day onward or within a range, and writes them
 * either without replacing an existing row or by upsert.
 */
package com.beltenix.pads.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface CheckInDao {
    @Query("SELECT * FROM checkins WHERE localDay = :day")
    fun observe(day: String): Flow<CheckInEntity?>

    @Query("SELECT * FROM checkins WHERE localDay = :day")
    suspend fun get(day: String): CheckInEntity?

    @Query("SELECT * FROM checkins WHERE localDay >= :fromDay ORDER BY localDay")
    fun observeSince(fromDay: String): Flow<List<CheckInEntity>>

    /**
     * Both bounds are inclusive and compared as text.
     */
    @Query("SELECT * FROM checkins WHERE localDay >= :fromDay AND localDay <= :toDay ORDER BY localDay")
    suspend fun between(fromDay: String, toDay: String): List<CheckInEntity>

    /**
     * On a conflict the stored row stays and Room returns -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(entity: CheckInEntity): Long

    @Upsert
    suspend fun upsert(entity: CheckInEntity)

    @Query("SELECT * FROM checkins ORDER BY localDay")
    suspend fun all(): List<CheckInEntity>
}
