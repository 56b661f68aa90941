/*
 * Drives the Life screens' actions and task objects directly, using plain MutableState values for
 * their fields and an AppActions that records toasts and counts back navigations. Each test then
 * checks the outcome through the repositories or through LifeViewModel's habits flow. It covers
 * goals seeded from an idea, the habit day cycle, area notes, reflections, steadying plans, money
 * months, what matters, the anchor limit, words by area, and season reviews with per-area lines.
 */
package com.beltenix.pads.life

import androidx.compose.runtime.mutableStateOf
import com.beltenix.pads.TestStore
import com.beltenix.pads.data.db.AnchorEntity
import com.beltenix.pads.data.db.SeasonReviewEntity
import com.beltenix.pads.domain.CatchUp
import com.beltenix.pads.domain.GoalHorizon
import com.beltenix.pads.domain.GoalStatus
import com.beltenix.pads.domain.GoalTemplates
import com.beltenix.pads.domain.HabitDayState
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.MoneyMonths
import com.beltenix.pads.domain.ScheduleType
import com.beltenix.pads.domain.SeasonReview
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.HabitUi
import com.beltenix.pads.ui.life.AnchorDeleteTask
import com.beltenix.pads.ui.life.AnchorSaveTask
import com.beltenix.pads.ui.life.HabitSaveAction
import com.beltenix.pads.ui.life.LifeViewModel
import com.beltenix.pads.ui.life.ReviewDeleteTask
import com.beltenix.pads.ui.life.ReviewSaveTask
import com.beltenix.pads.ui.life.deleteWordsThenDismiss
import com.beltenix.pads.ui.life.inArea
import com.beltenix.pads.ui.life.saveGoalAction
import com.beltenix.pads.ui.life.saveWhatMatters
import java.time.DayOfWeek
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The Life screens' jobs (J2–J11), through their actions, LifeViewModel and the repositories. */
class LifeScreensTest {
    @BeforeEach
    fun fresh() = TestStore.wipe()

    /**
     * The tests assert on toasts as though it starts empty. That holds under JUnit's default of a
     * new test instance for every method.
     */
    private val toasts = mutableListOf<String>()
    private var backs = 0
    /**
     * The second lambda counts back navigations and the fifth records toasts. The other callbacks
     * do nothing.
     */
    private val actions = AppActions({}, { backs++ }, { _, _ -> }, {}, { toasts += it })

    /**
     * Wraps a value as MutableState so it can be passed where an action expects a screen field.
     */
    private fun <T> s(v: T) = mutableStateOf(v)

    @Test
    fun goalFromAnIdeaAlsoSeedsATaskAndAHabit() {
        TestStore.use(TestStore.newKey()) { c ->
            val idea = GoalTemplates.byId("wellbeing-sleep")!!
            var dismissed = false
            // The goal is saved from the idea's own title and why, with both trailing flags set.
            // The toast below confirms that both the first step and the habit were seeded.
            saveGoalAction(
                c, null, LifeArea.WELLBEING, idea, { dismissed = true }, actions.toast,
                s(idea.title), s(idea.why), s(GoalStatus.IN_PROGRESS), s(GoalHorizon.SEASON), s(true), s(true),
            )
            assertTrue(dismissed)
            // The three outcomes of the save are reported in a single toast.
            assertEquals("Saved privately, first step added to My Plan and habit started", toasts.single())
            val goal = c.life.goals.first().single { it.title == idea.title }
            assertEquals(LifeArea.WELLBEING, LifeArea.from(goal.category))
            assertEquals(GoalStatus.IN_PROGRESS, GoalStatus.from(goal.status))
            assertEquals(GoalHorizon.SEASON, GoalHorizon.from(goal.horizon))
            // The idea's first step is added to My Plan in the INBOX state.
            assertEquals("INBOX", c.plan.tasks.first().single { it.title == idea.firstStep }.state)
            val habit = c.life.habits.first().single { it.name == idea.firstHabit }
            // The idea's habit is created with a three-times-a-week schedule.
            assertEquals(ScheduleType.TIMES_PER_WEEK, ScheduleType.from(habit.scheduleType))
            assertEquals(3, habit.timesPerWeek)
        }
    }

    @Test
    fun habitIsLoggedDoneThenSkippedThenCleared() {
        TestStore.use(TestStore.newKey()) { c ->
            HabitSaveAction(
                c, null, LifeArea.HOME, {}, actions.toast, s("Call home"), s(ScheduleType.WEEKDAYS),
                s(setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY)), s(1), s("After dinner"),
            )()
            val vm = LifeViewModel(c)
            // Writes reach the view model's habits flow asynchronously. callHome waits up to 10
            // seconds for Call home to show the requested state for today.
            suspend fun callHome(state: HabitDayState): HabitUi = withTimeout(10_000) {
                vm.habits.first { hs -> hs.any { it.habit.name == "Call home" && it.today == state } }
                    .single { it.habit.name == "Call home" }
            }
            val h = callHome(HabitDayState.NOT_LOGGED)
            assertEquals(LifeArea.HOME, h.area)
            // The schedule label lists the chosen days in short form, for example Monday and
            // Wednesday give "Mon, Wed".
            assertEquals("Mon, Wed", h.scheduleLabel)
            // Each cycle moves the habit one step through the order NOT_LOGGED, DONE, SKIPPED and
            // back to NOT_LOGGED. The next cycle waits for that state before it runs.
            vm.cycle(h).join()
            vm.cycle(callHome(HabitDayState.DONE)).join()
            vm.cycle(callHome(HabitDayState.SKIPPED)).join()
            callHome(HabitDayState.NOT_LOGGED)
            // Cleared means no row at all, not a stored "not logged".
            val today = LocalDays.key(LocalDays.today())
            assertTrue(c.life.entriesSince(today).first().none { it.habitId == h.habit.id })
        }
    }

    @Test
    fun areaNoteIsKeptWithTodaysDateAndDeleted() {
        TestStore.use(TestStore.newKey()) { c ->
            c.life.addNote(LifeArea.HOME, "   ")
            c.life.addNote(LifeArea.HOME, "  Calmer than last month  ")
            val note = c.life.notes(LifeArea.HOME).first().single()
            assertEquals("Calmer than last month", note.text)
            // createdAt maps back to today's day.
            assertEquals(LocalDays.today(), LocalDays.dayOf(note.createdAt))
            assertTrue(c.life.notes(LifeArea.WELLBEING).first().isEmpty())
            c.life.deleteNote(note.id)
            assertTrue(c.life.notes(LifeArea.HOME).first().isEmpty())
        }
    }

    @Test
    fun reflectionIsKeptUnderItsAreaAndPrompt() {
        TestStore.use(TestStore.newKey()) { c ->
            val prompt = LifeArea.CHARACTER.prompts.first()
            // The reflection text is trimmed before it is stored, and it is filed under its own
            // area only.
            c.life.addReflection(LifeArea.CHARACTER, prompt, " An old argument ")
            val r = c.life.reflections(LifeArea.CHARACTER).first().single()
            assertEquals(prompt, r.prompt)
            assertEquals("An old argument", r.text)
            assertTrue(c.life.reflections(LifeArea.HOME).first().isEmpty())
            c.life.deleteReflection(r.id)
            assertTrue(c.life.reflections(LifeArea.CHARACTER).first().isEmpty())
        }
    }

    @Test
    fun steadyingPlanIsSavedAndAnAllBlankOneDeleted() {
        TestStore.use(TestStore.newKey()) { c ->
            c.life.saveSteadyingPlan(LifeArea.COMMUNITY, "I skip the meet-ups", "Go to one, briefly", "Ana")
            val plan = c.life.steadyingPlan(LifeArea.COMMUNITY).first()
            assertNotNull(plan)
            assertEquals(listOf("I skip the meet-ups", "Go to one, briefly", "Ana"), listOf(plan!!.notice, plan.action, plan.talkTo))
            // Saving a plan whose fields are all blank deletes it, so the plan flow then emits
            // null.
            c.life.saveSteadyingPlan(LifeArea.COMMUNITY, " ", "", "")
            assertNull(c.life.steadyingPlan(LifeArea.COMMUNITY).first())
        }
    }

    @Test
    fun moneyMonthIsSavedAndDeleted() {
        TestStore.use(TestStore.newKey()) { c ->
            val key = MoneyMonths.key(LocalDays.today())
            // Money fields are stored as the strings typed, such as "2,100".
            c.tools.saveMoney(key, "2,100", "1,900", "", "A holiday", "Cancel one subscription")
            val month = c.tools.money.first().single()
            assertEquals(key, month.monthKey)
            assertEquals("A holiday", month.savingFor)
            // label formats any month key. For example, "2026-07" gives "July 2026" without any
            // stored row.
            assertEquals("July 2026", MoneyMonths.label("2026-07"))
            c.tools.deleteMoney(month)
            assertTrue(c.tools.money.first().isEmpty())
        }
    }

    @Test
    fun whatMattersKeepsFourValues() {
        TestStore.use(TestStore.newKey()) { c ->
            saveWhatMatters(c, setOf("Friend"), actions, s(" To be steady "), s("Honesty"), s(""), s("Care"), s("Faith"))
            assertEquals("Saved privately", toasts.single())
            var w = c.tools.whatMatters.first()!!
            assertEquals("To be steady", w.statement)
            assertEquals(listOf("Honesty", "Care", "Faith"), CatchUp.splitLines(w.valueWords))
            assertEquals(listOf("Friend"), CatchUp.splitLines(w.roles))
            // Given five values directly, the repository keeps only the first four.
            c.tools.saveWhatMatters("To be steady", listOf("a", "b", "c", "d", "e"), listOf("Parent"))
            w = c.tools.whatMatters.first()!!
            assertEquals(listOf("a", "b", "c", "d"), CatchUp.splitLines(w.valueWords))
        }
    }

    @Test
    fun aFifthAnchorIsRefused() {
        TestStore.use(TestStore.newKey()) { c ->
            val adding = s(true)
            val editing = s<AnchorEntity?>(null)
            for (i in 1..5) {
                // adding is set back to true before each attempt because a save clears it. Only
                // the fifth attempt, which is refused, raises a toast.
                adding.value = true
                AnchorSaveTask(null, c, actions, s("Walk $i"), adding, editing)()
            }
            assertEquals(listOf("Four is plenty. Change one first."), toasts)
            assertFalse(adding.value)
            val anchors = c.tools.anchors.first()
            assertEquals(listOf("Walk 1", "Walk 2", "Walk 3", "Walk 4"), anchors.map { it.text })
            editing.value = anchors[0]
            // Saving while editing an anchor replaces that anchor's text and clears editing.
            AnchorSaveTask(anchors[0], c, actions, s("Call Dad"), adding, editing)()
            assertNull(editing.value)
            editing.value = anchors[1]
            // Deleting the second anchor leaves the others in their earlier order.
            AnchorDeleteTask(c, anchors[1], editing)()
            assertEquals(listOf("Call Dad", "Walk 3", "Walk 4"), c.tools.anchors.first().map { it.text })
        }
    }

    @Test
    fun wordsAreFilteredByArea() {
        TestStore.use(TestStore.newKey()) { c ->
            c.tools.saveWords(null, "Small steps count", "Gran", LifeArea.HOME)
            c.tools.saveWords(null, "Rest is part of the work", "", LifeArea.WELLBEING)
            c.tools.saveWords(null, "Be where your feet are", "", null)
            val all = c.tools.words.first()
            assertEquals(listOf("Small steps count"), all.inArea(LifeArea.HOME).map { it.text })
            // inArea(null) returns every saved entry, including the one saved with no area.
            assertEquals(3, all.inArea(null).size)
            var dismissed = false
            // The delete helper calls its dismiss callback after deleting.
            deleteWordsThenDismiss(c, all.single { it.text == "Small steps count" }, { dismissed = true }, actions.toast)
            assertTrue(dismissed)
            assertTrue(c.tools.words.first().inArea(LifeArea.HOME).isEmpty())
        }
    }

    @Test
    fun seasonReviewIsSavedWithItsAreaLinesAndReadBack() {
        TestStore.use(TestStore.newKey()) { c ->
            val label = SeasonReview.label(LocalDays.today())
            // The blank LIVELIHOOD line is dropped on save, so decodeAreas returns only the HOME
            // line.
            val lines = mapOf(LifeArea.HOME to "More dinners together", LifeArea.LIVELIHOOD to "  ")
            ReviewSaveTask(c, label, lines, actions, s<SeasonReviewEntity?>(null), s("Walked most days"), s("Ask sooner"), s("The walks"), s("Late nights"))()
            assertEquals(listOf("Saved privately"), toasts)
            // Saving shows one toast and navigates back exactly once.
            assertEquals(1, backs)
            val saved = c.tools.reviews.first().single()
            // The stored label starts with "Season to ".
            assertTrue(saved.label.startsWith("Season to "))
            val back = c.tools.getReview(saved.id)!!
            assertEquals(mapOf(LifeArea.HOME to "More dinners together"), SeasonReview.decodeAreas(back.areaLines))
            assertEquals("Walked most days", back.wentWell)
            // The delete task removes the saved entry, so getReview then returns null for its id.
            ReviewDeleteTask(c, back, actions)()
            assertNull(c.tools.getReview(saved.id))
        }
    }
}
