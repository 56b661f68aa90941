package com.beltenix.pads.domain

import java.time.LocalDate

/**
 * The summary for a week, fortnight, month, quarter, or year.
 *
 * It is built only from counts: mood, energy, how many days had a check-in, each habit's done and
 * skipped days, how many of Today's Three were done, and how many goals are in progress or done.
 *
 * It is pure logic. The caller builds it from the records it holds and gets the lines back.
 */
object PeriodSummary {

  /** A plain [title] and the [lines] under it. */
  data class Built(val title: String, val lines: List<String>)

  /** One day's check-in: its mood and, if recorded, its energy. */
  data class CheckInDay(val day: LocalDate, val mood: Mood, val energy: Energy?)

  /** How many days in the period a habit was done or skipped. */
  data class HabitDays(val name: String, val done: Int, val skipped: Int)

  /** The parts of a summary the person chooses to include. */
  enum class Part(val label: String) {
    /**
     * The number of days checked in, and the counts of each mood and energy.
     */
    CHECK_INS("Check-ins (mood and energy only)"),

    /**
     * How many of Today's Three were done.
     */
    TODAYS_THREE("Today's Three"),

    /**
     * Each habit, and the days it was done or skipped.
     */
    HABITS("Habits"),

    /**
     * The counts of goals in progress and done.
     */
    GOALS("Goals");
  }

  /**
   * The period's label and date range, as the title.
   *
   * @param from the first day of the range.
   * @param to the last day of the range.
   */
  fun periodTitle(period: TrendPeriod, from: LocalDate, to: LocalDate): String {
    val name =
      when (period) {
        TrendPeriod.WEEK -> "Last week"
        TrendPeriod.FORTNIGHT -> "Last fortnight"
        TrendPeriod.MONTH -> "Last month"
        TrendPeriod.QUARTER -> "Last three months"
        TrendPeriod.YEAR -> "Last year"
      }
    val dates = "${LocalDays.shortLabel(from)} to ${LocalDays.shortLabel(to)}"
    return "$name · $dates"
  }

  /** The first day of the period ending on [today]. */
  fun start(period: TrendPeriod, today: LocalDate): LocalDate = today.minusDays(period.days - 1L)

  /**
   * The period's summary, for the period ending on [today].
   *
   * @param checkIns the check-ins; only those in the period count, one per day.
   * @param habits the habits' done and skipped days.
   * @param threeDone the count.
   * @param goalsInProgress the count.
   * @param goalsDone the count.
   * @param include which [Part]s to put in, defaulting to all of them.
   */
  fun build(
    period: TrendPeriod,
    today: LocalDate,
    checkIns: List<CheckInDay>,
    habits: List<HabitDays>,
    threeDone: Int,
    goalsInProgress: Int,
    goalsDone: Int,
    include: Set<Part> = Part.entries.toSet(),
  ): Built {
    // The range ends on today and includes it. A 7-day week ending on a Wednesday starts on the
    // Thursday before.
    val from = start(period, today)
    // Both ends count, so the range is period.days days. Only the first check-in for each day in
    // list order is kept, so the count below never exceeds period.days.
    val inWindow = checkIns.filter { it.day >= from && it.day <= today }.distinctBy { it.day }
    val lines = mutableListOf<String>()
    if (Part.CHECK_INS in include) {
      lines += "Checked in on ${inWindow.size} of ${period.days} days"
      val moods =
        Mood.entries.mapNotNull { mood ->
          val n = inWindow.count { it.mood == mood }
          // Moods with no days are left out, and the line is dropped if none remain.
          if (n > 0) "${mood.label} $n" else null
        }
      if (moods.isNotEmpty()) lines += "Moods: ${moods.joinToString(" · ")}"
      val energies =
        Energy.entries.reversed().mapNotNull { energy ->
          val n = inWindow.count { it.energy == energy }
          if (n > 0) "${energy.label} $n" else null
        }
      if (energies.isNotEmpty()) lines += "Energy: ${energies.joinToString(" · ")}"
    }
    if (Part.TODAYS_THREE in include) lines += "Today's Three: $threeDone done"
    if (Part.HABITS in include) {
      // Habits with no done or skipped days are dropped. The six with the most days are kept, and
      // ties keep their input order. Names are cut to 60 characters.
      habits
        .filter { it.done + it.skipped > 0 }
        .sortedByDescending { it.done + it.skipped }
        .take(6)
        .forEach { habit ->
          lines +=
            "${habit.name.take(60)}: ${habit.done} done" +
              if (habit.skipped > 0) ", ${habit.skipped} skipped" else ""
        }
    }
    // The goals line is left out when both counts are zero.
    if (
      Part.GOALS in include &&
        goalsInProgress + goalsDone > 0
    ) {
      val parts =
        listOf(
            if (goalsInProgress > 0) "$goalsInProgress in progress" else null,
            if (goalsDone > 0) "$goalsDone done" else null,
          ).filterNotNull()
      lines += "Goals: ${parts.joinToString(", ")}"
    }
    return Built(periodTitle(period, from, today), lines)
  }
}
