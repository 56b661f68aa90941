package com.beltenix.pads

import com.beltenix.pads.data.prefs.SettingsRepository
import com.beltenix.pads.data.prefs.SettingsStore
import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.stubs.StandInServer
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking

/**
 * Shared test set-up over the process's data folder (PADS_DATA_DIR): a fresh folder, and an
 * unlocked [AppContainer] over a real SQLCipher database, built as DesktopApp.unlock builds it.
 */
object TestStore {
    /** A random 32-byte database key, as PinVault.create makes one. */
    fun newKey(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** Empties the data folder. Close every container first. */
    fun wipe() {
        DesktopPaths.root.listFiles()?.forEach { it.deleteRecursively() }
    }

    /** An unlocked container over the data folder's database (created if absent) with [key]. */
    fun open(key: ByteArray): AppContainer = AppContainer(key, SettingsRepository(SettingsStore.store))

    /** Runs [block] on a container opened with [key], and closes it afterwards. */
    fun <T> use(key: ByteArray, block: suspend (AppContainer) -> T): T {
        val app = open(key)
        try {
            return runBlocking { block(app) }
        } finally {
            app.close()
        }
    }

    /** Empties the data folder and starts the stand-in backend on a free loopback port. */
    fun standIn(): StandInServer {
        wipe()
        return StandInServer.start()
    }
}
