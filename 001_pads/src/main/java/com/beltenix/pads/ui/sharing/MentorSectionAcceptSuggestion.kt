package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.GoalSuggestion
import com.beltenix.pads.data.sharing.Note
import com.beltenix.pads.domain.GoalHorizon
import com.beltenix.pads.domain.GoalStatus
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.ui.AppActions

/** Saves a mentor's goal suggestion as a new goal, marks the note done and drops it from the list. */
internal suspend fun acceptSuggestion(s: GoalSuggestion, container: AppContainer, note: Note,
                                     actions: AppActions, notes: MutableState<List<Note>>) {
    // Tries the stored key first, then a matching title, and falls back to the first area so an
    // unknown value still saves.
    val area = LifeArea.fromOrNull(s.area) ?: LifeArea.entries.firstOrNull { it.title == s.area } ?: LifeArea.entries.first()
    // The goal is saved locally; it stays private until it is shared.
    container.life.saveGoal(existing = null, area = area, title = s.title, why = s.why, status = GoalStatus.NOT_STARTED, horizon = GoalHorizon.NONE)
    // Runs only after saveGoal returns, so a failed save leaves the note pending and listed.
    container.sharing.markNote(note, "done")
    notes.value = notes.value - note
    actions.toast("Added to ${area.title}. It's private until you share it.")
}
