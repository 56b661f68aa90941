/*
 * Sets the given mentorship's status to "active" through the sharing repository from a suspending
 * call.
 */
package com.beltenix.pads.ui.sharing

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Mentorship

internal class MentorActivate(
    private val container: AppContainer,
    private val mine: Mentorship,
) {
    suspend operator fun invoke() {
        container.sharing.setStatus(mine, "active")
    }
}
