package com.beltenix.pads

import com.beltenix.pads.data.db.PadsDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

suspend fun CoroutineScope.runSharingSync(
    d: PadsDatabase,
    since: String,
    appContainer: AppContainer,
) {
    // The first sync runs in its own coroutine, so watching for changes starts without waiting for
    // it.
    launch { appContainer.sharing.sync() }
    // Any change in the shared tables triggers a sync, settled over two seconds.
    val flows = listOf(
        d.life().observeGoals().map {},
        d.life().observeHabits().map {},
        d.life().observeEntriesSince(since).map {},
        d.tasks().observeAll().map {},
        d.weights().observeAll().map {},
        d.sharing().observeShares().map {},
        d.checkIns().observeSince(since).map {},
    )
    // Each flow is mapped to Unit so tables of different types can merge. This call suspends for
    // as long as the scope stays active.
    merge(*flows.toTypedArray())
        .debounce(2000)
        .collect { appContainer.sharing.sync() }
}
