/*
 * Draws a full-width primary button as a lazy-list item that navigates to the review route built
 * from 0L.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.Routes
import com.beltenix.pads.ui.components.PrimaryButton

/** Button in the reviews list that opens a new season review. */
internal class ReviewsStartItem(
    private val actions: AppActions,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Keying remember on actions keeps the same click lambda across recompositions, so
        // PrimaryButton is not handed a new one each time; a different actions instance rebuilds
        // it.
        val onClick = remember(actions) { { actions.navigate(Routes.review(0L)) } }
        PrimaryButton("Start a season review", onClick, Modifier.fillMaxWidth(), icon = Icons.Rounded.Add)
    }
}
