package com.beltenix.pads.ui.people

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.beltenix.pads.data.db.ContactEntity

internal fun selectDefaultCatchUpContact(
    contactChosen: MutableState<Boolean>,
    contacts: State<List<ContactEntity>>,
    contactKey: MutableLongState,
) {
    // Waits until contacts arrive and runs once. A user or loaded choice is never overridden.
    if (!contactChosen.value && contacts.value.isNotEmpty()) {
        val c = defaultCatchUpContact(contacts.value)
        // Marked chosen even when there is no default, so it isn't retried.
        contactKey.longValue = c?.id ?: -1L; contactChosen.value = true
    }
}

/** The contact a new catch-up is for unless one is chosen: the first mentor, else nobody. */
internal fun defaultCatchUpContact(contacts: List<ContactEntity>): ContactEntity? =
    contacts.firstOrNull { it.role == "Mentor" }
