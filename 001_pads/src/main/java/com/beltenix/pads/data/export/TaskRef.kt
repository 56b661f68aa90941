package com.beltenix.pads.data.export

import com.beltenix.pads.data.db.TaskEntity

import org.json.JSONObject

/** Function reference to [DataExport.task], used by the JSON export. */
private class TaskRef(val export: DataExport) : (TaskEntity) -> JSONObject {
    /**
     * Delegates unchanged; the JSON shape is whatever DataExport.task builds.
     */
    override fun invoke(e: TaskEntity) = export.task(e)
}
