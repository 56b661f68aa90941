package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.ShareSummaryEntity
import com.beltenix.pads.domain.Energy
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.domain.PeriodSummary
import com.beltenix.pads.domain.TrendPeriod
import java.time.ZoneId

/**
 * The database is fetched through this function on each call rather than held.
 */
class SharingRepository(private val db: () -> PadsDatabase) {

    suspend fun previewSummary(period: TrendPeriod, parts: Set<PeriodSummary.Part>): SharedContent {
        val d = db()
        val today = LocalDays.today()
        val from = PeriodSummary.start(period, today)
        val f = LocalDays.key(from)
        val t = LocalDays.key(today)

        // Check-ins whose stored mood Mood.from does not recognise are dropped rather than failing
        // the summary.
        val checkIns = d.checkIns().between(f, t).mapNotNull { c ->
            Mood.from(c.mood)?.let { PeriodSummary.CheckInDay(LocalDays.parse(c.localDay), it, Energy.from(c.energy)) }
        }
        val entries = d.life().entriesBetween(f, t)
        // Archived habits are left out. Each remaining habit gets its DONE and SKIPPED entry
        // counts within the range. Other states are ignored.
        val habits = d.life().allHabits().filter { !it.archived }.map { h ->
            val mine = entries.filter { it.habitId == h.id }
            PeriodSummary.HabitDays(h.name, mine.count { it.state == "DONE" }, mine.count { it.state == "SKIPPED" })
        }
        val goals = d.life().allGoals()
        val summary = PeriodSummary.build(
            period, today, checkIns, habits,
            threeDoneDays = d.tasks().countThreeDoneBetween(f, t),
            goalsActive = goals.count { it.status == "IN_PROGRESS" },
            goalsCompletedInPeriod = goals.count {
                // A goal counts as completed in the period when it is DONE and its updatedAt falls
                // at or after local midnight, in the system zone, of the period's first day.
                it.status == "DONE" && it.updatedAt >= from.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            },
            parts = parts,
        )
        return SharedContent(ShareType.SUMMARY, summary.title, summary.lines)
    }

    /** Saves the summary content as a ShareSummary row, then submits it through [share]. */
    suspend fun shareSummary(period: TrendPeriod, parts: Set<PeriodSummary.Part>, permission: SharePermission): ShareOutcome {
        val content = previewSummary(period, parts)
        val today = LocalDays.today()
        val id = db().sharing().insertSummary(
            ShareSummaryEntity(
                title = content.title,
                periodStart = LocalDays.key(PeriodSummary.start(period, today)),
                periodEnd = LocalDays.key(today),
                contentJson = content.toJson().toString(),
                createdAt = System.currentTimeMillis(),
            )
        )
        return share(ShareType.SUMMARY, id, permission)
    }
}
