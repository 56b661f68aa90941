/*
 * Builds the home tab from a HomeViewModel. Each of its flows is collected into Compose state, and
 * one lazy list shows the greeting and a card per section. Taps go back to the view model (mood,
 * extras, today's habit cell) or to AppActions for navigation and toasts. The picking flag belongs
 * to HomeScreen: it is handed to TodaysThreeItem, and the picker sheet's onDismiss clears it.
 */
package com.beltenix.pads.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.beltenix.pads.data.db.CheckInEntity
import com.beltenix.pads.data.db.WeightEntity
import com.beltenix.pads.data.sharing.ShareType
import com.beltenix.pads.domain.CHECK_IN_TAGS
import com.beltenix.pads.domain.Energy
import com.beltenix.pads.domain.HabitDayState
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.domain.MoodTrend
import com.beltenix.pads.domain.WeightStatus
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.HabitUi
import com.beltenix.pads.ui.Routes
import com.beltenix.pads.ui.components.ChoiceRow
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.padsViewModel
import com.beltenix.pads.ui.plan.PlanTab
import com.beltenix.pads.ui.plan.ThreePickerSheet
import com.beltenix.pads.ui.sharing.ShareButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import java.time.LocalDate

/** Home: the greeting, today's check-in and three, this week's habits, what's on my mind, the month. */
@Composable
fun HomeScreen(actions: AppActions) {
    // collectAsState without an initial value reads each StateFlow's current value, and the screen
    // recomposes whenever one of them emits.
    val vm = padsViewModel { HomeViewModel(it) }
    val colors = PadsTheme.colors
    val name = vm.name.collectAsState()
    val today = vm.today.collectAsState()
    val checkIn = vm.checkIn.collectAsState()
    val three = vm.three.collectAsState()
    val weights = vm.weights.collectAsState()
    val habits = vm.habits.collectAsState()
    val month = vm.month.collectAsState()
    val anchors = vm.anchors.collectAsState()
    // Tracks whether the three picker sheet is open. It is remembered, so it survives
    // recomposition but resets when the screen leaves composition.
    val picking = remember { mutableStateOf(false) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s4),
    ) {
        item {
            Column {
                // A blank name, including one made only of whitespace, falls back to a plain
                // Hello.
                Text(
                    if (name.value.isBlank()) "Hello" else "Hello, ${name.value}",
                    style = MaterialTheme.typography.headlineSmall, color = colors.ink,
                )
                Text(LocalDays.longLabel(today.value), style = MaterialTheme.typography.bodyMedium, color = colors.inkMuted)
            }
        }
        item { CheckInCard(checkIn.value, vm, actions) }
        item { TodaysThreeItem(vm, actions, three, picking, anchors) }
        // The week and mind cards are left out entirely when their lists are empty. The check-in,
        // three and month cards always appear.
        if (habits.value.isNotEmpty()) item { WeekCard(habits.value, today.value, vm) }
        if (weights.value.isNotEmpty()) item { MindCard(weights.value, actions) }
        item { MonthCard(month.value, actions) }
    }
    // The sheet sits outside the list, so it overlays the whole screen instead of scrolling with a
    // row.
    if (picking.value) ThreePickerSheet(onDismiss = { picking.value = false }, toast = actions.toast)
}

/**
 * Mood tiles first; once today has a check-in, its energy, tags and note, prefilled from the saved
 * row and written together by Save.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CheckInCard(checkIn: CheckInEntity?, vm: HomeViewModel, actions: AppActions) {
    val colors = PadsTheme.colors
    PadsCard {
        Text(
            if (checkIn == null) "How are you today?" else "Today's check-in",
            style = MaterialTheme.typography.titleLarge, color = colors.ink,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
            // A tile counts as chosen when the stored mood string equals the enum's name. A tap
            // goes straight to vm.setMood; energy, tags and note instead wait for Save. The chosen
            // tile gets a full Space.s1 border in its mood colour, and the others get a
            // quarter-width line.
            Mood.entries.forEach { m ->
                val chosen = checkIn?.mood == m.name
                Box(
                    Modifier.size(Space.moodTile)
                        .clip(MaterialTheme.shapes.medium)
                        .background(colors.moodSoft(m))
                        .border(if (chosen) Space.s1 else Space.s1 / 4, if (chosen) colors.mood(m) else colors.line, MaterialTheme.shapes.medium)
                        .clickable { vm.setMood(m) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(m.label, style = MaterialTheme.typography.titleMedium, color = colors.ink)
                }
            }
        }
        // Energy, tags and note appear only once today's row exists, because they are seeded from
        // it.
        if (checkIn != null) {
            // Keyed on the day, so edits in progress survive the row's own updates.
            val energy = remember(checkIn.localDay) { mutableStateOf(Energy.from(checkIn.energy)) }
            // Tags are stored as one comma-separated string. Splitting, trimming and dropping
            // blanks turns "work, sleep," into the set {work, sleep}.
            val tags = remember(checkIn.localDay) {
                mutableStateOf(checkIn.tags.split(',').map(String::trim).filter(String::isNotEmpty).toSet())
            }
            val note = remember(checkIn.localDay) { mutableStateOf(checkIn.note) }
            Text("Energy", style = MaterialTheme.typography.titleSmall, color = colors.inkMuted)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // Tapping the chosen energy again clears it to null, so energy can be left unset.
                Energy.entries.forEach { e ->
                    PadsChip(e.label, energy.value == e, { energy.value = if (energy.value == e) null else e })
                }
            }
            Text("What's it about?", style = MaterialTheme.typography.titleSmall, color = colors.inkMuted)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // Each chip adds or removes its tag. Chips appear in CHECK_IN_TAGS order, whatever
                // order the stored string had.
                CHECK_IN_TAGS.forEach { t ->
                    PadsChip(t, t in tags.value, { tags.value = if (t in tags.value) tags.value - t else tags.value + t })
                }
            }
            PadsField(note, "A note, if you like")
            // Save passes all three edited values in one call and shows the toast right away,
            // without waiting for a result.
            PrimaryButton("Save", onClick = {
                vm.saveExtras(energy.value, tags.value, note.value)
                actions.toast("Saved")
            })
            ShareButton(ShareType.CHECKIN, ShareType.CHECKINS_ID, "My check-ins", actions.toast)
        }
    }
}

/** Each habit with its schedule and a Monday-first strip of the week; only today's cell takes a tap. */
@Composable
private fun WeekCard(habits: List<HabitUi>, today: LocalDate, vm: HomeViewModel) {
    val colors = PadsTheme.colors
    // This is today's position in the list LocalDays.weekOf returns. If today were missing from
    // that list, indexOf would give -1 and no cell would take a tap.
    val todayIndex = LocalDays.weekOf(today).indexOf(today)
    PadsCard {
        Text("This week", style = MaterialTheme.typography.titleLarge, color = colors.ink)
        habits.forEach { h ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                Column(Modifier.weight(1f)) {
                    Text(h.habit.name, style = MaterialTheme.typography.titleSmall, color = colors.ink)
                    Text(h.scheduleLabel, style = MaterialTheme.typography.bodySmall, color = colors.inkMuted)
                }
                // Cells are matched to days by index, so finding today's cell relies on h.week
                // following the order of LocalDays.weekOf. A null state has no fill, only its
                // border.
                h.week.forEachIndexed { i, s ->
                    val fill = when (s) {
                        HabitDayState.DONE -> colors.primary
                        HabitDayState.SKIPPED -> colors.sand
                        HabitDayState.NOT_LOGGED -> colors.surfaceSunken
                        null -> Color.Transparent
                    }
                    val cell = Modifier.size(Space.s5).clip(CircleShape).background(fill)
                    // Today's cell gets a thicker primary ring and is the only one that calls
                    // vm.setHabit. All other days are read-only.
                    Box(
                        if (i == todayIndex) cell.border(Space.s1 / 2, colors.primary, CircleShape).clickable { vm.setHabit(h) }
                        else cell.border(Space.s1 / 4, colors.line, CircleShape),
                    )
                }
            }
        }
    }
}

/** The weights not yet resolved; each opens the On my mind tab. */
@Composable
private fun MindCard(weights: List<WeightEntity>, actions: AppActions) {
    val colors = PadsTheme.colors
    PadsCard {
        Text("On my mind", style = MaterialTheme.typography.titleLarge, color = colors.ink)
        // Every row opens the same place, the plan tab route with ?tab=WEIGHTS appended, not the
        // individual weight. The supporting text comes from WeightStatus.from on the stored
        // status.
        weights.forEach { w ->
            ChoiceRow(
                w.title,
                { actions.navigate("${Routes.PLAN_TAB}?tab=${PlanTab.WEIGHTS.name}") },
                supporting = WeightStatus.from(w.status).label,
            )
        }
    }
}

/** The last 30 days' mood mix once there are enough check-ins, else a hint; and the way to Trends. */
@Composable
private fun MonthCard(month: MoodTrend?, actions: AppActions) {
    val colors = PadsTheme.colors
    PadsCard {
        Text("Your month", style = MaterialTheme.typography.titleLarge, color = colors.ink)
        // Both a null trend and one without enough data show the hint. With data, the bar is 14 dp
        // tall.
        if (month != null && month.hasEnoughData) {
            MoodDistributionBar(month, 14)
            Text("Checked in on ${month.checkInDays} of the last 30 days", style = MaterialTheme.typography.bodySmall, color = colors.inkMuted)
        } else {
            Text(
                "Check in on a few more days and your month will show here.",
                style = MaterialTheme.typography.bodyMedium, color = colors.inkMuted,
            )
        }
        // The Trends link shows in both cases.
        QuietButton("See trends", { actions.navigate(Routes.TRENDS) }, trailing = true)
    }
}
