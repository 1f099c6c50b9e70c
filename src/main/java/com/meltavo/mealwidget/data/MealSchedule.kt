package com.meltavo.mealwidget.data

import java.util.Calendar
import java.util.Locale

/**
 * 현재 시각에 따라 어떤 식사(MealCode)와 어떤 날짜(YYYYMMDD)를 보여줄지 결정.
 * 기준: 아침 ~7:20 / 점심 7:20~12:40 / 저녁 12:40~17:20 / 17:20 이후 다음날 아침
 */
object MealSchedule {

    private const val T_BREAKFAST = 7 * 60 + 20
    private const val T_LUNCH = 12 * 60 + 40
    private const val T_DINNER = 17 * 60 + 20

    /**
     * 17:20 이후에는 다음 날 아침 식사를 보여준다. 7:20 이전은 아침,
     * 12:40 이전은 점심, 그 이후는 저녁 식사를 기본으로 잡는다.
     */
    fun defaultMealCode(now: Calendar = Calendar.getInstance()): MealCode {
        // Minutes since midnight, e.g. 12:40 gives 760, equal to T_LUNCH, so it already counts as
        // dinner.
        val minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        return when {
            // At 17:20 or later this returns breakfast, and targetDateFor then shifts the date to
            // tomorrow.
            minutes >= T_DINNER -> MealCode.BREAKFAST // 다음날 기준
            minutes < T_BREAKFAST -> MealCode.BREAKFAST
            minutes < T_LUNCH -> MealCode.LUNCH
            else -> MealCode.DINNER
        }
    }

    /** 조회할 날짜 결정. 저녁 지난 후 아침은 +1일. */
    fun targetDateFor(mealCode: MealCode, now: Calendar = Calendar.getInstance()): String {
        // Cloned so the caller's Calendar is not moved by the +1 day.
        val cal = now.clone() as Calendar
        if (mealCode == MealCode.BREAKFAST) {
            val minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            // Only breakfast is shifted. Lunch or dinner chosen after 17:20 stays on today.
            if (minutes >= T_DINNER) cal.add(Calendar.DATE, 1)
        }
        return format(cal)
    }

    fun format(cal: Calendar): String =
        String.format(Locale.US, "%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE))

    fun today(): String = format(Calendar.getInstance())

    /**
     * Expects at least eight digits as YYYYMMDD. Shorter input throws and non-digits fail toInt.
     */
    fun toCalendar(dateYmd: String): Calendar {
        val cal = Calendar.getInstance()
        // Month is zero-based in Calendar, hence the -1.
        cal.set(
            dateYmd.substring(0, 4).toInt(),
            dateYmd.substring(4, 6).toInt() - 1,
            dateYmd.substring(6, 8).toInt(),
            0, 0, 0
        )
        cal.set(Calendar.MILLISECOND, 0)
        return cal
    }

    /** 시간표 조회용 날짜 — 주말(토/일)이면 다음 월요일로 넘김. 평일은 그대로. */
    fun timetableDateFor(mealDateYmd: String): String {
        val cal = toCalendar(mealDateYmd)
        // Saturday advances two days and Sunday one, both landing on Monday.
        while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
            cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
        ) {
            cal.add(Calendar.DATE, 1)
        }
        return format(cal)
    }
}
