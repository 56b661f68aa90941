package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A saved catch-up. */
@Entity(tableName = "catch_ups")
data class CatchUpEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val contactId: Long? = null,
    val contactName: String,
    val goingWell: String,
    val onMyMind: String,
    val talkAbout: String,
    val tryNext: String,
    val goals: String,
    val createdAt: Long,
    val sharedAt: Long? = null,
)
