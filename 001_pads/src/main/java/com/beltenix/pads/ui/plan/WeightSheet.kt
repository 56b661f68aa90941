/*
 * Edits one stored weight in a sheet where each action is launched in the caller's scope and
 * handed to a helper. The actions are adding a task from the typed next step, setting the impact,
 * marking it as needing talk or as outside control, flipping resolved, deleting and sharing. The
 * impact and status labels are read from the weight on each composition, so they follow the row
 * the caller re-reads.
 */
package com.beltenix.pads.ui.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.WeightEntity
import com.beltenix.pads.data.sharing.ShareType
import com.beltenix.pads.domain.Impact
import com.beltenix.pads.domain.WeightStatus
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PadsSheet
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.sharing.ShareButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One weight: a next step to turn into a task, how heavy it is, and what to do with it (talk it
 * through, let it rest, resolve it, delete it).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun WeightSheet(
    weight: WeightEntity,
    container: AppContainer,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    actions: AppActions,
) {
    val colors = PadsTheme.colors
    // Keyed on the id, so the typed step survives recompositions and is reset only when another
    // weight opens. This sheet passes it only to addAsTask.
    val next = remember(weight.id) { mutableStateOf(weight.nextStep) }
    val status = WeightStatus.from(weight.status)
    PadsSheet(weight.title, onDismiss) {
        Text("${Impact.from(weight.impact).label} · ${status.label}", style = MaterialTheme.typography.bodyMedium, color = colors.inkMuted)
        PadsField(next, "A next step")
        // The typed text is passed directly, so a step can become a task without being saved on
        // the weight first.
        PrimaryButton("Add as a task", { scope.launch { addAsTask(container, weight, next.value, onDismiss, actions.toast) } })
        Text("How heavy is it?", style = MaterialTheme.typography.titleSmall, color = colors.inkMuted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) { ImpactChips(weight, scope, container) }
        // markNeedToTalk is launched and talk opens straight away without waiting for it. This
        // button doesn't close the sheet itself.
        SecondaryButton("I need to talk about it", {
            scope.launch { markNeedToTalk(container, weight) }
            actions.talk(null, null)
        })
        SecondaryButton("It's outside my control", { scope.launch { markOutsideControl(container, weight, onDismiss, actions.toast) } })
        // The label follows the stored status, and toggleResolved receives that status along with
        // the weight.
        SecondaryButton(
            if (status == WeightStatus.RESOLVED) "Not resolved yet" else "Mark resolved",
            { scope.launch { toggleResolved(container, weight, status, onDismiss) } },
        )
        QuietButton("Delete", { scope.launch { deleteWeight(container, weight, onDismiss, actions.toast) } })
        // Weights are shared under ShareType.NOTE.
        ShareButton(ShareType.NOTE, weight.id, weight.title, actions.toast)
    }
}
