package com.beltenix.pads.desktop.ui

/** A wait for a message, rounded up: "30 seconds", "5 minutes". */
internal fun waitText(millis: Long): String {
    val seconds = (millis + 999) / 1000
    if (seconds < 60) return if (seconds == 1L) "1 second" else "$seconds seconds"
    val minutes = (seconds + 59) / 60
    return if (minutes == 1L) "1 minute" else "$minutes minutes"
}
