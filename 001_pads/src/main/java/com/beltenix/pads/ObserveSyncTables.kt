package com.beltenix.pads

import com.beltenix.pads.sync.SyncTables

// Requests a device sync whenever one of the synced tables is invalidated.
internal suspend fun observeSyncTables(appContainer: AppContainer) {
    // The spread passes every name from SyncTables.ALL as a separate table argument.
    appContainer.db.invalidationTracker
        .createFlow(*SyncTables.ALL.map { table -> table.name }.toTypedArray())
        .collect(AppContainerSyncFlowCollector(appContainer))
}
