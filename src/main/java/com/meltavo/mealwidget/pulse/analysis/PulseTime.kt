package com.meltavo.mealwidget.pulse.analysis

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** 로컬 시간 기준 날짜/시각 도우미. */
object PulseTime {

    /**
     * Midnight in tz, which defaults to the device time zone.
     */
    fun startOfDay(ts: Long, tz: TimeZone = TimeZone.getDefault()): Long =
        Calendar.getInstance(tz).apply {
            timeInMillis = ts
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    fun startOfNextDay(ts: Long, tz: TimeZone = TimeZone.getDefault()): Long =
        Calendar.getInstance(tz).apply {
            timeInMillis = startOfDay(ts, tz)
            // Adds one calendar day to that midnight, so 23- and 25-hour daylight-saving days
            // still land on the next midnight.
            add(Calendar.DAY_OF_MONTH, 1)
        }.timeInMillis

    /** 달력 기준으로 [days]일 더한 같은 시각 (음수면 이전 날). */
    fun plusDays(ts: Long, days: Int): Long =
        Calendar.getInstance().apply {
            timeInMillis = ts
            // Always uses the device time zone; there is no tz parameter here.
            add(Calendar.DAY_OF_MONTH, days)
        }.timeInMillis

    /** daily_summary 의 day_key. 글자 순 정렬이 날짜 순이 되도록 "yyyy-MM-dd". */
    fun dayKey(ts: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ts))

    /**
     * Locale.US keeps the digits ASCII.
     */
    fun hhmm(ts: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(ts))

    /** 예: "1시간 5분", "2시간", "45분", "1분 미만". */
    fun humanDuration(ms: Long): String {
        // Negative input clamps to 0. Example: 3,900,000 ms = 65 min → "1시간 5분". Anything under
        // 60,000 ms → "1분 미만".
        val totalMin = ms.coerceAtLeast(0L) / 60_000L
        val h = totalMin / 60
        val m = totalMin % 60
        return when {
            h > 0 && m > 0 -> "${h}시간 ${m}분"
            h > 0 -> "${h}시간"
            m > 0 -> "${m}분"
            else -> "1분 미만"
        }
    }

    /** 자정부터 지난 분 (0..1439). */
    fun minuteOfDay(ts: Long): Int =
        Calendar.getInstance().apply { timeInMillis = ts }.let {
            // Hours 0..23 times 60 plus minutes. Example: 22:30 → 1350.
            it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE)
        }

    /**
     * [fromMin, toMin) 안에 [minute]가 있는지. 끝이 시작보다 앞이면 자정을 넘기는 구간
     * (예: 22:00 ~ 07:00)이다. 시작과 끝이 같으면 빈 구간.
     */
    fun inTimeRange(minute: Int, fromMin: Int, toMin: Int): Boolean =
        if (fromMin <= toMin) minute >= fromMin && minute < toMin
        else minute >= fromMin || minute < toMin
}
