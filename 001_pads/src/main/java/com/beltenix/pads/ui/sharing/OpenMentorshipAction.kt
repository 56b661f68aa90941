/*
 * Click handler that opens the mentee screen only when the status is exactly "active", and
 * otherwise shows a toast naming the state.
 */
package com.beltenix.pads.ui.sharing

import com.beltenix.pads.data.sharing.Mentorship
import com.beltenix.pads.ui.AppActions

internal class OpenMentorshipAction(
    private val m: Mentorship,
    private val actions: AppActions,
) : () -> Unit {
    override fun invoke() {
        if (m.status == "active") {
            actions.navigate(SharingRoutes.mentee(m.id))
        } else {
            // Any status other than "paused" is described as "waiting".
            val state =
                when (m.status) {
                    "paused" -> "paused"
                    else -> "waiting"
                }
            actions.toast("Nothing to see while it's $state.")
        }
    }
}
