package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A timestamped note on an area. */
@Entity(tableName = "area_notes", indices = [Index("area")])
data class AreaNoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val area: String,
    val text: String,
    val createdAt: Long,
)
