/*
 * Copies the vault entry at relativePath through copyPlainTo into an in-memory buffer and returns
 * it, running on the IO dispatcher.
 */
package com.beltenix.pads

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyVaultBytes(appContainer: AppContainer, relativePath: String): ByteArray =
    withContext(Dispatchers.IO) {
        val out = ByteArrayOutputStream()
        appContainer.vault.copyPlainTo(relativePath, out)
        out.toByteArray()
    }
