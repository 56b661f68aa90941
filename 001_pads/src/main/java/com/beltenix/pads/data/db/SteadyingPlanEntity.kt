/*
 * Room table with one plan per area, since area is the primary key, stamped with its last update
 * time.
 */
package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "steadying_plans")
data class SteadyingPlanEntity(
    @PrimaryKey val area: String,
    val notice: String,
    val action: String,
    val talkTo: String,
    val updatedAt: Long,
)
