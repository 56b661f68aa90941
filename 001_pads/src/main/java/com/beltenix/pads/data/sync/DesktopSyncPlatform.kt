/*
 * Adapts the desktop app to SyncPlatform. The sync-state JSON is kept in one file sealed by a
 * LocalSeal built from the database key. Raw SQL runs inside a database transaction. File reads,
 * saves and deletes go through FileVault on the IO dispatcher. The database comes from a provider
 * that is called on each use.
 */
package com.beltenix.pads.data.sync

import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.rawTransaction
import com.beltenix.pads.data.security.FileVault
import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.desktop.security.LocalSeal
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop sync platform. The sync state is sealed with the database key.
 */
class DesktopSyncPlatform(
    private val db: () -> PadsDatabase,
    private val vault: FileVault,
    databaseKey: () -> ByteArray,
) : SyncPlatform {

    private val seal = LocalSeal(databaseKey, "sync-state")

    override val platform: String = "windows"

    override fun defaultDeviceName(): String {
        // The COMPUTERNAME variable is tried first; if the host-name lookup then fails, the result
        // is null.
        val raw =
            System.getenv("COMPUTERNAME")
                ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
        val name = raw?.trim()?.takeIf { it.isNotBlank() }
        // A null or blank name gives "Windows computer", while " PAD-01 " gives "PAD-01
        // (Windows)".
        return if (name != null) "$name (Windows)" else "Windows computer"
    }

    private val stateFile: File
        get() = DesktopPaths.syncState

    override fun readState(): String? {
        if (!stateFile.exists()) return null
        // A file that fails to unseal or decode reads as null, the same as having no saved state.
        return runCatching { String(seal.open(stateFile.readBytes()), Charsets.UTF_8) }.getOrNull()
    }

    override fun writeState(json: String) {
        stateFile.writeBytes(seal.seal(json.toByteArray(Charsets.UTF_8)))
    }

    override fun clearState() {
        stateFile.delete()
    }

    override suspend fun <R> raw(block: suspend RawTx.() -> R): R = db().rawTransaction(block)

    @Suppress("UNUSED_PARAMETER")
    override fun invalidate(tables: Set<String>) = db().invalidationTracker.refreshAsync()

    override suspend fun readFile(fileName: String): ByteArray = withContext(Dispatchers.IO) {
        // The whole plain file is held in memory before it is returned.
        ByteArrayOutputStream().also { vault.copyPlainTo(fileName, it) }.toByteArray()
    }

    override suspend fun saveFile(bytes: ByteArray): String =
        withContext(Dispatchers.IO) { vault.storeBytes(bytes) }

    override suspend fun deleteFile(fileName: String) {
        withContext(Dispatchers.IO) { vault.delete(fileName) }
    }
}
