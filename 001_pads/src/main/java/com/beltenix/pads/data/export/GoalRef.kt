package com.beltenix.pads.data.export

import com.beltenix.pads.data.db.GoalEntity

import org.json.JSONObject

/** Function reference to [DataExport.goal], used by the JSON export. */
private class GoalRef(val export: DataExport) : (GoalEntity) -> JSONObject {
    /**
     * Delegates unchanged; the JSON shape is whatever DataExport.goal builds.
     */
    override fun invoke(e: GoalEntity) = export.goal(e)
}
