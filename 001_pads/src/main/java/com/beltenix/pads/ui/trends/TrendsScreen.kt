/*
 * Shows mood trends for one chosen period. It collects the chosen period and a computed state from
 * TrendsViewModel as Compose state, and draws one row of period chips followed by a lazy list of
 * cards. The state picks one of three layouts. While it is null the list shows a loading line.
 * When the mood data for the period is too thin, it shows one encouragement card. Otherwise it
 * shows the mood, mood mix, energy, optional habits and priorities cards, then one InsightCard for
 * each insight. InsightCard chooses an icon for each InsightKind.
 */
package com.beltenix.pads.ui.trends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Label
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.beltenix.pads.domain.Insight
import com.beltenix.pads.domain.InsightKind
import com.beltenix.pads.domain.TrendPeriod
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.padsViewModel
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/** Trends for the chosen period: mood per day or bucket, the mood mix, energy, habits, priorities, insights. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TrendsScreen(actions: AppActions) {
    val vm = padsViewModel { TrendsViewModel(it) }
    val colors = PadsTheme.colors
    // The no-argument collectAsState exists only for StateFlow, so both values are present on the
    // first frame. The state value may be null, and the when below treats null as still loading.
    val periodState = vm.period.collectAsState()
    val state = vm.state.collectAsState()

    // The spacing between items and the outer padding both use Space.s4, so the cards and the chip
    // row are evenly spaced.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s4),
    ) {
        item { Text("Trends", style = MaterialTheme.typography.headlineSmall, color = colors.ink) }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // The chips appear in TrendPeriod's declaration order. Each chip is shown as
                // selected when it equals the collected period, and it is given a SetPeriod built
                // from the view model and that period.
                TrendPeriod.entries.forEach { p -> PadsChip(p.label, periodState.value == p, SetPeriod(vm, p)) }
            }
        }
        // The value is read once into a local val, so that after the null branch the compiler can
        // treat s as non-null in the later branches. A State property read cannot be smart-cast.
        val s = state.value
        when {
            s == null -> item { Text("Loading…", style = MaterialTheme.typography.bodyMedium, color = colors.inkMuted) }
            // When there is too little mood data, only this card is shown. The energy, habits,
            // priorities and insight cards are all left out, even if their data exists.
            !s.mood.hasEnoughData -> item {
                PadsCard {
                    Text("Your trends are on their way", style = MaterialTheme.typography.titleLarge, color = colors.ink)
                    Text(
                        "Check in on a few more days in this period and your patterns will show here.",
                        style = MaterialTheme.typography.bodyMedium, color = colors.inkMuted,
                    )
                }
            }
            else -> {
                // MoodCardItem and MoodMixItem receive the period State itself, not its value, so
                // each reads the current period on its own. Content is called with the item as its
                // receiver.
                item { with(MoodCardItem(colors, s, periodState)) { Content() } }
                item { with(MoodMixItem(colors, s, periodState)) { Content() } }
                // The total handed to EnergyItem is the sum of all energy counts. For example,
                // counts of 2 and 3 give a total of 5.
                item { with(EnergyItem(colors, s, s.mood.energyCounts.values.sum())) { Content() } }
                // The habits card is added only when the state has at least one habit. With no
                // habits there is no empty card.
                if (s.habits.isNotEmpty()) item { PadsCard { with(HabitsCardContent(colors, s)) { Content() } } }
                item {
                    PadsCard {
                        Text("Priorities", style = MaterialTheme.typography.titleLarge, color = colors.ink)
                        // The number of days comes from the selected period, and the finished
                        // count comes from the computed state.
                        Text(
                            "You finished ${s.prioritiesDone} of your three in the last ${periodState.value.days} days.",
                            style = MaterialTheme.typography.bodyMedium, color = colors.ink,
                        )
                    }
                }
                // The insight items have no keys, so they are identified by position in the list
                // order that the state gives.
                items(s.insights) { InsightCard(it) }
            }
        }
    }
}

/** One insight: an icon for its kind beside its title and text. */
@Composable
private fun InsightCard(insight: Insight) {
    val colors = PadsTheme.colors
    PadsCard {
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
            // This when has no else branch, so it must cover every InsightKind. Adding a kind
            // stops this from compiling until an icon is chosen for it. The icon has no content
            // description because the title and text next to it carry the meaning.
            Icon(
                when (insight.kind) {
                    InsightKind.HABIT -> Icons.Rounded.Autorenew
                    InsightKind.WEEKDAY -> Icons.Rounded.CalendarMonth
                    InsightKind.CHECK_IN_RHYTHM -> Icons.Rounded.Schedule
                    InsightKind.TAG -> Icons.AutoMirrored.Rounded.Label
                    InsightKind.ENERGY -> Icons.Rounded.Bolt
                },
                contentDescription = null, tint = colors.primary,
            )
            Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
                Text(insight.title, style = MaterialTheme.typography.titleMedium, color = colors.ink)
                Text(insight.text, style = MaterialTheme.typography.bodyMedium, color = colors.inkMuted)
            }
        }
    }
}
