package com.beltenix.pads

/**
 * Reads the key from the container on every invoke rather than keeping a copy.
 */
class VaultKeyProvider(private val receiver: AppContainer) : () -> ByteArray {
    override fun invoke(): ByteArray = receiver.databaseKey()
}
