/*
 * Room access for three tables: the sharing_identity row, the shares list and the saved share
 * summaries. Identity reads target only row id 1, and shares are addressed by the pair of item
 * type and item id. List reads come in two forms: a Flow that Room re-emits whenever the table
 * changes, and a suspend call that returns a single snapshot.
 */
package com.beltenix.pads.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface SharingDao {
    /**
     * Returns null until saveIdentity has stored a row with id 1.
     */
    @Query("SELECT * FROM sharing_identity WHERE id = 1")
    suspend fun identity(): SharingIdentityEntity?

    @Upsert
    suspend fun saveIdentity(entity: SharingIdentityEntity)

    /**
     * Gives the same ordering as shares(), but keeps emitting fresh lists as shares change.
     */
    @Query("SELECT * FROM shares ORDER BY createdAt")
    fun observeShares(): Flow<List<ShareEntity>>

    @Query("SELECT * FROM shares ORDER BY createdAt")
    suspend fun shares(): List<ShareEntity>

    /**
     * Returns null when no share exists for this item type and id pair.
     */
    @Query("SELECT * FROM shares WHERE itemType = :type AND itemId = :id")
    suspend fun share(type: String, id: Long): ShareEntity?

    @Upsert
    suspend fun saveShare(entity: ShareEntity)

    @Query("DELETE FROM shares WHERE itemType = :type AND itemId = :id")
    suspend fun deleteShare(type: String, id: Long)

    /**
     * Removes every share tied to the given mentorship in a single statement.
     */
    @Query("DELETE FROM shares WHERE mentorshipId = :mentorshipId")
    suspend fun deleteSharesFor(mentorshipId: String)

    @Query("DELETE FROM shares")
    suspend fun deleteAllShares()

    /**
     * Returns the row id of the new summary, which summary() and deleteSummary() take.
     */
    @Insert
    suspend fun insertSummary(entity: ShareSummaryEntity): Long

    @Query("SELECT * FROM share_summaries WHERE id = :id")
    suspend fun summary(id: Long): ShareSummaryEntity?

    @Query("SELECT * FROM share_summaries ORDER BY createdAt DESC")
    fun observeSummaries(): Flow<List<ShareSummaryEntity>>

    @Query("DELETE FROM share_summaries WHERE id = :id")
    suspend fun deleteSummary(id: Long)
}
