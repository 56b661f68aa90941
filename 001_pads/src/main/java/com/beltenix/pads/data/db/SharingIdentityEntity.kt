package com.beltenix.pads.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** This device's sharing identity, kept as a single row with id 1. */
@Entity(tableName = "sharing_identity")
data class SharingIdentityEntity(
    @PrimaryKey val id: Int = 1,
    val privateKeyset: String,
    val publicKey: String,
    val createdAt: Long,
    @ColumnInfo(defaultValue = "''") val signingKeyset: String = "",
    @ColumnInfo(defaultValue = "''") val signingPublicKey: String = "",
)
