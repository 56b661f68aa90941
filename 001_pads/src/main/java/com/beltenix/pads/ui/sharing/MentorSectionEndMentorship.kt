package com.beltenix.pads.ui.sharing

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Mentorship
import com.beltenix.pads.ui.AppActions

/** Sets the mentorship's status to "ended" and confirms with a toast. */
internal suspend fun endMentorship(container: AppContainer, m: Mentorship, actions: AppActions) {
    container.sharing.setStatus(m, "ended")
    // Shown only after setStatus returns; an exception skips the toast.
    actions.toast("Mentorship ended.")
}
