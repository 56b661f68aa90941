/*
 * Shows a card with one tool row per season review, each subtitled with the day it was written and
 * opening that review's route on tap. The list comes from a Compose State, so the card redraws
 * when it changes.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.beltenix.pads.data.db.SeasonReviewEntity
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.Routes
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.ToolRow
import com.beltenix.pads.ui.theme.PadsColors
import com.beltenix.pads.ui.theme.Space

/** A card listing the past season reviews; each row opens its review. */
internal class ReviewsCard(
    private val reviews: State<List<SeasonReviewEntity>>,
    private val c: PadsColors,
    private val actions: AppActions,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        PadsCard(padding = Space.s4) {
            // Reading reviews.value here subscribes this composable to the list, and an empty list
            // still draws the card with no rows. Each click lambda is remembered per actions and
            // review, so recomposition reuses it.
            reviews.value.forEach { review ->
                ToolRow(
                    icon = Icons.Rounded.CalendarMonth,
                    iconContainer = c.skySoft,
                    title = review.label,
                    subtitle = "Written ${LocalDays.shortLabel(LocalDays.dayOf(review.createdAt))}",
                    onClick = remember(actions, review) { { actions.navigate(Routes.review(review.id)) } },
                )
            }
        }
    }
}
