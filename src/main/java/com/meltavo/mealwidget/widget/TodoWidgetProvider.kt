package com.meltavo.mealwidget.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.meltavo.mealwidget.MainActivity
import com.meltavo.mealwidget.R
import com.meltavo.mealwidget.data.AppSettings
import com.meltavo.mealwidget.data.MealSchedule
import com.meltavo.mealwidget.data.Todo
import com.meltavo.mealwidget.data.TodoStore
import java.util.Calendar
import java.util.concurrent.Executors

// 할 일 위젯.
//
// 레이아웃: [제목 + 남은 개수] 헤더 + 이번 주 할 일 줄들(남은 것 먼저, 날짜순). 탭하면 할 일 탭.
class TodoWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        drawAllAsync(executor, appWidgetIds) { buildAndPush(context, appWidgetManager, it) }
        WidgetAlarmScheduler.scheduleNext(context)
    }

    override fun onEnabled(context: Context) {
        WidgetAlarmScheduler.scheduleNext(context)
    }

    private fun buildAndPush(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val bg = AppSettings.getWidgetBg(context)
        val palette = WidgetContent.palette(bg)
        val today = MealSchedule.today()
        val items = TodoStore.week(context)
        // Counts every item of the week, not just the MAX_ROWS that are shown.
        val open = items.count { !it.done }
        val views = RemoteViews(context.packageName, R.layout.widget_todo)

        views.setInt(R.id.widget_root, "setBackgroundResource", backgroundResource(bg))

        // 헤더: 제목 + 남은 개수.
        views.setTextColor(R.id.todo_title, palette.accent)
        // Three states: items left, all done, or no items (blank header while the body shows the
        // notice).
        views.setTextViewText(
            R.id.todo_count,
            when {
                open > 0 -> "${open}개 남음"
                items.isNotEmpty() -> "다 했어요"
                else -> ""
            },
        )
        views.setTextColor(R.id.todo_count, palette.sub)

        // 할 일 줄: 줄마다 티커 아이템 하나. 끝낸 것은 보조색. 없으면 안내 한 줄.
        views.removeAllViews(R.id.todo_ticker)
        // At most MAX_ROWS rows. An empty week shows one dimmed notice row in place of the items.
        val lines = items.take(MAX_ROWS).map { line(it, today, LINE_CHARS) to it.done }
            .ifEmpty { listOf("이번 주 할 일이 없어요" to true) }
        for ((text, dim) in lines) {
            val item = RemoteViews(context.packageName, R.layout.widget_ticker_item)
            item.setTextViewText(R.id.ticker_text, text)
            item.setTextColor(R.id.ticker_text, if (dim) palette.sub else palette.text)
            views.addView(R.id.todo_ticker, item)
        }

        // 탭 → 앱의 할 일 탭.
        views.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(
                context, appWidgetId,
                Intent(context, MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_TAB, "todo")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )

        // SINGLE_TOP lets an already open MainActivity on top get the tab through onNewIntent
        // instead of starting anew.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    companion object {
        private const val MAX_ROWS = 5
        /**
         * The text length allowed per row, passed to shorten.
         */
        private const val LINE_CHARS = 12
        private val executor = Executors.newSingleThreadExecutor()

        /**
         * 할 일 한 줄: "[✓ ]날짜  내용". 날짜는 오늘/내일, 일주일 안이면 요일, 그 밖은 "M/d".
         * 내용은 maxChars(한글 기준) 글자로 줄인다. 캘린더 위젯의 "다가오는 할 일"도 이 줄을 쓴다.
         */
        fun line(todo: Todo, todayYmd: String, maxChars: Int): String {
            val day = MealSchedule.toCalendar(todo.date)
            // 자정끼리의 차이를 반올림해 일수로 (서머타임이 있어도 하루 어긋나지 않게).
            val diff = Math.round((day.timeInMillis - MealSchedule.toCalendar(todayYmd).timeInMillis) / 86_400_000.0).toInt()
            // 0 and 1 are matched first. Other days within ±6, past days included, show a weekday.
            // Seven or more days away show month/day, with MONTH+1 because Calendar months are
            // zero-based.
            val label = when (diff) {
                0 -> "오늘"
                1 -> "내일"
                in -6..6 -> "일월화수목금토"[day.get(Calendar.DAY_OF_WEEK) - 1] + "요일"
                else -> "${day.get(Calendar.MONTH) + 1}/${day.get(Calendar.DAY_OF_MONTH)}"
            }
            // Example: a done item due today → "✓ 오늘  " followed by the shortened text.
            return (if (todo.done) "✓ " else "") + "$label  " + WidgetContent.shorten(todo.text, maxChars)
        }
    }
}
