/*
 * Room row type describing one stored file resource: its kind, title, category, file name, MIME
 * type, size and creation time.
 */
package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "resources")
data class ResourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: String,
    val title: String,
    val category: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val createdAt: Long,
)
