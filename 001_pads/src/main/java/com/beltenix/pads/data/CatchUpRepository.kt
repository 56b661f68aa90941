/*
 * Reads and writes catch-up rows; save builds a row from a draft and either inserts it or updates
 * the stored row.
 */
package com.beltenix.pads.data

import com.beltenix.pads.data.db.CatchUpEntity
import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.domain.CatchUp
import kotlinx.coroutines.flow.Flow

class CatchUpRepository(private val db: PadsDatabase) {
    val all: Flow<List<CatchUpEntity>> = db.catchUps().observeAll()

    suspend fun get(id: Long) = db.catchUps().get(id)

    /** Insert or update a catch-up with a filled [draft]. Returns its row id. */
    suspend fun save(existingId: Long?, contactId: Long?, contactName: String, draft: CatchUp.Draft): Long {
        // An id whose row is gone yields null here, so the draft is inserted as a new row.
        val current = existingId?.let { db.catchUps().get(it) }
        // createdAt is set only for new rows; copy below leaves it, so updates keep the first
        // time.
        val base = current ?: CatchUpEntity(
            contactName = "",
            goingWell = "",
            onMyMind = "",
            talkAbout = "",
            tryNext = "",
            goals = "",
            createdAt = now(),
        )
        // Text is trimmed, and only the first three tryNext lines are kept.
        val updated = base.copy(
            contactId = contactId,
            contactName = contactName.trim(),
            goingWell = draft.goingWell.trim(),
            onMyMind = draft.onMyMind.trim(),
            talkAbout = draft.talkAbout.trim(),
            tryNext = CatchUp.joinLines(draft.tryNext.take(3)),
            goals = CatchUp.joinLines(draft.goals),
        )
        // The stored row's id is returned on update.
        return if (current == null) db.catchUps().insert(updated)
        else { db.catchUps().update(updated); current.id }
    }

    /** Marks a catch-up shared now. */
    suspend fun markShared(id: Long) {
        // A missing id changes nothing.
        db.catchUps().get(id)?.let { db.catchUps().update(it.copy(sharedAt = now())) }
    }

    suspend fun delete(entity: CatchUpEntity) {
        db.catchUps().delete(entity)
    }
}
