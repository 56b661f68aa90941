package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The single "what matters" statement. The id is not generated: the screen reads row 1, so a
 * save that leaves it out lands there.
 */
@Entity(tableName = "what_matters")
data class WhatMattersEntity(
    @PrimaryKey val id: Int = 1,
    val statement: String,
    val valueWords: String,
    val roles: String,
    val updatedAt: Long,
)
