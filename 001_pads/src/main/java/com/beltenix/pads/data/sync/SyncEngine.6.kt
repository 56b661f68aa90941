package com.beltenix.pads.data.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class SyncEngine(
    private val api: SyncBackend,
    private val platform: SyncPlatform,
) {
    private val lock = Mutex()
    private val _status = MutableStateFlow(
        SyncStatus(
            deviceId = state()?.deviceId,
            name = state()?.name ?: platform.defaultDeviceName(),
            pendingTransfer = state()?.pending != null,
        )
    )

    suspend fun devices(): List<SyncDeviceInfo> {
        val s = state()
        val rows = api.select(
            "sync_devices?select=id,name,platform,status,last_seen_at&status=neq.removed&order=created_at"
        )
        return (0 until rows.length())
            .map { rows.getJSONObject(it) }
            .map {
                SyncDeviceInfo(
                    id = it.getString("id"),
                    name = it.optString("name"),
                    platform = it.optString("platform"),
                    status = it.optString("status"),
                    lastSeen = parseTime(it.optString("last_seen_at")),
                    thisDevice = it.getString("id") == s?.deviceId,
                )
            }
            // Linked devices this device trusts (all linked ones when unpaired), plus this device itself.
            .filter { it.status == "linked" && (s == null || it.id in s.trusted) || it.thisDevice }
    }

    suspend fun rename(name: String) = lock.withLock {
        // Trimmed and capped at 60 characters; a blank name falls back to the platform default.
        val s = device().copy(name = name.trim().take(60).ifBlank { platform.defaultDeviceName() })
        // Saved locally before registering, so if register throws, the new name persists but the
        // status flow keeps the old one.
        save(s)
        register(s)
        _status.value = _status.value.copy(name = s.name)
    }

    suspend fun remove(deviceId: String) {
        lock.withLock {
            val s = linkedState()
            // Removing this device sends only the RPC, with no removal mark and no key rotation.
            if (s.deviceId == deviceId) {
                api.rpc("sync_remove_device", JSONObject().put("linking_device", s.deviceId).put("device", deviceId))
            } else {
                // Remember the pending removal before the keys are rotated away from that device.
                val local = s.copy(removing = deviceId)
                save(local)
                api.rpc("sync_remove_device", JSONObject().put("linking_device", local.deviceId).put("device", deviceId))
                // Runs only after the RPC returns; if it throws, the saved removal mark remains.
                rotate(local)
            }
        }
    }

}
