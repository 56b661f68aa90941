/*
 * Draws one selectable chip per contact in a flow row, labelling mentors, and writes the tapped
 * contact's id into contactKey; the caller passes the current selection back in as contactId.
 */
package com.beltenix.pads.ui.people

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State

import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.ui.components.PadsChip

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.CatchUpContactChips(
    contacts: State<List<ContactEntity>>,
    contactId: Long?,
    contactKey: MutableLongState,
) {
    contacts.value.forEach { ct ->
        val label = if (ct.role == "Mentor") "${ct.name} (mentor)" else ct.name
        // Tapping the selected chip clears the selection
        PadsChip(label, contactId != null && ct.id == contactId, {
            // With contactId 5, tapping chip 5 writes -1L, the same no-contact value the loader
            // and the default picker use, while tapping chip 7 writes 7.
            contactKey.longValue = if (contactId != null && contactId == ct.id) -1L else ct.id
        })
    }
}
