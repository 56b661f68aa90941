/*
 * Pauses the mentorship as MentorPause does, then tells the user by toast that the other person
 * can't see their shared items.
 */
package com.beltenix.pads.ui.sharing

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Mentorship
import com.beltenix.pads.ui.AppActions

internal class MentorPauseWithToast(
    private val container: AppContainer,
    private val mine: Mentorship,
    private val actions: AppActions,
) {
    suspend operator fun invoke() {
        container.sharing.setStatus(mine, "paused")
        // Only shown after setStatus returns without throwing.
        actions.toast("Paused. ${mine.otherName} can't see your shared items.")
    }
}
