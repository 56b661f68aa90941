/*
 * Room maps each money_pictures row to this class, one row per monthKey.
 */
package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Fields must match MigrationSql's v1→v2 money_pictures table: same names, NOT NULL, monthKey
 * primary key.
 */
@Entity(tableName = "money_pictures")
data class MoneyPictureEntity(
    @PrimaryKey val monthKey: String,
    val comingIn: String,
    val goingOut: String,
    val owed: String,
    val savingFor: String,
    val nextStep: String,
    val updatedAt: Long,
)
