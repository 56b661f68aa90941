package com.beltenix.pads.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A recurring habit. [scheduleType] together with [weekdays] and [timesPerWeek] describes when it applies.
 */
@Entity(
    tableName = "habits",
    indices = [Index("category")],
)
/**
 * Only cue has an SQL default of ''. The defaults for weekdays, timesPerWeek and archived exist in
 * Kotlin alone, not in the table.
 */
data class HabitEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val category: String,
    val name: String,
    val scheduleType: String,
    val weekdays: Int = 0,
    val timesPerWeek: Int = 1,
    val createdDay: String,
    val createdAt: Long,
    val archived: Boolean = false,
    /** Free-text cue — blank leaves it unset. */
    @ColumnInfo(defaultValue = "''") val cue: String = "",
)
