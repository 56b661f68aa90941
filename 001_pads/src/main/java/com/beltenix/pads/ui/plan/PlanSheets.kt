/*
 * Builds the impact chip row for a weight and holds suspend actions that change the weight through
 * container.plan. Chips launch their own update in the given scope, while the other actions
 * suspend and must be called from a coroutine. Each action except markNeedToTalk awaits the
 * repository call first, then closes the sheet, then shows its toast, in that order.
 */
package com.beltenix.pads.ui.plan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.WeightEntity
import com.beltenix.pads.domain.Impact
import com.beltenix.pads.domain.WeightStatus
import com.beltenix.pads.ui.components.PadsChip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Parts of the weight bottom sheet: the impact chips and the repository actions
 * behind the sheet's buttons.
 */

@Composable
fun ImpactChips(
    weight: WeightEntity,
    scope: CoroutineScope,
    container: AppContainer,
) {
    // One chip per Impact entry; a chip is selected when its level equals the weight's stored
    // impact.
    Impact.entries.forEach { i ->
        PadsChip(
            label = i.label,
            selected = weight.impact == i.level,
            onClick = remember(scope, container, weight, i) {
                { scope.launch { container.plan.updateWeight(weight.copy(impact = i.level)) } }
            },
        )
    }
}

suspend fun addAsTask(
    container: AppContainer,
    weight: WeightEntity,
    next: String,
    onDismiss: () -> Unit,
    toast: (String) -> Unit,
) {
    // The next step is trimmed first, so " call back " is saved as "call back".
    container.plan.turnIntoTask(weight.copy(nextStep = next.trim()))
    onDismiss()
    toast("Added to your tasks")
}

suspend fun markNeedToTalk(
    container: AppContainer,
    weight: WeightEntity,
) {
    container.plan.setWeightStatus(weight, WeightStatus.NEED_TO_TALK)
}

suspend fun markOutsideControl(
    container: AppContainer,
    weight: WeightEntity,
    onDismiss: () -> Unit,
    toast: (String) -> Unit,
) {
    container.plan.setWeightStatus(weight, WeightStatus.OUTSIDE_CONTROL)
    onDismiss()
    toast("You can let it rest.")
}

suspend fun toggleResolved(
    container: AppContainer,
    weight: WeightEntity,
    status: WeightStatus,
    onDismiss: () -> Unit,
) {
    // The choice uses the status argument, not the weight's own field: RESOLVED becomes SET_DOWN,
    // and any other status becomes RESOLVED.
    container.plan.setWeightStatus(
        weight,
        if (status == WeightStatus.RESOLVED) WeightStatus.SET_DOWN else WeightStatus.RESOLVED,
    )
    onDismiss()
}

suspend fun deleteWeight(
    container: AppContainer,
    weight: WeightEntity,
    onDismiss: () -> Unit,
    toast: (String) -> Unit,
) {
    container.plan.deleteWeight(weight)
    onDismiss()
    toast("Deleted")
}
