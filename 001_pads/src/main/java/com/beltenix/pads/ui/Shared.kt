/*
 * Supplies a current date that is polled every minute. It joins habits with their logged entries,
 * matched by habit id and day key, into HabitUi rows that carry today's state and a week strip. It
 * also maps check-ins to day records, dropping any whose mood is not recognised.
 */
package com.beltenix.pads.ui

import com.beltenix.pads.data.db.CheckInEntity
import com.beltenix.pads.data.db.HabitEntity
import com.beltenix.pads.data.db.HabitEntryEntity
import com.beltenix.pads.domain.DayRecord
import com.beltenix.pads.domain.Energy
import com.beltenix.pads.domain.HabitDayState
import com.beltenix.pads.domain.HabitSchedule
import com.beltenix.pads.domain.HabitScheduleSpec
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.domain.ScheduleType
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

/** A ticking "today", checked every minute, that emits only when the date changes. */
fun todayFlow(): Flow<LocalDate> = flow {
    // Loops until the collector is cancelled, and distinctUntilChanged drops repeats, so
    // collectors see each new date once, up to a minute late.
    while (true) {
        emit(LocalDays.today())
        delay(60_000)
    }
}.distinctUntilChanged()

fun HabitEntity.spec() =
    HabitScheduleSpec(ScheduleType.from(scheduleType), weekdays, timesPerWeek)

/** Assembles today's habit list with each day's logging state and the current week strip. */
fun buildHabitUi(
    habits: List<HabitEntity>,
    entries: List<HabitEntryEntity>,
    today: LocalDate,
): List<HabitUi> {
    // Grouping once avoids rescanning every entry for each habit.
    val byHabit = entries.groupBy { it.habitId }
    val week = LocalDays.weekOf(today)
    return habits.map { h ->
        val mine = byHabit[h.id].orEmpty().associateBy { it.localDay }
        // If a day has duplicate entries, associateBy keeps the last one. A missing entry or any
        // other stored state counts as NOT_LOGGED.
        fun stateOn(d: LocalDate): HabitDayState = when (mine[LocalDays.key(d)]?.state) {
            "DONE" -> HabitDayState.DONE
            "SKIPPED" -> HabitDayState.SKIPPED
            else -> HabitDayState.NOT_LOGGED
        }
        // Week days after today map to null, so on a mid-week date the strip's remaining days are
        // null.
        HabitUi(
            habit = h,
            area = LifeArea.from(h.category),
            spec = h.spec(),
            today = stateOn(today),
            week = week.map { d -> if (d.isAfter(today)) null else stateOn(d) },
            scheduledToday = HabitSchedule.isScheduledOn(h.spec(), today),
        )
    }
}

/** Raw check-ins to domain records (unknown moods skipped). */
fun List<CheckInEntity>.toRecords(): List<DayRecord> = mapNotNull { e ->
    val mood = Mood.from(e.mood) ?: return@mapNotNull null
    // Only the mood decides whether a record is kept, and the energy value is passed through
    // unfiltered.
    DayRecord(LocalDays.parse(e.localDay), mood, Energy.from(e.energy))
}
