/*
 * Adds a talk button to the catch-up top bar that calls actions.talk with both arguments null.
 */
package com.beltenix.pads.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.components.TalkButton

@Composable
internal fun RowScope.CatchUpTopBarActions(actions: AppActions) {
    TalkButton { actions.talk(null, null) }
}
