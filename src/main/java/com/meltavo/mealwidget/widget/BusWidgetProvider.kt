/*
 * Draws the bus home widget. For the current second of the day it asks BusTimetable for the next
 * COUNT departures. The first is shown as a route badge, a departure time and a countdown, and the
 * rest share one line. Drawing runs per widget id on a single-thread executor. Both onUpdate and
 * onEnabled re-arm the shared widget alarm, so the widget is redrawn once the first departure has
 * passed. Colours and background follow the stored WidgetBg, and tapping anywhere opens
 * MainActivity.
 */
package com.meltavo.mealwidget.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.RemoteViews
import com.meltavo.mealwidget.MainActivity
import com.meltavo.mealwidget.R
import com.meltavo.mealwidget.data.AppSettings
import com.meltavo.mealwidget.data.BusTimetable
import java.util.Calendar
import java.util.concurrent.Executors

// 버스 위젯.
//
// 레이아웃: 노선 라벨 / [노선 배지 + 출발 시각 | 카운트다운 + 단위] / 그다음 출발들.
//   카운트다운은 Chronometer가 스스로 줄이고, 출발 직후 알람(BusTimetable.refreshSeconds)에 다시 그린다.
class BusWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        drawAllAsync(executor, appWidgetIds) { buildAndPush(context, appWidgetManager, it) }
        WidgetAlarmScheduler.scheduleNext(context)
    }

    override fun onEnabled(context: Context) {
        WidgetAlarmScheduler.scheduleNext(context)
    }

    private fun buildAndPush(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val cal = Calendar.getInstance()
        val bg = AppSettings.getWidgetBg(context)
        val palette = WidgetContent.palette(bg)
        // 자정 기준 초. 모자라면 next가 다음 날 첫차부터 채우므로 항상 COUNT개.
        val upcoming = BusTimetable.next(
            cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND), COUNT,
        )
        // The first departure drives the badge, the time and the countdown; drop(1) below shows
        // the others.
        val first = upcoming.first()
        val views = RemoteViews(context.packageName, R.layout.widget_bus)

        views.setInt(R.id.widget_root, "setBackgroundResource", backgroundResource(bg))

        views.setTextViewText(R.id.bus_label, BusTimetable.ROUTE_LABEL)
        views.setTextColor(R.id.bus_label, palette.sub)

        // 첫 출발: 노선색 배지 + 시각(다음 날이면 "내일").
        views.setTextViewText(R.id.bus_route, first.route)
        views.setInt(R.id.bus_route, "setBackgroundResource", routeBadge(first.route))
        views.setTextViewText(R.id.bus_depart, timeOf(first))
        views.setTextColor(R.id.bus_depart, palette.text)

        // 카운트다운: 출발까지 남은 시간.
        views.setChronometer(R.id.bus_countdown, SystemClock.elapsedRealtime() + first.waitSeconds * 1000L, null, true)
        // Count-down mode makes the Chronometer show the time left until its base instead of the
        // time since it. Example: waitSeconds 125 puts the base 125 000 ms ahead on the
        // elapsed-realtime clock, so it starts at 02:05 and falls each second with no further
        // updates.
        views.setChronometerCountDown(R.id.bus_countdown, true)
        views.setTextColor(R.id.bus_countdown, palette.accent)
        views.setTextViewText(R.id.bus_unit, context.getString(R.string.widget_bus_unit))
        views.setTextColor(R.id.bus_unit, palette.sub)

        // 그다음 출발들: "다음  5100 09:25 · 5200 09:40".
        views.setTextViewText(
            R.id.bus_next,
            context.getString(R.string.widget_bus_next) + "  " +
                upcoming.drop(1).joinToString(" · ") { "${it.route} ${timeOf(it)}" },
        )
        views.setTextColor(R.id.bus_next, palette.sub)

        // 탭 → 앱 열기.
        views.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(
                context, appWidgetId, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Departures taken from the next day's schedule get a "내일" prefix so they are not read as
     * today's.
     */
    private fun timeOf(u: BusTimetable.Upcoming): String = if (u.tomorrow) "내일 ${u.hhmm}" else u.hhmm

    // 노선별 배지(색은 BusTimetable.colorHexOf와 같다). 모르는 노선은 기본 배지.
    private fun routeBadge(route: String): Int = when (route) {
        "5000" -> R.drawable.widget_route_5000
        "5100" -> R.drawable.widget_route_5100
        "5200" -> R.drawable.widget_route_5200
        "553" -> R.drawable.widget_route_553
        "554" -> R.drawable.widget_route_554
        else -> R.drawable.widget_badge_bg
    }

    companion object {
        /**
         * COUNT 3 gives one headline departure and two on the "next" line.
         */
        private const val COUNT = 3
        /**
         * One executor for every bus widget instance, so draws run one after another off the main
         * thread.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }
}
