/*
 * Checks pure domain rules on fixed dates, with all inputs built in memory and no store. The tests
 * cover habit schedule masks, descriptions and expected counts, mood trends and insights over
 * seeded days, and content pack parsing with its problem messages. They also cover phone number
 * checks and link building in SupportLinks.
 */
package com.beltenix.pads.domain

import java.time.DayOfWeek
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DomainRulesTest {
    @Test
    fun habitSchedules() {
        // maskOf turns Monday and Wednesday into a day mask; the fixed date is a Monday.
        val monWed = HabitScheduleSpec(ScheduleType.WEEKDAYS, HabitSchedule.maskOf(listOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY)))
        val monday = LocalDate.of(2026, 12, 14)
        assertEquals("Mon, Wed", HabitSchedule.describe(monWed))
        assertTrue(HabitSchedule.isScheduledOn(monWed, monday))
        assertFalse(HabitSchedule.isScheduledOn(monWed, monday.plusDays(1)))
        val twoWeeks = (0L until 14L).map { monday.plusDays(it) }
        // Fourteen days from a Monday hold two Mondays and two Wednesdays, so 4 are expected.
        assertEquals(4, HabitSchedule.expectedCount(monWed, twoWeeks))
        // Ten days, one full week plus three days, are expected to hold 4 at three times a week.
        assertEquals(4, HabitSchedule.expectedCount(HabitScheduleSpec(ScheduleType.TIMES_PER_WEEK, timesPerWeek = 3), twoWeeks.take(10)))
        // Mask 0b0011111 sets the low five bits and is described as "Weekdays".
        assertEquals("Weekdays", HabitSchedule.describe(HabitScheduleSpec(ScheduleType.WEEKDAYS, 0b0011111)))
        // Done days above the expected count raise the expected count.
        val spec = HabitScheduleSpec(ScheduleType.WEEKLY)
        val today = monday.plusDays(13)
        // Five done days at the start of a fortnight, on a weekly schedule, give the pair (5, 5).
        assertEquals(5 to 5, TrendsCalculator.habitFrequency(spec, twoWeeks.take(5).toSet(), TrendPeriod.FORTNIGHT, today, null))
    }

    @Test
    fun trendsAndInsightsOnSeededDays() {
        val today = LocalDate.of(2026, 12, 16)
        val days = LocalDays.lastDays(56, today)
        // Mondays are Bad, everything else OK; energy is low on the bad days.
        val records = days.map { d ->
            if (d.dayOfWeek == DayOfWeek.MONDAY) DayRecord(d, Mood.BAD, Energy.LOW) else DayRecord(d, Mood.OK, Energy.GOOD)
        }
        // The month trend takes today minus 29 through today, which is 30 daily entries.
        val month = TrendsCalculator.moodTrend(records.filter { !it.day.isBefore(today.minusDays(29)) }, TrendPeriod.MONTH, today)
        assertEquals(30, month.daily.size)
        assertEquals(30, month.checkInDays)
        assertEquals(month.daily.count { it == Mood.BAD }, month.counts[Mood.BAD])
        assertTrue(month.buckets.isEmpty())
        val quarter = TrendsCalculator.moodTrend(records, TrendPeriod.QUARTER, today)
        assertEquals(13, quarter.buckets.size)
        assertEquals(56, quarter.checkInDays)
        // Three records are not enough data for a year trend.
        assertFalse(TrendsCalculator.moodTrend(records.take(3), TrendPeriod.YEAR, today).hasEnoughData)

        // The "work" tag is attached only to the Bad Mondays.
        val checkIns = records.map { InsightCheckIn(it.day, it.mood, it.energy, if (it.mood == Mood.BAD) setOf("work") else emptySet()) }
        val insights = Insights.find(checkIns, emptyList(), emptyList(), days)
        // The insights come out in the order weekday, tag, energy.
        assertEquals(listOf(InsightKind.WEEKDAY, InsightKind.TAG, InsightKind.ENERGY), insights.map { it.kind })
        // Fifty-six days are exactly eight weeks, so they hold eight Mondays, all of them Bad.
        assertTrue(insights[0].text.startsWith("On Mondays you checked in Flat or Bad on 8 of 8 days."))
        // Too few low days on either side: no tag or energy finding.
        assertTrue(Insights.find(checkIns.takeLast(10), emptyList(), emptyList(), days).isEmpty())
    }

    @Test
    fun contentPacks() {
        val guide = JSONObject().put("title", "Breathing").put("category", "Calm").put("minutes", 3)
            .put("summary", "Slow down.").put("more", JSONArray().put("In for four.").put("  "))
        val pack = JSONObject().put("format", "pads-pack").put("version", 1).put("id", "settling-in")
            .put("title", "Settling in").put("author", "A friend").put("audience", "toolbox")
            .put("guides", JSONArray().put(guide))
        val ok = ContentPacks.parse("\uFEFF" + pack) as PackParseResult.Ok
        assertEquals(listOf("In for four."), ok.pack.guides.single().more)

        // Four fields are broken here, and parse reports one problem for each, in the order
        // asserted below.
        guide.put("minutes", 2.5).put("summary", "<b>Slow</b>")
        pack.put("id", "Settling In").put("audience", "everyone")
        val problems = (ContentPacks.parse(pack.toString()) as PackParseResult.Problems).problems
        assertEquals(
            listOf(
                "The pack's id should be lower-case words joined by hyphens, like \"settling-in\".",
                "Audience should be \"toolbox\" or \"mentors\".",
                "\"Breathing\"'s minutes should be a whole number from 1 to 10.",
                "\"Breathing\"'s summary has HTML in it. Packs are plain text only.",
            ),
            problems,
        )
        // The same broken pack at version 2 gives only the version problem, so the field checks
        // are not reported.
        assertEquals(
            PackParseResult.Problems(listOf("This pack was made for a newer version of PADS. Update PADS, then try again.")),
            ContentPacks.parse(pack.put("version", 2).toString()),
        )
        // Text that is not JSON gives a single not-a-pack problem.
        assertEquals(
            PackParseResult.Problems(listOf("This file isn't a PADS content pack. It should be a .padspack file.")),
            ContentPacks.parse("not json"),
        )
    }

    @Test
    fun supportLinksCheckE164() {
        // Spaces, brackets and hyphens are accepted, and a leading 00 counts like +. A number with
        // no international prefix, a country code starting with 0, or one that is too short is
        // rejected.
        assertTrue(SupportLinks.isValidE164("+44 20 7946 0958"))
        assertTrue(SupportLinks.isValidE164("0044 (20) 7946-0958"))
        assertFalse(SupportLinks.isValidE164("020 7946 0958"))
        assertFalse(SupportLinks.isValidE164("+0 20 7946 0958"))
        assertFalse(SupportLinks.isValidE164("+1234567"))
        // whatsAppUrl keeps only the digits of the number and percent-encodes the message, with
        // spaces becoming %20.
        assertEquals("https://wa.me/442079460958?text=I%20need%20to%20talk.", SupportLinks.whatsAppUrl("+44 20 7946 0958", "I need to talk."))
    }
}
