package com.beltenix.pads.ui

import com.beltenix.pads.data.db.HabitEntity
import com.beltenix.pads.domain.HabitDayState
import com.beltenix.pads.domain.HabitSchedule
import com.beltenix.pads.domain.HabitScheduleSpec
import com.beltenix.pads.domain.LifeArea

/** A tracked habit with its schedule and this week's logging state. */
data class HabitUi(
    val habit: HabitEntity,
    val area: LifeArea,
    val spec: HabitScheduleSpec,
    val today: HabitDayState,
    val week: List<HabitDayState?>,   // null = not yet reached this week
    val scheduledToday: Boolean,
) {
    /**
     * A getter, not a constructor property, so it stays out of equals, hashCode and copy and is
     * recomputed on each read.
     */
    val scheduleLabel: String get() = HabitSchedule.describe(spec)
}
