package com.beltenix.pads.ui.settings

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.export.DataImport
import com.beltenix.pads.data.export.ExportData
import java.io.File
import java.io.FileInputStream

/**
 * Merges the exported file at [file] into the local database and describes
 * what was added and what was set aside. A file that holds saved contacts
 * needs the user to choose before anything is written, so in that case the
 * parsed data is put in [pendingWithContacts] instead of merging, and no
 * summary is produced yet.
 */
suspend fun openExportSummary(
    file: File, container: AppContainer,
    pendingWithContacts: MutableState<ExportData?>,
): String? {
    // use closes the stream even if readExport throws, and a read failure stops before any merge.
    val data = FileInputStream(file).use { DataImport.readExport(it) }
    // Null means nothing was merged yet; the merge waits on the choice held in
    // pendingWithContacts.
    return if (data.contacts.isNotEmpty()) {
        pendingWithContacts.value = data
        null
    } else {
        DataImport.merge(container.db, data).describe()
    }
}
