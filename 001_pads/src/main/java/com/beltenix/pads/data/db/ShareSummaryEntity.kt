package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored share summary over the day range [fromDay]..[toDay], with its
 * content held in [payload].
 */
@Entity(tableName = "share_summaries")
data class ShareSummaryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val label: String,
    val fromDay: String,
    val toDay: String,
    val payload: String,
    val createdAt: Long,
)
