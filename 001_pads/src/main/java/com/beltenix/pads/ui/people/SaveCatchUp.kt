package com.beltenix.pads.ui.people

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.CatchUpEntity
import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.domain.CatchUp
import com.beltenix.pads.ui.AppActions

/**
 * Saves the catch-up, then either starts choosing an app to share it with
 * (when there is a contact) or toasts that it was saved privately.
 * Busy is cleared afterwards, also on failure.
 */
internal suspend fun saveCatchUp(
    contact: ContactEntity?,
    actions: AppActions,
    container: AppContainer,
    contactId: Long?,
    draft: CatchUp.Draft,
    existing: MutableState<CatchUpEntity?>,
    savedId: MutableLongState,
    choosingApp: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        save(contact, container, contactId, draft, existing, savedId)
        // Reached only when save returns normally. Without a contact there is nobody to share
        // with, so only the toast shows.
        if (contact != null) choosingApp.value = true else actions.toast("Saved privately")
    } finally {
        // The exception from save, or a cancellation, still reaches the caller after this.
        busy.value = false
    }
}
