/*
 * Room row for one contact with messaging handles and a preferred channel; an id of 0 lets Room
 * assign one, and position orders ContactDao results.
 */
package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val role: String = "Friend",
    val whatsapp: String = "",
    val signal: String = "",
    val phone: String = "",
    val preferred: String,
    val availability: String = "",
    val knowsListed: Boolean = false,
    val position: Int = 0
)
