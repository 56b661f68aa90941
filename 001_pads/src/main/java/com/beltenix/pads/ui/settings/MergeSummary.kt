package com.beltenix.pads.ui.settings

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.export.DataImport
import com.beltenix.pads.data.export.ExportData

/**
 * Merges the chosen export in [data] into the local database and describes
 * what was added and what was set aside. [withContacts] says whether the
 * export's contacts are merged too.
 */
suspend fun mergeSummary(
    container: AppContainer, data: ExportData, withContacts: Boolean,
): String = DataImport.merge(container.db, data, withContacts).describe()
