package com.beltenix.pads.data.export

import com.beltenix.pads.data.db.ResourceEntity

import org.json.JSONObject

/** Function reference to [DataExport.resource], used by the JSON export. */
private class ResourceRef(val export: DataExport) : (ResourceEntity) -> JSONObject {
    /**
     * Delegates unchanged; the JSON shape is whatever DataExport.resource builds.
     */
    override fun invoke(e: ResourceEntity) = export.resource(e)
}
