package com.beltenix.pads

import com.beltenix.pads.data.prefs.SettingsRepository
import com.beltenix.pads.data.prefs.SettingsStore
import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.desktop.security.PinVault
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Owns the always-on [settings] store and [pin] vault, and — once unlocked
 * with the database key — the [open] container. Locking closes it again.
 */
class DesktopApp {
    val settings: SettingsRepository = SettingsRepository(SettingsStore.store)
    val pin: PinVault = PinVault(DesktopPaths.keys)

    /** True when a sync state file exists. */
    val mayBeLinked: Boolean get() = DesktopPaths.syncState.exists()

    private val _open = MutableStateFlow<AppContainer?>(null)
    val open: StateFlow<AppContainer?> = _open

    /** Route waiting to be shown once unlocked. */
    val pendingRoute = MutableStateFlow<String?>(null)

    /**
     * Opens and starts a container with the database key.
     * No-op if one is already open.
     */
    fun unlock(databaseKey: ByteArray) {
        // A second unlock keeps the open container and ignores the new key.
        if (_open.value != null) return
        // Started before it is published, so observers of open never see an unstarted container.
        val container = AppContainer(databaseKey, settings).also { it.start() }
        _open.value = container
    }

    /** Closes the open container without wiping local data. */
    fun lock() {
        val container = _open.value ?: return
        // Cleared before closing, so observers drop the container before it shuts down.
        _open.value = null
        container.close()
    }

    /**
     * "Start over": deletes the open container's data, wipes every local
     * file except the settings file and then clears the settings.
     */
    suspend fun deleteEverything() {
        // Drop the open container before wiping.
        val container = _open.value
        // Observers lose the container before its data is deleted, matching the order in lock.
        _open.value = null
        container?.deleteEverything()
        // Files are wiped first (the settings file survives), so the redraw that clearing the
        // settings brings finds no PIN file and shows Welcome.
        DesktopPaths.wipeAllExceptSettings()
        settings.clear()
    }
}
