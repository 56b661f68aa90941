/*
 * Lists every entry of MentorGuides.all in one card, each row opening that guide with its reading
 * time beneath.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.beltenix.pads.domain.MentorGuides
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.components.ChoiceRow
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/** The short guides for mentors, each opening on its own. */
@Composable
fun MentorResourcesScreen(actions: AppActions) {
    val c = PadsTheme.colors
    ScreenFrame("Mentor resources", actions.back) {
        item {
            Text("Short reads on supporting someone well.", style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
        }
        item {
            PadsCard(padding = Space.s2) {
                // Rows follow the order of MentorGuides.all; a tap navigates to
                // SharingRoutes.mentorGuide with the guide's id, which MentorGuideScreen looks up
                // by the same id.
                MentorGuides.all.forEach { g ->
                    ChoiceRow(g.title, { actions.navigate(SharingRoutes.mentorGuide(g.id)) }, supporting = "${g.minutes} min read")
                }
            }
        }
    }
}
