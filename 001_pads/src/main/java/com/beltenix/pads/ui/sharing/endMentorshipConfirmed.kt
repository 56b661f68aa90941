/*
 * Sets the mentorship's status to "ended", the same call endMentorship makes.
 */
package com.beltenix.pads.ui.sharing

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Mentorship

private suspend fun endMentorshipConfirmed(container: AppContainer, mine: Mentorship) {
    container.sharing.setStatus(mine, "ended")
}
