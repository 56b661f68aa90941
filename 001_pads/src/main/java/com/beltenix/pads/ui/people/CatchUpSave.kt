package com.beltenix.pads.ui.people

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.CatchUpEntity
import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.domain.CatchUp

/**
 * Saves the catch-up under the contact's name, over the row already saved from this screen if
 * any, and keeps that row's id and entity for the next save, share or delete.
 */
internal suspend fun save(
    contact: ContactEntity?,
    container: AppContainer,
    contactId: Long?,
    draft: CatchUp.Draft,
    existing: MutableState<CatchUpEntity?>,
    savedId: MutableLongState,
) {
    val id = container.catchUps.save(
        existing.value?.id ?: savedId.longValue.takeIf { it != 0L }, contactId, contact?.name.orEmpty(), draft,
    )
    savedId.longValue = id
    existing.value = container.catchUps.get(id)
}
