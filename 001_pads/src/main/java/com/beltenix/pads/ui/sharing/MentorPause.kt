/*
 * Sets the mentorship's status to "paused" through the sharing repository and gives the user no
 * feedback.
 */
package com.beltenix.pads.ui.sharing

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Mentorship

internal class MentorPause(
    private val container: AppContainer,
    private val mine: Mentorship,
) {
    suspend operator fun invoke() {
        container.sharing.setStatus(mine, "paused")
    }
}
