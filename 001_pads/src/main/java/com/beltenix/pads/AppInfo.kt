package com.beltenix.pads

/**
 * Static build info for the desktop build.
 */
object AppInfo {
    val versionName: String get() = "1.2.1"
    /**
     * Compile-time constant, inlined where it is used.
     */
    const val platform = "windows"
}
