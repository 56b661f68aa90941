package com.beltenix.pads

private class AppContainerSessionsKey(
    private val it: AppContainer,
) : () -> ByteArray {
    /**
     * Sessions reuse the database key itself rather than holding a separate key.
     */
    override fun invoke(): ByteArray = it.databaseKey()
}
