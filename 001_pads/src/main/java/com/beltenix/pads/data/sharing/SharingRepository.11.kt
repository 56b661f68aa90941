package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.domain.Energy
import com.beltenix.pads.domain.GoalHorizon
import com.beltenix.pads.domain.GoalStatus
import com.beltenix.pads.domain.HabitSchedule
import com.beltenix.pads.domain.HabitScheduleSpec
import com.beltenix.pads.domain.Impact
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.domain.ScheduleType
import com.beltenix.pads.domain.TaskState
import com.beltenix.pads.domain.WeightStatus
import org.json.JSONObject

class SharingRepository(
    private val db: () -> PadsDatabase,
) {
    /**
     * Resolves the content to be shared, or null if there is nothing to share.
     */
    suspend fun contentFor(type: ShareType, id: Long): SharedContent? {
        // The database is resolved once per call, and every branch uses that same instance.
        val d = db()
        return when (type) {
            ShareType.GOAL -> {
                val goal = d.life().getGoal(id) ?: return null
                SharedContent(
                    type = type,
                    title = goal.title,
                    meta = listOfNotNull(
                        goal.why.takeIf { it.isNotBlank() }?.let { "Why it matters: $it" },
                        GoalStatus.from(goal.status).label,
                        GoalHorizon.from(goal.horizon).takeIf { it != GoalHorizon.NONE }?.label,
                    ),
                    category = LifeArea.from(goal.category).title,
                )
            }

            ShareType.HABIT -> {
                val habit = d.life().getHabit(id) ?: return null
                val today = LocalDays.today()
                // The window is 14 days including today: from is 13 days back, so index 0 is the
                // oldest day and index 13 is today.
                val from = today.minusDays(13)
                val done = d.life().entriesFor(habit.id, LocalDays.key(from))
                    .associateBy { it.localDay }
                // Days with no entry become an empty string, so the list always has exactly 14
                // slots, one per calendar day.
                val days = (0 until 14).map { i ->
                    done[LocalDays.key(from.plusDays(i.toLong()))]?.state ?: ""
                }
                SharedContent(
                    type = type,
                    title = habit.name,
                    meta = listOfNotNull(
                        HabitSchedule.describe(
                            HabitScheduleSpec(
                                ScheduleType.from(habit.scheduleType),
                                habit.weekdays,
                                habit.timesPerWeek,
                            )
                        ),
                        habit.cue.takeIf { it.isNotBlank() }?.let { "After I $it" },
                    ),
                    category = LifeArea.from(habit.category).title,
                    days = days,
                )
            }

            ShareType.TASK -> {
                val task = d.tasks().get(id) ?: return null
                SharedContent(
                    type = type,
                    title = task.title,
                    meta = listOfNotNull(
                        TaskState.from(task.state).label,
                        task.dueDay?.let { "Due ${LocalDays.shortLabel(LocalDays.parse(it))}" },
                        task.details.takeIf { it.isNotBlank() },
                    ),
                )
            }

            ShareType.NOTE -> {
                val weight = d.weights().get(id) ?: return null
                SharedContent(
                    type = type,
                    title = weight.title,
                    meta = listOfNotNull(
                        Impact.from(weight.impact).label,
                        WeightStatus.from(weight.status).label,
                        weight.nextStep.takeIf { it.isNotBlank() }?.let { "Next step: $it" },
                    ),
                )
            }

            ShareType.CHECKIN -> {
                // Check-ins have a single shareable item, id 1; any other id yields null.
                if (id != 1L) return null
                val today = LocalDays.today()
                val from = today.minusDays(13)
                val entries = d.checkIns().between(LocalDays.key(from), LocalDays.key(today))
                    .associateBy { it.localDay }
                val moods = (0 until 14).map { i ->
                    entries[LocalDays.key(from.plusDays(i.toLong()))]?.mood
                        ?.takeIf { Mood.from(it) != null } ?: ""
                }
                // Energy counts run over every entry in the window, even those whose mood was
                // blanked. Levels with zero entries are left out, and the rest are listed in
                // reverse enum order.
                val recentEnergy = Energy.entries.reversed().mapNotNull { e ->
                    val n = entries.values.count { it.energy == e.name }
                    if (n > 0) "${e.label} $n" else null
                }
                SharedContent(
                    type = type,
                    title = "My check-ins",
                    meta = listOfNotNull(
                        "Checked in on ${moods.count { it.isNotEmpty() }} of the last 14 days",
                        recentEnergy.takeIf { it.isNotEmpty() }?.let {
                            "Energy: " + it.joinToString(" · ")
                        },
                        "Mood and energy only. Notes and tags stay private.",
                    ),
                    moods = moods,
                )
            }

            ShareType.SUMMARY -> {
                val summary = d.sharing().summary(id) ?: return null
                // A summary whose payload is not valid JSON, or cannot be parsed, is returned as
                // null instead of throwing.
                runCatching { SharedContent.fromJson(JSONObject(summary.payload)) }
                    .getOrNull()
            }

            ShareType.FILE -> {
                val resource = d.resources().get(id) ?: return null
                // Any kind other than "PDF" is labelled Audio.
                val label = if (resource.kind == "PDF") "PDF" else "Audio"
                // This uses decimal megabytes, so 2_500_000 bytes gives "2.5". The format uses the
                // default locale, so the separator may be a comma.
                val mb = "%.1f".format(resource.sizeBytes / 1_000_000.0)
                SharedContent(
                    type = type,
                    title = resource.title,
                    meta = listOf("$label · $mb MB", "From my Toolbox"),
                    file = FileInfo(
                        originalName = resource.title,
                        mimeType = resource.mimeType,
                        sizeBytes = resource.sizeBytes,
                        parts = SharedFiles.partsFor(resource.sizeBytes),
                        resourceKind = resource.kind,
                    ),
                )
            }
        }
    }

}
