/*
 * Saves a catch-up draft, shows a confirmation toast, and then always clears the busy flag.
 */
package com.beltenix.pads.ui.people

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.CatchUpEntity
import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.domain.CatchUp
import com.beltenix.pads.ui.AppActions

internal suspend fun saveCatchUpDraft(
    actions: AppActions,
    contact: ContactEntity,
    container: AppContainer,
    contactId: Long?,
    draft: CatchUp.Draft,
    existing: MutableState<CatchUpEntity?>,
    savedId: MutableLongState,
    busy: MutableState<Boolean>,
) {
    // If save throws, the toast is skipped and the exception propagates, but finally still resets
    // busy.
    try {
        save(contact, container, contactId, draft, existing, savedId)
        actions.toast("Saved privately")
    } finally { busy.value = false }
}
