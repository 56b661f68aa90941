package com.beltenix.pads.ui.sharing

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.FileInfo
import java.io.File

/**
 * Write the bytes into the vault's cache so a viewer can open them.
 * PDFs are written as "pdf", everything else as "audio".
 */
fun cacheSharedFile(
    container: AppContainer,
    bytes: ByteArray,
    info: FileInfo?
): File = container.vault.writeToCache(bytes, if (info?.kind == "PDF") "pdf" else "audio")
