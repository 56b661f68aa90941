package com.beltenix.pads.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A goal. [why] is a non-null String; a missing value is stored as `""`. [targetDay] is optional.
 */
@Entity(
    tableName = "goals",
    indices = [Index("category")],
)
/**
 * Only horizon has an SQL default, so rows written without that column get '' instead of breaking
 * its NOT NULL constraint.
 */
data class GoalEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val category: String,
    val title: String,
    /** Never null; empty when not written. */
    val why: String = "",
    val targetDay: String? = null,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    /** Blank leaves it unassigned. */
    @ColumnInfo(defaultValue = "''") val horizon: String = "",
)
