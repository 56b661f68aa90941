package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored season review. Each answer is kept as text in its own column,
 * alongside the per-area lines and the creation time.
 */
@Entity(tableName = "season_reviews")
data class SeasonReviewEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val label: String,
    val wentWell: String,
    val learned: String,
    val carryForward: String,
    val setDown: String,
    val areaLines: String,
    val createdAt: Long,
)
