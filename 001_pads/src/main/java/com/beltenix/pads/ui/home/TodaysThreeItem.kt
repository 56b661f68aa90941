/*
 * Feeds a lazy-list item's TodaysThreeCard. It wraps view-model calls as remembered callbacks and
 * passes anchor texts that don't match any of today's task titles, ignoring case, as suggestions.
 */
package com.beltenix.pads.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.beltenix.pads.data.db.AnchorEntity
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.ui.AppActions

@Composable
fun LazyItemScope.TodaysThreeItem(
    vm: HomeViewModel,
    actions: AppActions,
    three: State<List<TaskEntity>>,
    picking: MutableState<Boolean>,
    anchors: State<List<AnchorEntity>>,
) {
    // Keyed on vm, so the same lambda survives recompositions until the view model changes.
    val onDone: (TaskEntity) -> Unit = remember(vm) { { t: TaskEntity -> vm.toggleDone(t); Unit } }
    val onPick = remember { { picking.value = true } }
    // Anchors whose text is not already one of today's tasks
    val suggestions = anchors.value.map { it.text }
        .filter { text -> three.value.none { it.title.equals(text, ignoreCase = true) } }
    // The block given to addFromAnchor shows a toast; the trailing Unit keeps the lambda's return
    // type fixed.
    val onAdd = remember(vm, actions) {
        { text: String ->
            vm.addFromAnchor(text) {
                actions.toast("Three is plenty. Remove one first.")
            }
            Unit
        }
    }
    TodaysThreeCard(three.value, onDone, onPick, suggestions, onAdd)
}
