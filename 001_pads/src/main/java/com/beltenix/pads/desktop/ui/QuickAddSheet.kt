/*
 * Shows a sheet that adds either a task or a weight to the plan, depending on [type]. It has a
 * text field and, for weights only, a row of impact chips. Pressing Add launches the save on the
 * composition's coroutine scope, then closes the sheet and shows a toast. The button stays
 * disabled while the title is blank.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.beltenix.pads.AppContainer
import com.beltenix.pads.domain.Impact
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PadsSheet
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.plan.AddType
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.launch

/** Adds a task or a weight to the plan from anywhere; the back key closes it. */
@Composable
internal fun QuickAddSheet(
    type: AddType,
    container: AppContainer,
    onDismiss: () -> Unit,
    toast: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    // Defaults to MODERATE. It is read only when adding a weight, where its level is passed to
    // addWeight.
    val impact = remember { mutableStateOf(Impact.MODERATE) }
    PadsSheet(if (type == AddType.TASK) "Add a task" else "Set down a weight", onDismiss) {
        PadsField(title, if (type == AddType.TASK) "What needs doing?" else "What's on your mind?")
        if (type == AddType.WEIGHT) {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // Shows one chip per Impact entry in declaration order; tapping a chip makes it
                // the single selected value.
                Impact.entries.forEach { i -> PadsChip(i.label, impact.value == i, { impact.value = i }) }
            }
        }
        PrimaryButton("Add", {
            scope.launch {
                if (type == AddType.TASK) container.plan.addTask(title.value, addToThree = false)
                else container.plan.addWeight(title.value, impact.value.level)
                // Runs only after the add call has returned, so the sheet stays open while it
                // saves and the toast follows a completed call.
                onDismiss()
                toast(if (type == AddType.TASK) "Added to your tasks" else "Set down in your plan")
            }
        }, Modifier.fillMaxWidth(), enabled = title.value.isNotBlank())
    }
}
