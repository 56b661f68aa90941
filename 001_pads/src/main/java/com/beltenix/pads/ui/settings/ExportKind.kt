package com.beltenix.pads.ui.settings

/** Format of an export. */
enum class ExportKind { JSON, CSV }
