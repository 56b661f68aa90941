/*
 * Stores one check-in row per day key and exposes reads as Flows from the check-ins DAO. saveMood
 * creates today's row when it is missing, while updateExtras only edits a row that already exists.
 * updateExtras therefore has no effect on a day until saveMood has run for it.
 */
package com.beltenix.pads.data

import com.beltenix.pads.data.db.CheckInEntity
import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.domain.Energy
import com.beltenix.pads.domain.Mood
import kotlinx.coroutines.flow.Flow

/** The daily check-in: one record per local day. */
class CheckInRepository(private val db: PadsDatabase) {

    fun today(day: String): Flow<CheckInEntity?> = db.checkIns().observe(day)

    fun since(fromDay: String): Flow<List<CheckInEntity>> = db.checkIns().observeSince(fromDay)

    suspend fun saveMood(mood: Mood) {
        val day = todayKey()
        val dao = db.checkIns()
        val existing = dao.get(day)
        // With no row yet, a new entity is built, and the copy below sets mood and updatedAt
        // again, so both paths end in the same single upsert.
        val base = existing ?: CheckInEntity(
            localDay = day, mood = mood.name,
            timezone = zone(), updatedAt = now(),
        )
        dao.upsert(base.copy(mood = mood.name, updatedAt = now()))
    }

    suspend fun updateExtras(energy: Energy?, tags: Set<String>, note: String) {
        val day = todayKey()
        val dao = db.checkIns()
        val existing = dao.get(day) ?: return  // no check-in for today yet: nothing to update
        // Mood is kept as is, a null energy clears the stored value, tags become one comma-joined
        // string (an empty set gives an empty string), and the note keeps at most its first 280
        // characters.
        dao.upsert(
            existing.copy(
                energy = energy?.name,
                tags = tags.joinToString(","),
                note = note.take(280),
                updatedAt = now(),
            )
        )
    }
}
