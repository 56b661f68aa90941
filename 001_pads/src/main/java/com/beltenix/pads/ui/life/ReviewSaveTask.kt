/*
 * Saves a season review from the fixed label, the per-area lines and the text held in several
 * Compose states, then shows a toast and goes back.
 */
package com.beltenix.pads.ui.life

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.SeasonReviewEntity
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.ui.AppActions

/** Saves the season review, then returns to the previous screen. */
internal class ReviewSaveTask(
    private val container: AppContainer,
    private val label: String,
    private val areaLines: Map<LifeArea, String>,
    private val actions: AppActions,
    private val existing: MutableState<SeasonReviewEntity?>,
    private val wentWell: MutableState<String>,
    private val learned: MutableState<String>,
    private val carry: MutableState<String>,
    private val setDown: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Each state's value is read when invoke runs, not at construction, so edits made after
        // the task was built are still saved.
        container.tools.saveReview(
            existing.value, label, wentWell.value, learned.value,
            carry.value, setDown.value, areaLines,
        )
        // The toast and back navigation run only if saveReview returns without throwing.
        actions.toast("Saved privately")
        actions.back()
    }
}
