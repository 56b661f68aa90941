package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A line worth keeping, where it came from, and the area it belongs to (blank for none). */
@Entity(tableName = "words_to_keep")
data class WordsEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val text: String,
    val source: String,
    val area: String,
    val createdAt: Long,
)
