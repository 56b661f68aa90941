/*
 * Tests HomeViewModel over a real store. It saves a mood and extras into today's check-in, then
 * checks that changing the mood keeps the extras. It fills today's three through
 * toggleThreeFromPicker and addFromAnchor. In these calls the trailing lambda runs for refused
 * picks, which here are Two and the first Breathe only. Each test cancels the view model's scope
 * before TestStore.use closes the container.
 */
package com.beltenix.pads.home

import androidx.lifecycle.viewModelScope
import com.beltenix.pads.TestStore
import com.beltenix.pads.domain.Energy
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.ui.home.HomeViewModel
import com.beltenix.pads.ui.plan.toggleThreeFromPicker
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Job 11: Home's check-in and today's three. */
class HomeTest {
    @BeforeEach
    fun fresh() = TestStore.wipe()

    @Test
    fun `a check-in is saved with its extras`() {
        TestStore.use(TestStore.newKey()) { app ->
            val vm = HomeViewModel(app)
            vm.setMood(Mood.FLAT).join()
            vm.saveExtras(Energy.LOW, setOf("Work", "Health"), "Long day").join()
            // The flow can emit the check-in before the extras are saved, so first waits for an
            // emission that has energy set.
            val c = vm.checkIn.first { it?.energy != null }!!
            // The tags are stored joined with commas, in the order the set gives them.
            assertEquals(listOf("FLAT", "LOW", "Work,Health", "Long day"), listOf(c.mood, c.energy, c.tags, c.note))
            // A new mood keeps the extras.
            vm.setMood(Mood.OK).join()
            assertEquals("Long day", vm.checkIn.first { it?.mood == "OK" }!!.note)
            // Cancelling the scope stops the view model's collectors before the container they
            // read from is closed.
            vm.viewModelScope.cancel()
        }
    }

    @Test
    fun `a fourth pick for today's three is refused`() {
        TestStore.use(TestStore.newKey()) { app ->
            val vm = HomeViewModel(app)
            listOf("One", "Two", "Three", "Four").forEach { app.plan.addTask(it, addToThree = false) }
            val full = mutableListOf<String>()
            // Sorted by title, the order is Four, One, Three and Two. The first three fill the
            // slots, so only Two is refused.
            app.plan.tasks.first().sortedBy { it.title }.forEach { t ->
                toggleThreeFromPicker(app, t, on = false) { full += t.title }
            }
            vm.addFromAnchor("Breathe") { full += "Breathe" }.join()
            assertEquals(listOf("Two", "Breathe"), full)
            assertEquals(listOf("Four", "One", "Three"), vm.three.first { it.size == 3 }.map { it.title })
            // Taking one out makes room again.
            val one = vm.three.value.single { it.title == "One" }
            // on = true marks One as already in the three, so this toggle takes it out and frees a
            // slot.
            toggleThreeFromPicker(app, one, on = true) { full += "One" }
            vm.addFromAnchor("Breathe") { full += "Breathe" }.join()
            // Breathe, added from the anchor, takes the freed slot and is listed after the two
            // remaining picks.
            assertEquals(listOf("Four", "Three", "Breathe"), vm.three.first { it.any { t -> t.title == "Breathe" } }.map { it.title })
            vm.viewModelScope.cancel()
        }
    }
}
