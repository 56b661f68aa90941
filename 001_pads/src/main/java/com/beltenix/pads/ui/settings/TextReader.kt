package com.beltenix.pads.ui.settings

/**
 * Wraps already-read text in the "read text" call the adding tool expects.
 */
fun textReader(text: String): suspend () -> String = { text }
