package com.beltenix.pads.ui.settings

/** Format of an export. */
private enum class ExportKind { JSON, CSV }
