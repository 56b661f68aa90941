package com.beltenix.pads.data.sharing

import java.io.File

import org.json.JSONObject

/**
 * Pinned peer key fingerprints, keyed by peer id, stored as a JSON object in [file].
 */
class KeyPins(private val file: File) {

    /** All pins; null when the file cannot be read or parsed. */
    @Synchronized
    fun all(): MutableMap<String, String>? {
        // A missing file counts as no pins, unlike an unreadable one, which gives null.
        if (!file.exists()) return mutableMapOf()
        return runCatching {
            val o = JSONObject(file.readText())
            o.keys().asSequence().associateWith { o.getString(it) }.toMutableMap()
        }.getOrNull()
    }

    @Synchronized
    fun set(id: String, fp: String) {
        // An unreadable file is treated as empty, so it is overwritten with just this pin.
        val m = all() ?: mutableMapOf()
        m[id] = fp
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(JSONObject(m).toString())
        // Written to a temp file, then renamed over the pins; if the rename fails, the text is
        // copied instead.
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
    }

    @Synchronized
    fun remove(id: String) {
        // An unreadable file is left untouched.
        val m = all() ?: return
        m.remove(id)
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(JSONObject(m).toString())
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
    }

    /**
     * Moves the current pins aside as ".damaged" and starts a fresh file
     * marked with [RESETTING].
     */
    @Synchronized
    fun startOver() {
        val aside = File(file.parentFile, file.name + ".damaged")
        // With the file moved aside, set starts from an empty map, so the fresh file holds only
        // the marker.
        file.renameTo(aside)
        set(RESETTING, "1")
    }

    @Synchronized
    fun clear() {
        file.delete()
    }

    companion object {
        const val RESETTING = "_resetting"
    }
}
