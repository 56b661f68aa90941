/*
 * Saves the statement, the non-blank values and the roles through the container's tools, then
 * shows a toast once that suspend call returns.
 */
package com.beltenix.pads.ui.life

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.ui.AppActions

internal suspend fun saveWhatMatters(
    container: AppContainer,
    roles: Set<String>,
    actions: AppActions,
    statement: MutableState<String>,
    value1: MutableState<String>,
    value2: MutableState<String>,
    value3: MutableState<String>,
    value4: MutableState<String>,
) {
    // Blank fields are dropped, so four empty value fields send an empty list, and the role set
    // becomes a list in its iteration order.
    container.tools.saveWhatMatters(
        statement = statement.value,
        values = listOf(
            value1.value,
            value2.value,
            value3.value,
            value4.value,
        ).filter { it.isNotBlank() },
        roles = roles.toList(),
    )
    actions.toast("Saved privately")
}
