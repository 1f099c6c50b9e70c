package com.meltavo.mealwidget.data

import java.util.Calendar
import java.util.Locale

/**
 * The school's daily period structure (10 segments, minutes-from-midnight). Segment keys
 * are NEIS period numbers for classes (1..7교시) plus 0=학급조례, 8=중식 (after period 4)
 * and 9=청소/종례, so the widget can mark the right table row for the current segment.
 */
object SchoolSchedule {

    data class Period(val key: Int, val startMinute: Int, val endMinute: Int) {
        val label: String
            get() = when (key) {
                KEY_HOMEROOM -> "학급조례"
                KEY_LUNCH -> "중식"
                KEY_CLEANUP -> "청소·종례"
                else -> "${key}교시"
            }
    }

    const val KEY_HOMEROOM = 0
    const val KEY_LUNCH = 8
    const val KEY_CLEANUP = 9

    /**
     * Kept in ascending start order, so nextSegment and nextClass can take the first match. Lunch
     * (key 8) sits between periods 4 and 5, e.g. 12*60+40 = 760 is both period 4's end and lunch's
     * start.
     */
    val PERIODS: List<Period> = listOf(
        Period(0, 8 * 60 + 30, 8 * 60 + 40),
        Period(1, 8 * 60 + 50, 9 * 60 + 40),
        Period(2, 9 * 60 + 50, 10 * 60 + 40),
        Period(3, 10 * 60 + 50, 11 * 60 + 40),
        Period(4, 11 * 60 + 50, 12 * 60 + 40),
        Period(8, 12 * 60 + 40, 13 * 60 + 40),
        Period(5, 13 * 60 + 40, 14 * 60 + 30),
        Period(6, 14 * 60 + 40, 15 * 60 + 30),
        Period(7, 15 * 60 + 40, 16 * 60 + 30),
        Period(9, 16 * 60 + 30, 18 * 60),
    )

    /** Current minute-of-day in local device time. */
    fun minuteOfDay(now: Calendar = Calendar.getInstance()): Int =
        now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

    /** The 1–7 교시 currently running, or null during breaks/off-hours. */
    fun currentPeriod(now: Calendar = Calendar.getInstance()): Int? {
        val seg = segmentAt(minuteOfDay(now))
        // Homeroom, lunch and cleanup segments yield null here, the same as breaks.
        return seg?.key?.takeIf { it in 1..7 }
    }

    /** Segment containing [minuteOfDay] (started but not ended), else null. */
    fun segmentAt(minuteOfDay: Int): Period? =
        PERIODS.firstOrNull { minuteOfDay in it.startMinute until it.endMinute }

    /** The next segment starting strictly after [minuteOfDay], else null. */
    fun nextSegment(minuteOfDay: Int): Period? =
        PERIODS.firstOrNull { it.startMinute > minuteOfDay }

    /** The next upcoming 교시 after [minuteOfDay], else null. */
    fun nextClass(minuteOfDay: Int): Period? =
        PERIODS.firstOrNull { it.key in 1..7 && it.startMinute > minuteOfDay }

    /** "HH:MM" for minute-of-day. */
    fun hhmm(minuteOfDay: Int): String =
        String.format(Locale.US, "%02d:%02d", minuteOfDay / 60, minuteOfDay % 60)

    /** All segment boundary minute-of-day values (deduped, sorted). */
    fun boundaryMinutes(): List<Int> =
        PERIODS.flatMap { listOf(it.startMinute, it.endMinute) }.distinct().sorted()
}
