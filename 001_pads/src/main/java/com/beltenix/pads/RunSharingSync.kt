/*
 * Keeps shared data synced: one sync runs at once, then every burst of changes in the watched
 * tables leads to one more sync.
 */
package com.beltenix.pads

import com.beltenix.pads.data.db.PadsDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

suspend fun CoroutineScope.runSharingSync(
    db: PadsDatabase,
    since: String,
    appContainer: AppContainer,
) {
    // Launched as a child so that watching below starts without waiting for this first sync.
    launch { appContainer.sharing.sync() }
    // Any change in the shared tables triggers a sync, settled over two seconds.
    val flows = listOf(
        db.life().observeGoals().map {},
        db.life().observeHabits().map {},
        db.life().observeEntriesSince(since).map {},
        db.tasks().observeAll().map {},
        db.weights().observeAll().map {},
        db.sharing().observeShares().map {},
        db.checkIns().observeSince(since).map {},
    )
    // Each flow is mapped to Unit so they merge as one stream; edits at 0 s and 1.5 s give a
    // single sync at 3.5 s.
    merge(*flows.toTypedArray())
        .debounce(2000)
        .collect { appContainer.sharing.sync() }
}
