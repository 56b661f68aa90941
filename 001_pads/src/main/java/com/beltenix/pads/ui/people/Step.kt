package com.beltenix.pads.ui.people

/**
 * The Help screen's talk flow, in order; the last two are how the hand-off ended.
 */
internal enum class Step { MESSAGE, WRITE, CONTACT, APP, PREVIEW, OPENED, NOT_INSTALLED }
