package com.beltenix.pads.desktop.ui

/** Steps of the desktop first-run setup flow. */
enum class SetupStep { CHOOSE, NAME, PIN, WORDS }
