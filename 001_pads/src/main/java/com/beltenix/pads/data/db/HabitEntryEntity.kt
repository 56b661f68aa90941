package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * The record of how one habit went on one local day. The composite primary key (habitId, localDay)
 * allows at most one row per habit and day.
 */
@Entity(
    tableName = "habit_entries",
    primaryKeys = ["habitId", "localDay"],
    indices = [Index("localDay")],
)
/**
 * A second outcome for the same habit and day collides on the key. The localDay index speeds
 * lookups by day.
 */
data class HabitEntryEntity(
    val habitId: Long,
    /** Local calendar day the outcome refers to. */
    val localDay: String,
    val state: String,
    val timezone: String,
    val updatedAt: Long,
)
