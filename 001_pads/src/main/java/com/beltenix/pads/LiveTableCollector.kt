/*
 * Turns each changed table name into either a device sync or a sharing refresh plus update check;
 * appContainer.liveCheckedAt carries the check window's start between calls.
 */
package com.beltenix.pads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Reacts to realtime table changes: device-sync tables request a device sync,
 *  other tables refresh sharing and check for news. Failures are ignored. */
class LiveTableCollector(
    private val appContainer: AppContainer,
    private val scope: CoroutineScope,
) : FlowCollector<String> {
    override suspend fun emit(table: String) {
        if (table.startsWith("sync_")) {
            appContainer.requestDeviceSync()
        } else {
            scope.runCatching { appContainer.sharing.refresh() }
            appContainer._sharingChanged.tryEmit(table)
            // Captured before the check, so changes landing during the check fall into the next
            // window.
            val before = System.currentTimeMillis()
            scope.runCatching {
                val muted = appContainer.settings.current().mutedMentees
                // The window starts one minute before the last check; for example, a liveCheckedAt
                // of 100000 asks from 40000.
                val updates =
                    appContainer.sharing.checkUpdates(
                        appContainer.liveCheckedAt - 60_000, muted,
                    )
                if (updates != null) {
                    appContainer.settings.addSharingUnseen(updates.total)
                    if (updates.total > 0 && appContainer.settings.current().sharingAlerts) {
                        appContainer._sharingNews.tryEmit(updates.total)
                    }
                }
                // Skipped if anything above throws, so the same window is retried next time.
                appContainer.liveCheckedAt = before
            }
        }
    }
}
