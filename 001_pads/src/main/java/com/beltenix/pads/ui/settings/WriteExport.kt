package com.beltenix.pads.ui.settings

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.export.DataExport
import java.io.File

/**
 * Builds the export in the format the user chose and writes it to the picked
 * [file].
 */
suspend fun writeExport(kind: ExportKind, container: AppContainer, file: File) {
    val text = when (kind) {
        ExportKind.JSON -> DataExport.exportJson(container.db)
        ExportKind.CSV -> DataExport.exportCsv(container.db)
    }
    // UTF-8 is fixed so the encoding never follows the platform default; existing content is
    // replaced.
    file.writeText(text, Charsets.UTF_8)
}
