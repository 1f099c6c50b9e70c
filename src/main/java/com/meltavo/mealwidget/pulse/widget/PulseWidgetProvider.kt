/*
 * Renders the analysis home-screen widget. When the scheduler is disabled it shows a fixed "off"
 * message; otherwise it shows today's summary from PulseRepository. A tap opens MainActivity on
 * the pulse tab. onUpdate hands the work to one background thread kept in the companion object,
 * and goAsync keeps the broadcast alive until every requested id is handled. refresh starts the
 * same path by broadcasting an update for all placed instances.
 */
package com.meltavo.mealwidget.pulse.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.meltavo.mealwidget.MainActivity
import com.meltavo.mealwidget.R
import com.meltavo.mealwidget.data.AppSettings
import com.meltavo.mealwidget.data.WidgetBg
import com.meltavo.mealwidget.pulse.PulseRepository
import com.meltavo.mealwidget.pulse.analysis.PulseTime
import com.meltavo.mealwidget.pulse.work.PulseScheduler
import com.meltavo.mealwidget.widget.WidgetContent
import java.util.concurrent.Executors

/**
 * 분석 위젯: 오늘의 화면 사용 시간, 배터리, 최다 사용 앱을 보여준다.
 * 갱신에 실패하면 로그만 남긴다.
 */
class PulseWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // goAsync()는 브로드캐스트당 한 번만 유효하다.
        val pending = goAsync()
        // The executor lives in the companion object and has one thread, so updates from separate
        // broadcasts run one at a time rather than in parallel.
        executor.execute {
            try {
                for (id in appWidgetIds) {
                    // The per-id try means one failing widget is logged and the loop moves on to
                    // the remaining ids.
                    try {
                        buildAndPush(context, appWidgetManager, id)
                    } catch (e: Exception) {
                        Log.e(TAG, "widget update failed", e)
                    }
                }
            } finally {
                // Runs in finally so the async broadcast is finished even if the loop throws.
                pending?.finish()
            }
        }
    }

    private fun buildAndPush(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        val bg = AppSettings.getWidgetBg(context)
        val pal = WidgetContent.palette(bg)
        val views = RemoteViews(context.packageName, R.layout.widget_pulse)
        // For TRANSPARENT, bgDrawable returns 0, and passing 0 to setBackgroundResource clears the
        // background.
        views.setInt(R.id.widget_root, "setBackgroundResource", bgDrawable(bg))
        views.setTextColor(R.id.pulse_title, pal.sub)
        views.setTextColor(R.id.pulse_screen_time, pal.text)
        views.setTextColor(R.id.pulse_screen_label, pal.sub)
        views.setTextColor(R.id.pulse_battery, pal.accent)
        views.setTextColor(R.id.pulse_battery_sub, pal.sub)
        views.setTextColor(R.id.pulse_top_app, pal.sub)

        // When disabled, the battery and top-app fields are set to empty strings, which clears
        // text left over from an earlier enabled render.
        if (!PulseScheduler.isEnabled(context)) {
            views.setTextViewText(R.id.pulse_title, "분석")
            views.setTextViewText(R.id.pulse_screen_time, "꺼짐")
            views.setTextViewText(R.id.pulse_screen_label, "앱에서 켜주세요")
            views.setTextViewText(R.id.pulse_battery, "")
            views.setTextViewText(R.id.pulse_battery_sub, "")
            views.setTextViewText(R.id.pulse_top_app, "")
        } else {
            val s = PulseRepository.widgetSummary(context)
            views.setTextViewText(R.id.pulse_title, "오늘")
            views.setTextViewText(
                R.id.pulse_screen_time,
                s.screenTimeMs?.let { PulseTime.humanDuration(it) } ?: "데이터 없음"
            )
            views.setTextViewText(
                R.id.pulse_screen_label,
                if (s.screenTimeMs != null) "화면 사용" else "화면 기록 미지원"
            )
            views.setTextViewText(R.id.pulse_battery, s.percent?.let { "$it%" } ?: "-")
            // 배터리 보조 라벨: 충전 중 / 약 N 남음 / 오늘 -N% 순으로 고른다.
            views.setTextViewText(
                R.id.pulse_battery_sub,
                when {
                    // The first matching case wins. For example, percent 80, not charging, eta
                    // null and todayDrain 12 gives "오늘 -12%". A todayDrain of 0 or less falls
                    // through to the last case.
                    s.percent == null -> "배터리 데이터 없음"
                    s.charging -> "충전 중"
                    s.etaMs != null ->
                        "약 ${PulseTime.humanDuration(s.etaMs!!)} 남음"
                    s.todayDrain != null && s.todayDrain!! > 0 ->
                        "오늘 -${s.todayDrain}%"
                    else -> "예측 데이터 부족"
                }
            )
            views.setTextViewText(
                R.id.pulse_top_app,
                s.topAppLabel?.let { "최다 $it" } ?: ""
            )
        }

        // 탭 시 분석 탭으로 진입.
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("tab", "pulse")
        }
        // Using appWidgetId as the request code gives each widget its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        val pi = PendingIntent.getActivity(
            context, appWidgetId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.widget_root, pi)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun bgDrawable(bg: WidgetBg): Int = when (bg) {
        WidgetBg.DARK -> R.drawable.widget_bg_dark
        WidgetBg.LIGHT -> R.drawable.widget_bg_light
        WidgetBg.BEIGE -> R.drawable.widget_bg_beige
        WidgetBg.BLUE -> R.drawable.widget_bg_blue
        WidgetBg.TRANSPARENT -> 0
    }

    companion object {
        private const val TAG = "PulseWidget"
        /**
         * This executor is created once per process and never shut down, so it outlives each
         * provider instance.
         */
        private val executor = Executors.newSingleThreadExecutor()

        /** 데이터 변경 후 위젯 새로고침 브로드캐스트를 보낸다. */
        fun refresh(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(
                ComponentName(context, PulseWidgetProvider::class.java)
            )
            // No placed widgets means nothing to update, so no broadcast is sent.
            if (ids.isEmpty()) return
            val intent = Intent(context, PulseWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                // WidgetUpdater와 같이, 필터에 맞지 않는 data URI로 이 Provider에만 전달되게 한다.
                data = Uri.parse("widget://" + PulseWidgetProvider::class.java.name)
                // The extra carries every placed id, so onUpdate rebuilds all instances in one
                // pass.
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            context.sendBroadcast(intent)
        }
    }
}
