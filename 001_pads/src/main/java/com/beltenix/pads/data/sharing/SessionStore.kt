package com.beltenix.pads.data.sharing

import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.desktop.security.LocalSeal
import org.json.JSONObject
import java.io.File

/**
 * Where the session lives between runs.
 *
 * The session is sealed under the database key and written to its own file.
 */
class SessionStore(
    databaseKey: () -> ByteArray,
    private val file: File = DesktopPaths.session
) {
    private val seal = LocalSeal(databaseKey, "session")

    fun read(): Session? {
        if (!file.exists()) return null
        // A wrong key, a corrupt file or a missing field all return null, just like having no
        // saved session.
        return runCatching {
            Session.fromJson(JSONObject(String(seal.open(file.readBytes()))))
        }.getOrNull()
    }

    fun write(s: Session) {
        file.writeBytes(seal.seal(s.toJson().toString().toByteArray()))
    }

    /**
     * A missing file is simply left missing, so clearing twice does no harm.
     */
    fun clear() { file.delete() }

    /** Only removes the session file; the database key is left alone. */
    fun destroy() { clear() }
}
