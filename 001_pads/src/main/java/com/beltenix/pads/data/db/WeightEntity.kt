package com.beltenix.pads.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Un Peso: uno scoglio tangibile che tira verso il basso.
 * RESOLVED = risolto (resta in coda nell'elenco).
 */
@Entity(tableName = "weights")
data class WeightEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val details: String = "",
    val impact: Int = 2,
    val status: String,
    val nextStep: String = "",    // il prossimo passo
    val linkedTaskId: Long? = null, // attività collegata, se presente
    val createdAt: Long,
    val updatedAt: Long,
)
