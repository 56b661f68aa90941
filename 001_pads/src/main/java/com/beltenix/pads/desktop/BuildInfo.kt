package com.beltenix.pads.desktop

/**
 * Compile-time constants.
 */
object BuildInfo {
    /**
     * Updates.check compares against this, so keep it to dotted numbers.
     */
    const val VERSION = "1.2.1"

    // Sharing server endpoint and its publishable key.
    const val SHARING_URL = "https://sharing.example"
    const val SHARING_KEY = "YOUR_SHARING_KEY"
}
