package com.beltenix.pads.data.export

import com.beltenix.pads.data.db.ReflectionEntity

import org.json.JSONObject

/** Function reference to [DataExport.reflection], used by the JSON export. */
private class ReflectionRef(val export: DataExport) : (ReflectionEntity) -> JSONObject {
    /**
     * Delegates unchanged; the JSON shape is whatever DataExport.reflection builds.
     */
    override fun invoke(e: ReflectionEntity) = export.reflection(e)
}
