package com.beltenix.pads.data.export

import com.beltenix.pads.data.db.CatchUpEntity

import org.json.JSONObject

/** Function reference to [DataExport.catchUp], used by the JSON export. */
private class CatchUpRef(val export: DataExport) : (CatchUpEntity) -> JSONObject {
    /**
     * Delegates unchanged; the JSON shape is whatever DataExport.catchUp builds.
     */
    override fun invoke(e: CatchUpEntity) = export.catchUp(e)
}
