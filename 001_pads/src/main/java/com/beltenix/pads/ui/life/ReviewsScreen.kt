/*
 * Lists the season reviews from the tools store's reviews flow, starting from an empty list until
 * the flow emits. An intro and a start item sit above, and the reviews card is added only when at
 * least one review exists.
 */
package com.beltenix.pads.ui.life

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.theme.PadsTheme

/** The season reviews written so far, newest first, and a way to start one. */
@Composable
fun ReviewsScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    // The flow is remembered, so it is fetched once rather than on each recomposition.
    val reviews = remember { container.tools.reviews }.collectAsState(emptyList())
    ScreenFrame("Season reviews", actions.back) {
        item { ReviewsIntroItem(c)(this) }
        item { ReviewsStartItem(actions)(this) }
        if (reviews.value.isNotEmpty()) item { ReviewsCard(reviews, c, actions)(this) }
    }
}
