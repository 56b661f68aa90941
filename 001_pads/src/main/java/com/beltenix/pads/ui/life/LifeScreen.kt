/*
 * Builds the Life tab from the view model's goal and habit flows. Goals are counted by the area
 * parsed from each goal's category, and habits by their area. Every LifeArea is then listed with
 * its summary and any counts, followed by four fixed links to tools that span the areas. Each row
 * only navigates, and nothing is written from this screen.
 */
package com.beltenix.pads.ui.life

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Anchor
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.FormatQuote
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.Routes
import com.beltenix.pads.ui.components.ChoiceRow
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.ToolRow
import com.beltenix.pads.ui.padsViewModel
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/** The Life tab: the five areas with what each holds, then the tools that span them. */
@Composable
fun LifeScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val vm = padsViewModel { LifeViewModel(it) }
    val goals = vm.goals.collectAsState()
    val habits = vm.habits.collectAsState()
    // Counts are recomputed from the current lists on each recomposition. An area with no goals or
    // habits has no entry in its map.
    val goalCounts = goals.value.groupingBy { LifeArea.from(it.category) }.eachCount()
    val habitCounts = habits.value.groupingBy { it.area }.eachCount()
    ScreenFrame("Life", back = null) {
        item { with(LifeIntroItem(c)) { Content() } }
        item {
            PadsCard(padding = Space.s2) {
                LifeArea.entries.forEach { a ->
                    val counts = listOfNotNull(
                        goalCounts[a]?.let { counted(it, "goal") },
                        habitCounts[a]?.let { counted(it, "habit") },
                    )
                    ChoiceRow(
                        title = a.title,
                        onClick = { actions.navigate(Routes.area(a)) },
                        supporting = if (counts.isEmpty()) a.summary else a.summary + "\n" + counts.joinToString(" · "),
                    )
                }
            }
        }
        item {
            PadsCard(padding = Space.s4) {
                ToolRow(Icons.Rounded.Favorite, c.claySoft, "What matters", "Your values and the roles you hold", { actions.navigate(Routes.WHAT_MATTERS) })
                ToolRow(Icons.Rounded.Anchor, c.harbourSoft, "Anchors", "Steady things to come back to", { actions.navigate(Routes.ANCHORS) })
                ToolRow(Icons.Rounded.FormatQuote, c.sandSoft, "Words to keep", "Lines worth remembering", { actions.navigate(Routes.WORDS) })
                ToolRow(Icons.Rounded.CalendarMonth, c.skySoft, "Season reviews", "Look back every few months", { actions.navigate(Routes.REVIEWS) })
            }
        }
    }
}

/** "1 goal", "2 goals". */
private fun counted(n: Int, word: String) = "$n $word" + if (n == 1) "" else "s"
