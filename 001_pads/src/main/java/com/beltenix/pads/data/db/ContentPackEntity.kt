/*
 * Room row describing one imported content pack, keyed by its string id, with version, audience
 * and import time.
 */
package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "content_packs")
data class ContentPackEntity(
    @PrimaryKey val id: String,
    val title: String,
    val author: String,
    val description: String,
    val version: Int,
    val audience: String,
    val importedAt: Long
)
