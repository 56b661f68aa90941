/*
 * Accepts the pending claim on the given mentorship by answering it with true through the sharing
 * repository.
 */
package com.beltenix.pads.ui.sharing

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Mentorship

internal class MentorAcceptClaim(
    private val container: AppContainer,
    private val mine: Mentorship,
) {
    suspend operator fun invoke() {
        container.sharing.answerClaim(mine, true)
    }
}
