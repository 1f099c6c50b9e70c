package com.meltavo.mealwidget.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.meltavo.mealwidget.data.BusTimetable
import com.meltavo.mealwidget.data.MealSchedule
import com.meltavo.mealwidget.data.SchoolSchedule
import java.util.Calendar
import java.util.TimeZone

/**
 * 위젯 내용이 바뀌는 다음 시각(교시 경계·급식 전환·버스 출발 1초 뒤·자정)에 알람 하나를 건다.
 * 같은 PendingIntent 라 새로 걸면 이전 알람을 대체한다. 정확 알람 권한이 필요 없는 부정확 알람이다.
 */
object WidgetAlarmScheduler {

    const val ACTION = "com.meltavo.mealwidget.WIDGET_ALARM"

    /**
     * Seconds in a day. It is also the boundary that stands for the next midnight.
     */
    private const val DAY = 86400

    /**
     * MealSchedule 의 전환 시각(분)은 private 이라, defaultMealCode 가 바뀌는 분으로 구한다
     * (7:20 / 12:40 / 17:20).
     */
    private val mealSwitchMinutes: List<Int> by lazy {
        // UTC has no daylight-saving gap, so every minute from 0 to 1439 can be set exactly as
        // given.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // A minute m is kept when the code at m differs from the code at m-1. Minute 0 is never a
        // candidate.
        fun codeAt(m: Int) = MealSchedule.defaultMealCode(cal.apply {
            set(Calendar.HOUR_OF_DAY, m / 60)
            set(Calendar.MINUTE, m % 60)
        })
        (1 until 1440).filter { codeAt(it) != codeAt(it - 1) }
    }

    /** 자정 기준 초 단위 경계 — 자정(86400)이 늘 들어 있다. */
    private val boundarySeconds: List<Int> by lazy {
        (SchoolSchedule.boundaryMinutes().map { it * 60 } +
            mealSwitchMinutes.map { it * 60 } +
            BusTimetable.refreshSeconds() +
            DAY).distinct().sorted()
    }

    /** [nowMs] 보다 엄격히 뒤인 첫 경계 시각(기기 시간대, epoch ms). */
    internal fun nextTriggerAt(nowMs: Long): Long {
        // boundarySeconds holds the midnight entry (86400), which is above any nowSecond (at most
        // 86399), so first below always finds a match.
        val cal = Calendar.getInstance().apply { timeInMillis = nowMs }
        val nowSecond = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND)
        val next = boundarySeconds.first { it > nowSecond }
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Midnight is reached with add(DATE), so month and year roll over.
        if (next >= DAY) {
            cal.add(Calendar.DATE, 1)
        } else {
            // Example: next = 45600 → 12:40:00 today.
            cal.set(Calendar.HOUR_OF_DAY, next / 3600)
            cal.set(Calendar.MINUTE, next % 3600 / 60)
            cal.set(Calendar.SECOND, next % 60)
        }
        return cal.timeInMillis
    }

    fun scheduleNext(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 with a fixed action yields the same PendingIntent each time, so each
        // schedule replaces the last one.
        val pi = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, WidgetAlarmReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // RTC does not wake the device. setAndAllowWhileIdle still lets the alarm fire in Doze, at
        // an inexact time.
        am.setAndAllowWhileIdle(AlarmManager.RTC, nextTriggerAt(System.currentTimeMillis()), pi)
    }
}

/** 알람이 울리면 위젯을 다시 그리고 다음 알람을 건다. */
class WidgetAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Each alarm schedules the next one, which keeps the chain going. onUpdate and onEnabled
        // start it again.
        WidgetUpdater.refreshAll(context)
        WidgetAlarmScheduler.scheduleNext(context)
    }
}
