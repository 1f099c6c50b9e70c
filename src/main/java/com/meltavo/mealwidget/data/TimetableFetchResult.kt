package com.meltavo.mealwidget.data

/** Result of fetching the timetable for a grade/class. */
sealed class TimetableFetchResult {
    data class Success(val periods: List<PeriodEntry>) : TimetableFetchResult()
    data class Error(val message: String) : TimetableFetchResult()
    /**
     * Unlike Error, Empty carries no message.
     */
    data object Empty : TimetableFetchResult()
}
