package com.beltenix.pads.data.sync

/**
 * Everything the sync engine needs from the platform: the per-device state, the synced-write
 * scope, table invalidation, the `encrypt/` folder, and which default device name to offer.
 */
interface SyncPlatform {
    /** The platform this device reports. */
    val platform: String

    /** A sensible default display name for this device. */
    fun defaultDeviceName(): String

    /** The saved device state JSON, or null. */
    fun readState(): String?

    /** Persists [json] as the device state. */
    fun writeState(json: String)

    /** Forget the saved state. */
    fun clearState()

    /** Runs [block] inside the platform's synced-write scope and returns its result. */
    suspend fun <R> raw(block: suspend RawTx.() -> R): R

    /** Nudges readers to re-read the given tables. */
    fun invalidate(tables: Set<String>)

    // -- encrypt/ folder ----------------------------------------------------

    /** Reads [fileName] from `encrypt/`. */
    suspend fun readFile(fileName: String): ByteArray

    /** Writes a new file to `encrypt/` and returns its name. */
    suspend fun saveFile(bytes: ByteArray): String

    /** Deletes [fileName] from `encrypt/`. */
    suspend fun deleteFile(fileName: String)
}
