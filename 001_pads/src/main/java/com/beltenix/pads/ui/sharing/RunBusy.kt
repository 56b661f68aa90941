package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.ui.AppActions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a sharing call with [busy] set, so its buttons stay off until it ends; a failure is shown
 * as a toast through [explain]. [busy] clears whichever way it ends.
 */
internal fun CoroutineScope.runBusy(busy: MutableState<Boolean>, actions: AppActions, block: suspend () -> Unit) =
    runBusy(busy, actions.toast, block)

/** [runBusy] for the sheets that are handed only a toast. */
internal fun CoroutineScope.runBusy(busy: MutableState<Boolean>, toast: (String) -> Unit, block: suspend () -> Unit) {
    busy.value = true
    launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            toast(explain(e))
        } finally {
            busy.value = false
        }
    }
}

/** The same as [runBusy], in the form the claim card calls it. */
internal fun runMentorAction(scope: CoroutineScope, busy: MutableState<Boolean>, actions: AppActions, block: suspend () -> Unit) =
    scope.runBusy(busy, actions, block)

/** A moment as its short day label, e.g. an offer's last day or when a note came. */
internal fun day(at: Long): String = LocalDays.shortLabel(LocalDays.dayOf(at))
