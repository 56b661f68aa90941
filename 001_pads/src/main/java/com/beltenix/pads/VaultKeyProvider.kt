/*
 * Lets callers fetch the container's database key as a plain function.
 */
package com.beltenix.pads

class VaultKeyProvider(private val appContainer: AppContainer) : () -> ByteArray {
    override fun invoke(): ByteArray = appContainer.databaseKey()
}
