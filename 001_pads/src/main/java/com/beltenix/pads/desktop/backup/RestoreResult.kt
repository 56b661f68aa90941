package com.beltenix.pads.desktop.backup

import com.beltenix.pads.data.export.ImportSummary

/** What an import brought in. */
class RestoreResult(val summary: ImportSummary, val filesAdded: Int) {
    /**
     * The text comes from the import summary alone; filesAdded is not part of it.
     */
    fun describe(): String = summary.describe()
}
