/*
 * Room row of the anchors table, holding text, an integer position and a creation time.
 */
package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "anchors")
data class AnchorEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val text: String,
    val position: Int,
    val createdAt: Long,
)
