/*
 * Row type for the pack_guides table, one guide per row belonging to a content pack; the index on
 * packId speeds lookups by pack.
 */
package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "pack_guides", indices = [Index("packId")])
data class PackGuideEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val packId: String,
    val category: String,
    val title: String,
    val minutes: Int,
    val summary: String,
    val more: String,
    val furtherReading: String,
    val position: Int,
)
