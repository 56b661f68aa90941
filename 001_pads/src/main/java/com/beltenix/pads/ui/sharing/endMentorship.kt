/*
 * Ends the given mentorship by setting its status to the string "ended".
 */
package com.beltenix.pads.ui.sharing

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Mentorship

private suspend fun endMentorship(container: AppContainer, mine: Mentorship) {
    container.sharing.setStatus(mine, "ended")
}
