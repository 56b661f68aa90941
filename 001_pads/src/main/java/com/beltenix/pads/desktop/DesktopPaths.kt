package com.beltenix.pads.desktop

import java.io.File

/**
 * All on-disk locations. Everything lives under one root, overridable via
 * `PADS_DATA_DIR`, else `%LOCALAPPDATA%\PADS`, else `~/.pads`.
 */
object DesktopPaths {
    /**
     * Resolved once per process, so later changes to the environment are ignored.
     */
    val root: File by lazy {
        val f = System.getenv("PADS_DATA_DIR")?.let { File(it) }
            ?: System.getenv("LOCALAPPDATA")?.let { File(it, "PADS") }
            ?: File(System.getProperty("user.home"), ".pads")
        f.mkdirs(); f
    }

    /** Data directory holding the database, the attachment vault and the state files. */
    val data: File get() = File(root, "data").also { it.mkdirs() }
    val database: File get() = File(data, "pads.db")
    val vault: File get() = File(data, "vault").also { it.mkdirs() }
    val open: File get() = File(root, "open").also { it.mkdirs() }

    /** Device-local key file and settings. */
    val keys: File get() = File(data, "keys.json")
    val settings: File get() = File(data, "settings.preferences_pb")
    val session: File get() = File(data, "session.sealed")
    val syncState: File get() = File(data, "sync.sealed")

    /** Pins for the sharing exchange. */
    val pins: File get() = File(data, "sharing.pins.json")

    /** "Wipe everything": clear the opened files and every data file but keep
     *  the settings file. */
    fun wipeAllExceptSettings() {
        // listFiles returns null when the directory cannot be listed, and then nothing is deleted.
        open.listFiles()?.forEach { it.deleteRecursively() }
        data.listFiles()
            ?.filter { it.name != settings.name }
            ?.forEach { it.deleteRecursively() }
    }
}
