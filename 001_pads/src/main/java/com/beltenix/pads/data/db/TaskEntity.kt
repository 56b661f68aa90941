package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Un'attività: parcheggiata nel backlog (`threeDay == null`) oppure in uno
 * dei 3 slot del giorno.
 */
@Entity(
    tableName = "tasks",
    indices = [Index("state"), Index("threeDay")],
)
/**
 * Rows are looked up by state and by threeDay, both indexed; id stays 0 until Room assigns one on
 * insert.
 */
data class TaskEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val details: String = "",
    val tag: String = "",
    val state: String,
    val dueDay: String? = null,
    val threeDay: String? = null, // se non-null la carta è nel cerchio del 3
    val threeOrder: Int = 0,
    val createdAt: Long,
    val updatedAt: Long,
    val completedAt: Long? = null,
)
