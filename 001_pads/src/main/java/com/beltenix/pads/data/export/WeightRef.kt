package com.beltenix.pads.data.export

import com.beltenix.pads.data.db.WeightEntity

import org.json.JSONObject

/** Function reference to [DataExport.weight], used by the JSON export. */
private class WeightRef(val export: DataExport) : (WeightEntity) -> JSONObject {
    /**
     * Delegates unchanged; the JSON shape is whatever DataExport.weight builds.
     */
    override fun invoke(e: WeightEntity) = export.weight(e)
}
