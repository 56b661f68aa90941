/*
 * Room row for one check-in, keyed by local day so each day holds one mood, optional energy, tags,
 * note and timezone.
 */
package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "checkins")
data class CheckInEntity(
    @PrimaryKey val localDay: String,
    val mood: String,
    val energy: String? = null,
    val tags: String = "",
    val note: String = "",
    val timezone: String,
    val updatedAt: Long
)
