package com.beltenix.pads.data.sync

import com.beltenix.pads.data.sharing.SharingApi
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Moves sealed operations between this device and the backend, and reports the outcome through [status].
 */
class SyncEngine(
    private val api: SyncBackend,
) {
    private val lock = Mutex()
    private val _status = MutableStateFlow(SyncStatus())
    val status: StateFlow<SyncStatus> = _status

    // Count of incoming changes that were left out since the last successful sync.
    @Volatile
    private var lastLeftOut = 0

    private class RemovedHere : IOException("This device was removed from your other device, so it no longer syncs.")

    companion object

    /**
     * Pull then push, once, under the lock. Failures are reported through the status instead of
     * being thrown; cancellation is passed on.
     */
    suspend fun syncNow() {
        val start = state() ?: return
        // A state saved under another account is never synced. The call returns before taking the
        // lock and without changing status.
        if (!start.linked || api.userId() != start.userId) return
        lock.withLock {
            _status.value = _status.value.copy(syncing = true, label = DeviceSyncLabel.SYNCING, name = start.name)
            try {
                // Keys first, then any owed rotation, then pull and push; when the push sent
                // something, pull and push once more.
                var s = refreshKeysIfNeeded(start)
                if (s.rotationOwed != null) s = rotate(s)
                s = pull(s)
                if (push(s)) {
                    s = pull(s)
                    push(s)
                }
                // Prefer the stored state when there is one.
                val merged = state() ?: s
                val done = merged.copy(lastSyncAt = System.currentTimeMillis())
                save(done)
                // Read and reset together, so each skipped count is reported in exactly one
                // message.
                val skipped = lastLeftOut
                lastLeftOut = 0
                _status.value = SyncStatus(
                    syncing = true,
                    label = DeviceSyncLabel.SYNCED,
                    name = done.name,
                    lastSyncAt = done.lastSyncAt,
                    leftOut = waiting(),
                    message = if (skipped > 0) {
                        "$skipped change" + (if (skipped == 1) "" else "s") +
                            " from elsewhere couldn't be checked, so PADS left " +
                            (if (skipped == 1) "it" else "them") + " out."
                    } else {
                        null
                    },
                )
            } catch (e: RemovedHere) {
                // Caught ahead of the IOException handler because RemovedHere is an IOException.
                // Sync stops but local data is kept.
                stopSyncingKeepData(start, e.message)
            } catch (e: SharingApi.ApiException) {
                if (e.code == "not_linked") {
                    // Either sync was turned off everywhere, or only this device was removed.
                    // One availability read tells them apart: no devices left means sync was
                    // turned off; any device left means this one was removed.
                    val turnedOff = runCatching {
                        // If this read fails, the result defaults to false, so the device is
                        // reported as removed rather than sync turned off.
                        api.select("sync_devices?select=id&limit=1").length() == 0
                    }.getOrDefault(false)
                    stopSyncingKeepData(
                        start,
                        if (turnedOff) "Sync was turned off from your other device. Everything here stays."
                        else "This device was removed from your other device, so it no longer syncs.",
                    )
                    // Returns from syncNow because withLock is inline, so the ATTENTION status
                    // below is never set for this case.
                    return
                }
                _status.value = _status.value.copy(label = DeviceSyncLabel.ATTENTION, message = e.message, leftOut = waiting())
            } catch (_: SharingApi.OfflineException) {
                // Being offline is not shown as an error. The label becomes SAVED and any earlier
                // message is cleared.
                _status.value = _status.value.copy(label = DeviceSyncLabel.SAVED, message = null, leftOut = waiting())
            } catch (e: SharingApi.SignedOutException) {
                _status.value = _status.value.copy(
                    label = DeviceSyncLabel.ATTENTION,
                    message = "Sign in again to keep syncing.",
                    leftOut = waiting(),
                )
            } catch (e: IOException) {
                _status.value = _status.value.copy(label = DeviceSyncLabel.ATTENTION, message = e.message, leftOut = waiting())
            } catch (e: CancellationException) {
                // Rethrown so cancellation reaches the caller instead of being turned into a
                // status by the catch-all below.
                throw e
            } catch (_: Exception) {
                _status.value = _status.value.copy(
                    label = DeviceSyncLabel.ATTENTION,
                    message = "Something went wrong while syncing. PADS will try again.",
                    leftOut = waiting(),
                )
            }
        }
    }

}
