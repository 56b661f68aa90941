/*
 * Defines the Room table of shared items, whose composite primary key of itemType and itemId
 * allows at most one share row per item.
 */
package com.beltenix.pads.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Sharing ledger: one row per shared item, keyed by item type and item id.
 */
@Entity(
    tableName = "shares",
    primaryKeys = ["itemType", "itemId"],
)
/**
 * The last four fields have both Kotlin defaults and matching SQL column defaults, so rows written
 * without them read as SYNCED, an empty problem, version 0 and stateAt 0.
 */
data class ShareEntity(
    val itemType: String,
    val itemId: Long,
    val remoteId: String,
    val mentorshipId: String,
    val recipientId: String,
    val recipientName: String,
    val permission: String,
    val itemKey: String,
    val recipientKeyFp: String,
    val pushedHash: String,
    val createdAt: Long,
    val seenCommentsAt: Long,
    @ColumnInfo(defaultValue = "'SYNCED'")
    val syncState: String = "SYNCED",
    @ColumnInfo(defaultValue = "''")
    val problem: String = "",
    @ColumnInfo(defaultValue = "0")
    val remoteVersion: Int = 0,
    @ColumnInfo(defaultValue = "0")
    val stateAt: Long = 0,
)
