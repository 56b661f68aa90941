/*
 * Seeds thirty days of check-ins, one habit done today and one top-three task done, then reads the
 * first TrendsViewModel state that counts that task. Day i back from today is Flat with Low energy
 * when i is even and Great with Good energy when it is odd, giving 15 of each. That split produces
 * the mood counts and the single energy insight checked here. Switching the period to QUARTER then
 * gives 13 buckets, and the view model's scope is cancelled before the use block ends.
 */
package com.beltenix.pads.trends

import androidx.lifecycle.viewModelScope
import com.beltenix.pads.TestStore
import com.beltenix.pads.data.db.CheckInEntity
import com.beltenix.pads.domain.Energy
import com.beltenix.pads.domain.HabitDayState
import com.beltenix.pads.domain.InsightKind
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.domain.ScheduleType
import com.beltenix.pads.domain.TrendPeriod
import com.beltenix.pads.ui.trends.HabitFreq
import com.beltenix.pads.ui.trends.SetPeriod
import com.beltenix.pads.ui.trends.TrendsViewModel
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 12: trends over a seeded month. */
class TrendsTest {
    @Test
    fun `a seeded month gives its mood mix, habits, priorities and an energy insight`() {
        TestStore.wipe()
        TestStore.use(TestStore.newKey()) { app ->
            val today = LocalDays.today()
            // Thirty days: Low-energy Flat days alternate with Good-energy Great ones.
            (0L until 30L).forEach { i ->
                val low = i % 2 == 0L
                // i = 0 is today and is even, so today is a Flat, Low-energy day; i = 29 is odd
                // and Great.
                app.db.checkIns().upsert(CheckInEntity(
                    localDay = LocalDays.key(today.minusDays(i)),
                    mood = if (low) Mood.FLAT.name else Mood.GREAT.name,
                    energy = if (low) Energy.LOW.name else Energy.GOOD.name,
                    timezone = "UTC", updatedAt = 0,
                ))
            }
            // A daily habit marked done today shows as HabitFreq("Walk", 1, 1) in the state.
            app.life.saveHabit(null, LifeArea.WELLBEING, "Walk", ScheduleType.DAILY, 0, 1, "")
            app.life.setHabitDay(app.life.habits.first().single().id, today, HabitDayState.DONE)
            app.plan.addTask("Plan the week", addToThree = true)
            app.plan.toggleDone(app.plan.tasks.first().single())

            val vm = TrendsViewModel(app)
            // Skips the null state and any state that does not yet count the done priority.
            val s = vm.state.first { it != null && it.prioritiesDone == 1 }!!
            assertEquals(mapOf(Mood.GREAT to 15, Mood.OK to 0, Mood.FLAT to 15, Mood.BAD to 0), s.mood.counts)
            assertEquals(30, s.mood.checkInDays)
            assertEquals(listOf(HabitFreq("Walk", 1, 1)), s.habits)
            assertEquals(listOf(InsightKind.ENERGY), s.insights.map { it.kind })
            assertEquals(
                "On days you noted Low energy, you checked in Great or OK on 0 of 15 days. On days with Medium or Good energy, 15 of 15.",
                s.insights.single().text,
            )

            SetPeriod(vm, TrendPeriod.QUARTER)()
            assertEquals(13, vm.state.first { it?.mood?.period == TrendPeriod.QUARTER }!!.mood.buckets.size)
            // Cancelling viewModelScope stops the view model's coroutines before the store opened
            // by use is closed.
            vm.viewModelScope.cancel()
        }
    }
}
