package com.beltenix.pads.ui.toolbox

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PickedDocument(val file: File) {
    /** Returns the file's UTF-8 text, or null if it is larger than [maxBytes]. */
    suspend fun readText(maxBytes: Long): String? = withContext(Dispatchers.IO) {
        // Size is checked first, so an oversized file is never read into memory.
        if (file.length() > maxBytes) null else file.readText(Charsets.UTF_8)
    }
}
