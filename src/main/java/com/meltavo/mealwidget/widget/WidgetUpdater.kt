package com.meltavo.mealwidget.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.meltavo.mealwidget.pulse.widget.PulseWidgetProvider

/** 위젯 "내용"이 바뀌었을 때 모든 위젯을 다시 그리게 한다. */
object WidgetUpdater {

    // 갱신 브로드캐스트를 보낼 위젯 Provider 목록
    private val PROVIDERS: List<Class<out AppWidgetProvider>> = listOf(
        MealWidgetProvider::class.java,
        PeriodWidgetProvider::class.java,
        BusWidgetProvider::class.java,
        TodoWidgetProvider::class.java,
        CalendarWidgetProvider::class.java,
        PulseWidgetProvider::class.java,
    )

    /**
     * The result is typed Any because the catch branch yields Log.w's Int. Any failure, Throwable
     * included, is only logged and never reaches the caller.
     */
    fun refreshAll(context: Context): Any = try {
        refresh(context)
    } catch (e: Throwable) {
        Log.w("WidgetUpdater", "refresh failed", e)
    }

    private fun refresh(context: Context) {
            val am = AppWidgetManager.getInstance(context)
            for (cls in PROVIDERS) {
                // Providers with no placed widgets get no broadcast.
                val ids = am.getAppWidgetIds(ComponentName(context, cls))
                if (ids.isNotEmpty()) {
                    context.sendBroadcast(
                        Intent(context, cls).apply {
                            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                            // A data URI naming the provider matches no manifest filter, so hosts that also match
                            // explicit broadcasts against filters still deliver it to this class alone.
                            data = Uri.parse("widget://" + cls.name)
                            // Sending ACTION_APPWIDGET_UPDATE with the ids makes each provider
                            // redraw through its usual onUpdate path.
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                        },
                    )
                }
            }
    }
}
