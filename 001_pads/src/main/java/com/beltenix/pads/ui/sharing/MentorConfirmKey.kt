/*
 * Confirms the key for the given mentorship, then shows a toast that names the other person.
 */
package com.beltenix.pads.ui.sharing

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Mentorship
import com.beltenix.pads.ui.AppActions

internal class MentorConfirmKey(
    private val container: AppContainer,
    private val mine: Mentorship,
    private val actions: AppActions,
) {
    suspend operator fun invoke() {
        // The toast only shows after confirmKey returns; if it throws, no toast is shown.
        container.sharing.confirmKey(mine)
        actions.toast("Thanks. Your shared items are updated for ${mine.otherName}'s new phone.")
    }
}
