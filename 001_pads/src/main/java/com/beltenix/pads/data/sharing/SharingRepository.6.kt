package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.PadsDatabase
import org.json.JSONObject

class SharingRepository(
    private val db: () -> PadsDatabase,
    private val api: SharingApi,
) {

    suspend fun setStatus(m: Mentorship, status: String) {
        // Runs before any local change, so a failing call throws here and leaves local shares and
        // state untouched.
        api.rpc("set_mentorship_status",
            JSONObject().put("mentorship", m.id).put("new_status", status))
        // An ended mentorship no longer keeps its local shares.
        if (status == "ended") db().sharing().deleteSharesFor(m.id)
        refresh()
    }

    suspend fun shareOf(type: ShareType, itemId: Long) =
        db().sharing().share(type.wire, itemId)
}
