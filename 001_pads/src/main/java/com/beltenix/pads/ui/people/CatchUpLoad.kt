/*
 * Loads a saved catch-up into the editor's state holders. It does nothing while savedId is 0 or
 * when no record is found. Otherwise it always refreshes existing, but it copies the fields into
 * the form only on the first successful load, so later calls keep the user's edits.
 */
package com.beltenix.pads.ui.people

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.CatchUpEntity
import com.beltenix.pads.domain.CatchUp

internal suspend fun loadCatchUp(
    container: AppContainer,
    savedId: MutableLongState,
    existing: MutableState<CatchUpEntity?>,
    loaded: MutableState<Boolean>,
    contactKey: MutableLongState,
    contactChosen: MutableState<Boolean>,
    goingWell: MutableState<String>,
    onMyMind: MutableState<String>,
    talkAbout: MutableState<String>,
    step1: MutableState<String>,
    step2: MutableState<String>,
    step3: MutableState<String>,
    goalsText: MutableState<String>,
) {
    if (savedId.longValue == 0L) return
    val cu = container.catchUps.get(savedId.longValue) ?: return
    existing.value = cu
    if (!loaded.value) {
        // Setting contactChosen keeps the default-contact picker from overriding the loaded
        // contact, and a null contactId becomes -1L.
        contactKey.longValue = cu.contactId ?: -1L; contactChosen.value = true
        goingWell.value = cu.goingWell; onMyMind.value = cu.onMyMind; talkAbout.value = cu.talkAbout
        val steps = CatchUp.splitLines(cu.tryNext)
        // Only the first three entries from splitLines reach the step fields: two entries leave
        // step3 empty, and a fourth is dropped.
        step1.value = steps.getOrNull(0).orEmpty(); step2.value = steps.getOrNull(1).orEmpty(); step3.value = steps.getOrNull(2).orEmpty()
        goalsText.value = cu.goals; loaded.value = true
    }
}
