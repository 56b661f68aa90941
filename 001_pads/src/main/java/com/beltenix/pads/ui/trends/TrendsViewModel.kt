/*
 * Builds the trends screen state for a selectable period. Each time the period changes, it works
 * out the start date of a window and combines four repository flows from that date onward. Each
 * combined emission yields a mood trend, done-versus-expected counts for each habit, a count of
 * completed priorities and insights. flatMapLatest drops the previous combination on a period
 * switch. The StateFlow is null until the first emission and stops upstream work five seconds
 * after its last subscriber leaves.
 */
package com.beltenix.pads.ui.trends

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltenix.pads.AppContainer
import com.beltenix.pads.domain.Energy
import com.beltenix.pads.domain.HabitEntryState
import com.beltenix.pads.domain.InsightCheckIn
import com.beltenix.pads.domain.InsightHabit
import com.beltenix.pads.domain.InsightHabitDay
import com.beltenix.pads.domain.Insights
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.domain.TrendPeriod
import com.beltenix.pads.domain.TrendsCalculator
import com.beltenix.pads.ui.spec
import com.beltenix.pads.ui.toRecords
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn

class TrendsViewModel(private val c: AppContainer) : ViewModel() {
    /**
     * Setting a new TrendPeriod here restarts the whole pipeline below.
     */
    val period = MutableStateFlow(TrendPeriod.MONTH)

    val state: StateFlow<TrendsState?> =
        period.flatMapLatest { p ->
            val today = LocalDays.today()
            // The window includes today: a period of 7 days gives from = today minus 6.
            val from = today.minusDays((p.days - 1).toLong())
            val fromKey = LocalDays.key(from)
            // Priorities are filtered by epoch milliseconds at local midnight of the start day,
            // while check-ins and entries use the day key.
            val fromMs = from.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

            combine(
                c.checkIns.since(fromKey),
                c.life.habits,
                c.life.entriesSince(fromKey),
                c.plan.completedThreeSince(fromMs),
            ) { checkIns, habits, entries, done ->
                val doneEntries = entries.filter { it.state == "DONE" }
                // Only entries whose state is exactly "DONE" count toward frequency, and a habit
                // with none gets an empty day set through orEmpty.
                val doneByHabit = doneEntries.groupBy { it.habitId }

                val mood = TrendsCalculator.moodTrend(checkIns.toRecords(), p, today)
                val freq = habits.map { h ->
                    val days = doneByHabit[h.id].orEmpty()
                        .map { LocalDays.parse(it.localDay) }
                        .toSet()
                    // This done shadows the lambda's list of completed priorities until the end of
                    // this map block.
                    val (done, expected) =
                        TrendsCalculator.habitFrequency(
                            h.spec(),
                            days,
                            p,
                            today,
                            LocalDays.parse(h.createdDay),
                        )
                    HabitFreq(h.name, done, expected)
                }

                // prioritiesDone is only the size of the list that completedThreeSince returned.
                TrendsState(
                    mood = mood,
                    habits = freq,
                    prioritiesDone = done.size,
                    insights = Insights.find(
                        checkIns = checkIns.mapNotNull {
                            // Check-ins whose mood maps to no Mood are left out of insights but
                            // still go to moodTrend. Tags are comma-split, trimmed and
                            // blank-filtered, so " a, ,b" becomes {a, b}.
                            val m = Mood.from(it.mood) ?: return@mapNotNull null
                            InsightCheckIn(
                                day = LocalDays.parse(it.localDay),
                                mood = m,
                                energy = Energy.from(it.energy),
                                tags = it.tags.split(',')
                                    .map(String::trim)
                                    .filter(String::isNotEmpty)
                                    .toSet(),
                            )
                        },
                        habitDays = entries.mapNotNull {
                            // Entries whose state string matches no HabitEntryState name exactly
                            // are skipped.
                            val habitState =
                                HabitEntryState.entries.firstOrNull { s -> s.name == it.state }
                                    ?: return@mapNotNull null
                            InsightHabitDay(it.habitId, LocalDays.parse(it.localDay), habitState)
                        },
                        habits = habits.map { habit ->
                            InsightHabit(
                                id = habit.id,
                                name = habit.name,
                                createdDay = runCatching { LocalDays.parse(habit.createdDay) }
                                    .getOrNull(),
                            )
                        },
                        periodDays = LocalDays.lastDays(p.days, today),
                    ),
                )
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
}
