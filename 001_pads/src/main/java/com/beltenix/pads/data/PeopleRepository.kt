package com.beltenix.pads.data

import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.data.db.PadsDatabase
import kotlinx.coroutines.flow.Flow

/** Reads and writes the People book. Single-user, on-device — plain CRUD. */
class PeopleRepository(private val db: PadsDatabase) {

    /** The learner's people. */
    val contacts: Flow<List<ContactEntity>> = db.contacts().observeAll()

    suspend fun get(id: Long): ContactEntity? = db.contacts().get(id)

    /** Insert a new contact, or update an existing one by id. */
    suspend fun save(contact: ContactEntity) {
        // Id 0 marks a contact that was never stored, and it goes to insert. Any other id is taken
        // as an existing row and updated.
        if (contact.id == 0L) db.contacts().insert(contact) else db.contacts().update(contact)
    }

    suspend fun delete(contact: ContactEntity) {
        db.contacts().delete(contact)
    }
}
