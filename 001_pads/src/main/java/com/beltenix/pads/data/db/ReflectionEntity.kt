/*
 * Room row type for reflections: a category, the prompt shown, the written text and its creation
 * time.
 */
package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reflections")
data class ReflectionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val category: String,
    val prompt: String,
    val text: String,
    val createdAt: Long,
)
