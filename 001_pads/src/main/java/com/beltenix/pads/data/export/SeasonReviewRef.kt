package com.beltenix.pads.data.export

import com.beltenix.pads.data.db.SeasonReviewEntity

import org.json.JSONObject

/** Function reference to [DataExport.seasonReview], used by the JSON export. */
private class SeasonReviewRef(val export: DataExport) : (SeasonReviewEntity) -> JSONObject {
    /**
     * Delegates unchanged; the JSON shape is whatever DataExport.seasonReview builds.
     */
    override fun invoke(e: SeasonReviewEntity) = export.seasonReview(e)
}
