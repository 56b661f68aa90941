/*
 * Exposes the home screen's data as StateFlows and passes user actions on to the container's
 * stores. The check-in, three-task, habit and mood-trend flows are keyed off `today`, so when the
 * date changes, flatMapLatest drops the previous day's query and subscribes for the new day. Each
 * flow holds an empty or null value until its source first emits. Actions launch in viewModelScope
 * and return their Job without waiting.
 */
package com.beltenix.pads.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.AnchorEntity
import com.beltenix.pads.data.db.CheckInEntity
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.data.db.WeightEntity
import com.beltenix.pads.domain.Energy
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.domain.MoodTrend
import com.beltenix.pads.domain.TrendPeriod
import com.beltenix.pads.domain.TrendsCalculator
import com.beltenix.pads.domain.WeightStatus
import com.beltenix.pads.ui.HabitUi
import com.beltenix.pads.ui.buildHabitUi
import com.beltenix.pads.ui.toRecords
import com.beltenix.pads.ui.todayFlow
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class HomeViewModel(private val c: AppContainer) : ViewModel() {

    /**
     * Starts at LocalDays.today(), so the derived flows have a date before todayFlow emits.
     */
    val today: StateFlow<LocalDate> = state(todayFlow(), LocalDays.today())

    val name: StateFlow<String> = state(c.settings.settings.map { it.name }, "")

    val checkIn: StateFlow<CheckInEntity?> =
        state(today.flatMapLatest { c.checkIns.today(LocalDays.key(it)) }, null)

    // The day's three picked tasks.
    val three: StateFlow<List<TaskEntity>> =
        state(today.flatMapLatest { c.plan.three(LocalDays.key(it)) }, emptyList())

    // Weights that aren't resolved yet.
    val weights: StateFlow<List<WeightEntity>> =
        state(c.plan.weights.map { ws -> ws.filter { WeightStatus.from(it.status) != WeightStatus.RESOLVED } }, emptyList())

    // "This week" widget: habits with their entries read from the start of the current week.
    val habits: StateFlow<List<HabitUi>> = state(today.flatMapLatest { t ->
        val weekKey = LocalDays.key(LocalDays.weekOf(t).first())
        // combine rebuilds the list whenever either the habits or the week's entries emit, with t
        // as the reference day.
        combine(c.life.habits, c.life.entriesSince(weekKey)) { hs, es ->
            buildHabitUi(hs, es, t)
        }
    }, emptyList())

    // Last 30 days of mood as a monthly trend.
    val month: StateFlow<MoodTrend?> = state(today.flatMapLatest { t ->
        val since = LocalDays.key(t.minusDays(29))
        // minusDays(29) plus today itself spans 30 days: on day 30 of a month, since is day 1.
        c.checkIns.since(since).map { TrendsCalculator.moodTrend(it.toRecords(), TrendPeriod.MONTH, t) }
    }, null)

    val anchors: StateFlow<List<AnchorEntity>> = state(c.tools.anchors, emptyList())

    fun setMood(m: Mood) = viewModelScope.launch { c.checkIns.saveMood(m) }
    fun saveExtras(e: Energy?, tags: Set<String>, note: String) =
        viewModelScope.launch { c.checkIns.updateExtras(e, tags, note) }

    // Calls onFull when the task couldn't be picked for the three.
    fun addFromAnchor(text: String, onFull: () -> Unit) =
        viewModelScope.launch { if (!c.plan.pickForThree(text)) onFull() }

    fun toggleDone(t: TaskEntity) = viewModelScope.launch { c.plan.toggleDone(t) }

    // Moves the habit's state for today on to the next one.
    fun setHabit(h: HabitUi) =
        viewModelScope.launch { c.life.setHabitDay(h.habit.id, today.value, h.today.next()) }

    /**
     * WhileSubscribed(5_000) keeps the upstream running for five seconds after the last collector
     * leaves, so a short gap in collection does not restart the queries, and the last value is
     * kept meanwhile.
     */
    private fun <T> state(flow: Flow<T>, initial: T) =
        flow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initial)
}
