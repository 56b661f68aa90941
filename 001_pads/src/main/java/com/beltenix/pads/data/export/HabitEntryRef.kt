package com.beltenix.pads.data.export

import com.beltenix.pads.data.db.HabitEntryEntity

import org.json.JSONObject

/** Function reference to [DataExport.habitEntry], used by the JSON export. */
private class HabitEntryRef(val export: DataExport) : (HabitEntryEntity) -> JSONObject {
    /**
     * Delegates unchanged; the JSON shape is whatever DataExport.habitEntry builds.
     */
    override fun invoke(e: HabitEntryEntity) = export.habitEntry(e)
}
