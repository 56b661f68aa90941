/*
 * Room data access for the anchors, what_matters, words_to_keep, money_pictures and season_reviews
 * tables. The observe methods return Flows that re-emit when their table changes. The suspend all
 * methods read one-shot snapshots in ascending order. The two insert-if-absent methods add
 * snapshot rows without overwriting rows that already exist.
 */
package com.beltenix.pads.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ToolsDao {

    // ── Anchors ──────────────────────────────────────────────────────────────
    @Query("SELECT * FROM anchors ORDER BY position, id")
    fun observeAnchors(): Flow<List<AnchorEntity>>

    @Query("SELECT COUNT(*) FROM anchors")
    suspend fun countAnchors(): Int

    /**
     * Returns the rowId of the new row.
     */
    @Insert
    suspend fun insertAnchor(entity: AnchorEntity): Long

    @Update
    suspend fun updateAnchor(entity: AnchorEntity)

    @Delete
    suspend fun deleteAnchor(entity: AnchorEntity)

    // ── What Matters (singolo) ───────────────────────────────────────────────
    @Query("SELECT * FROM what_matters WHERE id = 1")
    fun observeWhatMatters(): Flow<WhatMattersEntity?>

    /**
     * Inserts the row, or updates it if its key already exists. observeWhatMatters reads only id
     * 1, so a row with any other id is never emitted there.
     */
    @Upsert
    suspend fun upsertWhatMatters(entity: WhatMattersEntity)

    // ── Words to Keep ────────────────────────────────────────────────────────
    @Query("SELECT * FROM words_to_keep ORDER BY createdAt DESC")
    fun observeWords(): Flow<List<WordsEntity>>

    @Insert
    suspend fun insertWords(entity: WordsEntity): Long

    @Update
    suspend fun updateWords(entity: WordsEntity)

    @Delete
    suspend fun deleteWords(entity: WordsEntity)

    // ── Big Money Picture (una riga per mese) ────────────────────────────────
    @Query("SELECT * FROM money_pictures ORDER BY monthKey DESC")
    fun observeMoney(): Flow<List<MoneyPictureEntity>>

    @Upsert
    suspend fun upsertMoney(entity: MoneyPictureEntity)

    @Delete
    suspend fun deleteMoney(entity: MoneyPictureEntity)

    /**
     * Deletes by key alone, with no entity loaded first; nothing happens if no row matches.
     */
    @Query("DELETE FROM money_pictures WHERE monthKey = :monthKey")
    suspend fun deleteMoneyByKey(monthKey: String)

    // ── Season Reviews ───────────────────────────────────────────────────────
    @Query("SELECT * FROM season_reviews ORDER BY createdAt DESC")
    fun observeReviews(): Flow<List<SeasonReviewEntity>>

    /**
     * Returns null when no review has this id.
     */
    @Query("SELECT * FROM season_reviews WHERE id = :id")
    suspend fun getReview(id: Long): SeasonReviewEntity?

    @Insert
    suspend fun insertReview(entity: SeasonReviewEntity): Long

    @Update
    suspend fun updateReview(entity: SeasonReviewEntity)

    @Delete
    suspend fun deleteReview(entity: SeasonReviewEntity)

    // ── Snapshot one-shot ────────────────────────────────────────────────────
    @Query("SELECT * FROM anchors ORDER BY position, id")
    suspend fun allAnchors(): List<AnchorEntity>

    /**
     * Unlike observeWhatMatters, this returns every row whatever its id.
     */
    @Query("SELECT * FROM what_matters")
    suspend fun allWhatMatters(): List<WhatMattersEntity>

    /**
     * With IGNORE, a conflicting row is skipped, the existing row stays unchanged, and the call
     * returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertWhatMattersIfAbsent(entity: WhatMattersEntity): Long

    /**
     * Oldest first with id as tiebreak, the reverse of observeWords.
     */
    @Query("SELECT * FROM words_to_keep ORDER BY createdAt, id")
    suspend fun allWords(): List<WordsEntity>

    /**
     * monthKey is a String, so rows sort by text, not by date.
     */
    @Query("SELECT * FROM money_pictures ORDER BY monthKey")
    suspend fun allMoney(): List<MoneyPictureEntity>

    /**
     * Returns -1 and keeps the stored month when the row conflicts.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMoneyIfAbsent(entity: MoneyPictureEntity): Long

    @Query("SELECT * FROM season_reviews ORDER BY createdAt, id")
    suspend fun allReviews(): List<SeasonReviewEntity>
}
