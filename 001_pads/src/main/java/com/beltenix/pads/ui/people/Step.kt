package com.beltenix.pads.ui.people

/**
 * File-private, so renaming or reordering steps affects only this file.
 */
private enum class Step { MESSAGE, WRITE, CONTACT, APP, PREVIEW, OPENED, NOT_INSTALLED }
