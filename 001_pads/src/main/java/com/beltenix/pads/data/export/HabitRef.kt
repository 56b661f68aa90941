package com.beltenix.pads.data.export

import com.beltenix.pads.data.db.HabitEntity

import org.json.JSONObject

/** Function reference to [DataExport.habit], used by the JSON export. */
private class HabitRef(val export: DataExport) : (HabitEntity) -> JSONObject {
    /**
     * Delegates unchanged; the JSON shape is whatever DataExport.habit builds.
     */
    override fun invoke(e: HabitEntity) = export.habit(e)
}
