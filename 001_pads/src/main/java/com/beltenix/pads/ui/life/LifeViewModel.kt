/*
 * Turns the container's life data into state flows of goals and habit rows for today, and records
 * a habit's next state for today on request.
 */
package com.beltenix.pads.ui.life

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.GoalEntity
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.ui.HabitUi
import com.beltenix.pads.ui.buildHabitUi
import com.beltenix.pads.ui.todayFlow
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LifeViewModel(private val c: AppContainer) : ViewModel() {

    /**
     * Shared eagerly with the current day as seed, so cycle can read today.value before anything
     * collects.
     */
    private val today: StateFlow<LocalDate> = todayFlow().stateIn(viewModelScope, SharingStarted.Eagerly, LocalDays.today())

    /**
     * Stays active five seconds after the last subscriber leaves, and is empty until data arrives.
     */
    val goals: StateFlow<List<GoalEntity>> = c.life.goals.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Entries are loaded from the start of the current week so the habit rows can show the whole week.
    val habits: StateFlow<List<HabitUi>> = today.flatMapLatest { t ->
        val since = LocalDays.key(LocalDays.weekOf(t).first())
        // On a day change, flatMapLatest drops the old combination and rebuilds the rows for the
        // new date.
        combine(c.life.habits, c.life.entriesSince(since)) { hs, es -> buildHabitUi(hs, es, t) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun cycle(h: HabitUi): Job = viewModelScope.launch {
        // Saves whatever next() returns for the row's today value.
        c.life.setHabitDay(h.habit.id, today.value, h.today.next())
    }
}
