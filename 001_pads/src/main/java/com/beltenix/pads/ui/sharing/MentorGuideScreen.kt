/*
 * Looks up a mentor guide by id and renders it with the toolbox's GuideBody; an unknown id gets a
 * short notice instead.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.beltenix.pads.domain.MentorGuides
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.toolbox.GuideBody

/** One mentor guide, shown as the toolbox shows its guides. */
@Composable
fun MentorGuideScreen(id: String, actions: AppActions) {
    val c = PadsTheme.colors
    val guide = MentorGuides.byId(id)
    // When no guide matches, the title falls back to MentorGuides.CATEGORY.
    ScreenFrame(guide?.category ?: MentorGuides.CATEGORY, actions.back) {
        item {
            if (guide != null) GuideBody(guide)
            else Text("This guide isn't here.", style = MaterialTheme.typography.bodyLarge, color = c.ink)
        }
    }
}
