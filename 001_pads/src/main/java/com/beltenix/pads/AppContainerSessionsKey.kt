/*
 * Function object that calls databaseKey on the container at every invocation.
 */
package com.beltenix.pads

private class AppContainerSessionsKey(
    private val appContainer: AppContainer,
) : () -> ByteArray {
    override fun invoke(): ByteArray = appContainer.databaseKey()
}
