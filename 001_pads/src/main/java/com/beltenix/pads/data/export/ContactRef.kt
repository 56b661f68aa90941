package com.beltenix.pads.data.export

import com.beltenix.pads.data.db.ContactEntity

import org.json.JSONObject

/** Function reference to [DataExport.contact], used by the JSON export. */
private class ContactRef(val export: DataExport) : (ContactEntity) -> JSONObject {
    /**
     * Delegates unchanged; the JSON shape is whatever DataExport.contact builds.
     */
    override fun invoke(e: ContactEntity) = export.contact(e)
}
