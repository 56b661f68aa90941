package com.beltenix.pads.ui.life

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.SeasonReviewEntity
import com.beltenix.pads.ui.AppActions

/** Deletes a season review, then returns to the previous screen. */
internal class ReviewDeleteTask(
    private val container: AppContainer,
    private val review: SeasonReviewEntity,
    private val actions: AppActions,
) {
    suspend operator fun invoke() {
        // Navigation waits for the delete; if it throws, there is no toast and the screen stays.
        container.tools.deleteReview(review)
        actions.toast("Deleted")
        actions.back()
    }
}
