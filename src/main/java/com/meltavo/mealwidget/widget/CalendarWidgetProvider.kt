package com.meltavo.mealwidget.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.meltavo.mealwidget.MainActivity
import com.meltavo.mealwidget.R
import com.meltavo.mealwidget.data.AppSettings
import com.meltavo.mealwidget.data.MealSchedule
import com.meltavo.mealwidget.data.Todo
import com.meltavo.mealwidget.data.TodoStore
import com.meltavo.mealwidget.data.WidgetBg
import java.util.Calendar
import java.util.concurrent.Executors

/**
 * "캘린더" 위젯.
 *
 *  - 이번 달 달력(날짜 셀 위에 점으로 할 일 표시) + 다가오는 할 일 몇 개를 한 위젯에.
 *  - 월 이동 / 오늘로 상태는 위젯별로 prefs에 저장된다.
 *  - 날짜 셀 탭하면 할 일 탭으로 넘어감.
 */
class CalendarWidgetProvider : AppWidgetProvider() {

    // ---- 달력 뼈대 ----

    internal data class Cell(
        val date: String,      // yyyyMMdd — 클릭 인텐트 키로도 쓴다
        val day: Int,
        val inMonth: Boolean,  // 보고 있는 달 소속인가 (아니면 흐리게)
    )

    companion object {
        /**
         * Only broadcasts with this action are handled in onReceive; every other action goes to
         * the base provider.
         */
        private const val ACTION_MOVE = "com.meltavo.mealwidget.CALENDAR_MOVE"
        private const val EXTRA_DELTA = "delta"

        private const val PREFS = "calendar_widget"
        /**
         * Read through getInt with default 0, so 0 means no month was saved for this widget.
         */
        private const val KEY_MONTH = "month_"   // + appWidgetId → yyyyMM (어느 달 보고 있나)
        /**
         * Paired with KEY_MONTH so that a saved month is only honoured on the same day it was set.
         */
        private const val KEY_STAMP = "stamp_"   // + appWidgetId → 달을 옮긴 날의 "오늘"(yyyyMMdd)

        /** 요일 헤더 (일요일부터). */
        private val DOW_IDS = intArrayOf(
            R.id.cal_dow0, R.id.cal_dow1, R.id.cal_dow2, R.id.cal_dow3,
            R.id.cal_dow4, R.id.cal_dow5, R.id.cal_dow6,
        )
        private val LIST_ROWS = intArrayOf(R.id.cal_item1, R.id.cal_item2, R.id.cal_item3)
        private const val LIST_CHARS = 18

        /**
         * One thread held by the companion, so it is shared by all redraws from every widget
         * instance of this provider.
         */
        private val executor = Executors.newSingleThreadExecutor()

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** 위젯이 지금 보여줄 달. 저장된 값이 없거나 "오늘"이 바뀌었으면 이번 달. */
        private fun shownMonth(context: Context, id: Int, todayYmd: String): Int {
            val p = prefs(context)
            val stamp = p.getString(KEY_STAMP + id, null)
            val saved = p.getInt(KEY_MONTH + id, 0)
            // Once the stamp differs from today, the saved month is ignored and the current month
            // is shown. For example, moving ahead a month and coming back the next day shows the
            // current month again.
            return if (saved != 0 && stamp == todayYmd) saved else todayYmd.substring(0, 6).toInt()
        }

        /** yyyyMM에 delta 달을 더한다. */
        internal fun addMonths(yyyymm: Int, delta: Int): Int {
            // Converts to a count of months from year 0 with a zero-based month. For 202412 + 1
            // this is 2024*12 + 11 + 1 = 24300.
            val total = yyyymm / 100 * 12 + (yyyymm % 100 - 1) + delta
            // 24300 gives 2025*100 + 0 + 1 = 202501. For 202401 - 1, the total 24287 gives 202312.
            return total / 12 * 100 + total % 12 + 1
        }

        /**
         * 큰 칸 레이아웃을 쓸지.
         * - 너비가 [LARGE_MIN_WIDTH_DP] 이상이고,
         * - 높이에서 [LARGE_CHROME_DP]를 뺀 값을 행 수로 나눈 칸 높이가 [LARGE_ROW_DP] 이상일 때.
         */
        internal fun useLarge(widthDp: Int, heightDp: Int, rows: Int): Boolean {
            // Zero or negative sizes, which is what getInt returns when the option is absent, fall
            // back to the small layout.
            if (widthDp < LARGE_MIN_WIDTH_DP || heightDp <= 0 || rows <= 0) return false
            // Integer division. At 400dp high with 6 rows, 270/6 = 45 selects large. At 390dp,
            // 260/6 = 43 stays small.
            return (heightDp - LARGE_CHROME_DP) / rows >= LARGE_ROW_DP
        }

        /**
         * `now`가 속한 달의 1일이 든 주의 일요일부터 42칸을 뽑고,
         * 이번 달 날짜가 하나도 없는 뒤쪽 주는 잘라서 평탄하게 돌려준다.
         */
        internal fun monthCells(now: Calendar): List<Cell> {
            val month = now.get(Calendar.MONTH)
            val cur = now.clone() as Calendar
            cur.set(Calendar.DAY_OF_MONTH, 1)
            // Calendar.SUNDAY is 1. If day 1 is a Wednesday (DAY_OF_WEEK 4), this steps back 3
            // days so the grid starts on Sunday.
            cur.add(Calendar.DAY_OF_MONTH, -(cur.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY))
            val cells = ArrayList<Cell>(42)
            repeat(42) {
                // The date string is what byDate, isToday and the click request code match on.
                cells += Cell(MealSchedule.format(cur), cur.get(Calendar.DAY_OF_MONTH),
                    inMonth = cur.get(Calendar.MONTH) == month)
                cur.add(Calendar.DAY_OF_MONTH, 1)
            }
            // Groups the 42 cells into weeks and keeps weeks up to the last one holding a day of
            // this month. The first week always contains day 1, so the result is 4 to 6 full
            // weeks.
            return cells.chunked(7).let { rows -> rows.take(rows.indexOfLast { row -> row.any { it.inMonth } } + 1) }.flatten()
        }

        /** 달력 아래 "다가오는 할 일" — 오늘 이후, 끝나지 않은 것만, 날짜 오름차순. */
        internal fun upcoming(items: List<Todo>, todayYmd: String, n: Int): List<Todo> =
            items.filter { !it.done && it.date >= todayYmd }
                .sortedBy { it.date }
                .take(n)
        /**
         * Minimum widget width for the large cell layout.
         */
        private const val LARGE_MIN_WIDTH_DP = 250
        /**
         * Height reserved for the header, weekday row and list; only the remainder is shared among
         * grid rows.
         */
        private const val LARGE_CHROME_DP = 130
        /**
         * Minimum per-row height for the large layout.
         */
        private const val LARGE_ROW_DP = 44

        /**
         * PendingIntents that differ only in extras are treated as the same one, so the request
         * code keeps each date's extra from overwriting another under FLAG_UPDATE_CURRENT.
         */
        private fun openTodo(context: Context, requestCode: Int, date: String?): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).putExtra("tab", "todo")
            if (date != null) intent.putExtra("date", date)
            return PendingIntent.getActivity(
                context, requestCode,
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * Request codes 3*id, 3*id+1 and 3*id+2 for deltas -1, 0 and 1 keep the three buttons of
         * one widget apart. For example, widget 5 uses 15, 16 and 17.
         */
        private fun move(context: Context, id: Int, delta: Int): PendingIntent =
            PendingIntent.getBroadcast(
                context, id * 3 + delta + 1,
                Intent(context, CalendarWidgetProvider::class.java)
                    .setAction(ACTION_MOVE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .putExtra(EXTRA_DELTA, delta),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        /** 배경별 일요일 글자색. */
        private fun sundayColor(bg: WidgetBg): Int = when (bg) {
            // The when has no else, so a new WidgetBg value must be added here for this to
            // compile.
            WidgetBg.LIGHT, WidgetBg.BEIGE -> 0xFFC62F35.toInt()
            WidgetBg.DARK -> 0xFFFF7A7A.toInt()
            WidgetBg.BLUE -> 0xFFFFB4B4.toInt()
            WidgetBg.TRANSPARENT -> 0xFFFF9B9B.toInt()
        }

        /** 오늘 배지 위 글자색 — 배지 색(악센트)이 밝으면 진하게. */
        private fun onColor(accent: Int): Int =
            if (Color.luminance(accent) > 0.3f) 0xFF0E0E0C.toInt() else 0xFFFFFFFF.toInt()

        private fun describe(cell: Cell, isToday: Boolean, total: Int, left: Int): String =
            buildString {
                append("${cell.date.substring(4, 6).toInt()}월 ${cell.day}일")
                if (isToday) append(", 오늘")
                if (total > 0) {
                    if (left > 0) append(", 할 일 ${left}개 남음") else append(", 할 일 모두 끝")
                }
            }

        /** 크기에 따라 글자 크기(sp)를 고른다. */
        private fun applySize(views: RemoteViews, large: Boolean, id: Int, small: Float, big: Float) =
            views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, if (large) big else small)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each requested id is rebuilt, then the next alarm is scheduled.
        drawAllAsync(executor, appWidgetIds) { id ->
            buildAndPush(context, appWidgetManager, id)
        }
        WidgetAlarmScheduler.scheduleNext(context)
    }

    override fun onEnabled(context: Context) {
        WidgetAlarmScheduler.scheduleNext(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle,
    ) {
        // Options change when the widget is resized, which can switch between the large and small
        // cell layouts.
        drawAllAsync(executor, intArrayOf(appWidgetId)) { id -> buildAndPush(context, appWidgetManager, id) }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        prefs(context).edit().apply {
            // Both keys of each removed widget are cleared in one editor, committed by the single
            // apply below.
            for (id in appWidgetIds) remove(KEY_MONTH + id).remove(KEY_STAMP + id)
        }.apply()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base implementation is what dispatches onUpdate, onDeleted and the other callbacks
        // for standard actions.
        if (intent.action != ACTION_MOVE) { super.onReceive(context, intent); return }
        try {
            val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return
            // delta는 -1..1 범위로 좁힌다.
            val delta = intent.getIntExtra(EXTRA_DELTA, 0).coerceIn(-1, 1)
            val today = MealSchedule.today()
            val p = prefs(context).edit()
            // Delta 0 is the today button. Clearing both keys makes shownMonth fall back to the
            // current month.
            if (delta == 0) {
                p.remove(KEY_MONTH + id).remove(KEY_STAMP + id)
            } else {
                // Moves relative to the month currently shown, which may already have been moved
                // earlier today.
                p.putInt(KEY_MONTH + id, addMonths(shownMonth(context, id, today), delta))
                p.putString(KEY_STAMP + id, today)
            }
            // apply updates the in-memory prefs at once, so the redraw below reads the new month
            // even before the write reaches disk.
            p.apply()
            // A broadcast carries no AppWidgetManager, so one is fetched here.
            drawAllAsync(executor, intArrayOf(id)) { targetId ->
                buildAndPush(context, AppWidgetManager.getInstance(context), targetId)
            }
        } catch (e: Throwable) {
            // Any failure is logged and the widget keeps its previous content.
            Log.w("CalendarWidget", "move failed", e)
        }
    }

    private fun buildAndPush(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val bg = AppSettings.getWidgetBg(context)
        val palette = WidgetContent.palette(bg)
        val sundayColor = sundayColor(bg)

        val today = MealSchedule.today()
        val thisMonth = today.substring(0, 6).toInt()
        val yyyymm = shownMonth(context, appWidgetId, today)
        // Day 1 of the shown month at 12:00; Calendar months are zero-based, hence the minus 1.
        val now = Calendar.getInstance().apply { set(yyyymm / 100, yyyymm % 100 - 1, 1, 12, 0, 0) }
        val cells = monthCells(now)
        val todos = TodoStore.all(context)
        val byDate = todos.groupBy { it.date }

        // ---- 크기 판단 ----
        val opts = appWidgetManager.getAppWidgetOptions(appWidgetId)
        // Rows come from the trimmed grid, so a 4-week month gets taller rows than a 6-week one at
        // the same height.
        val large = useLarge(
            opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
            opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),
            rows = cells.size / 7,
        )

        val views = RemoteViews(context.packageName, R.layout.widget_calendar)
        views.setInt(R.id.widget_root, "setBackgroundResource", when (bg) {
            WidgetBg.LIGHT -> R.drawable.widget_bg_light
            WidgetBg.DARK -> R.drawable.widget_bg_dark
            WidgetBg.BEIGE -> R.drawable.widget_bg_beige
            WidgetBg.BLUE -> R.drawable.widget_bg_blue
            // Resource 0 clears the background for the transparent choice.
            WidgetBg.TRANSPARENT -> 0
        })

        // ---- 헤더: 월 + 남은 할 일 + 이동 버튼 -----------------------------
        views.setTextViewText(R.id.cal_title, "${yyyymm / 100}년 ${yyyymm % 100}월")
        views.setTextColor(R.id.cal_title, palette.accent)
        applySize(views, large, R.id.cal_title, 14f, 17f)

        val monthItems = todos.filter { it.date.startsWith(yyyymm.toString()) }
        val remaining = monthItems.count { !it.done }
        views.setTextViewText(R.id.cal_count,
            when {
                remaining > 0 -> "${remaining}개 남음"
                monthItems.isNotEmpty() -> "다 했어요"
                else -> ""
            })
        views.setTextColor(R.id.cal_count, palette.sub)
        applySize(views, large, R.id.cal_count, 10f, 12f)

        // The today button only appears while another month is shown.
        views.setViewVisibility(R.id.cal_today, if (yyyymm != thisMonth) View.VISIBLE else View.GONE)
        views.setTextColor(R.id.cal_today, palette.accent)
        applySize(views, large, R.id.cal_today, 11f, 13f)
        views.setOnClickPendingIntent(R.id.cal_today, move(context, appWidgetId, 0))

        for ((id, delta) in listOf(R.id.cal_prev to -1, R.id.cal_next to 1)) {
            views.setTextColor(id, palette.sub)
            applySize(views, large, id, 18f, 22f)
            views.setOnClickPendingIntent(id, move(context, appWidgetId, delta))
        }

        // ---- 요일 -----------------------------------------------------------
        for ((i, id) in DOW_IDS.withIndex()) {
            // Column 0 is Sunday because monthCells starts each week on Sunday.
            views.setTextColor(id, if (i == 0) sundayColor else palette.sub)
            applySize(views, large, id, 10f, 12f)
        }

        // ---- 날짜 셀: 행마다 cal_row를 만들어 7칸을 채운다 ----
        // 칸 레이아웃은 크기에 따라 고른다.
        val cellLayout = if (large) R.layout.widget_calendar_cell_lg else R.layout.widget_calendar_cell
        // The grid is refilled with addView below, so any children it starts with are removed
        // first.
        views.removeAllViews(R.id.cal_grid)
        for (week in cells.chunked(7)) {
            val row = RemoteViews(context.packageName, R.layout.widget_calendar_row)
            for ((col, cell) in week.withIndex()) {
                val cellView = RemoteViews(context.packageName, cellLayout)
                val isToday = cell.date == today
                cellView.setTextViewText(R.id.cal_day, cell.day.toString())
                cellView.setViewVisibility(R.id.cal_badge, if (isToday) View.VISIBLE else View.GONE)
                if (isToday) {
                    cellView.setInt(R.id.cal_badge, "setColorFilter", palette.accent)
                    cellView.setTextColor(R.id.cal_day, onColor(palette.accent))
                } else {
                    val base = if (col == 0) sundayColor else palette.text
                    // 다른 달은 흐리게.
                    cellView.setTextColor(R.id.cal_day, if (cell.inMonth) base else (base and 0x00FFFFFF) or 0x66000000)
                }
                val dayTodos = byDate[cell.date].orEmpty()
                val dayLeft = dayTodos.count { !it.done }
                // INVISIBLE rather than GONE keeps the dot row's space, so day numbers line up
                // across cells.
                if (dayTodos.isEmpty()) cellView.setViewVisibility(R.id.cal_dots, View.INVISIBLE)
                else {
                    cellView.setViewVisibility(R.id.cal_dots, View.VISIBLE)
                    cellView.setTextViewText(R.id.cal_dots, "•".repeat(if (dayLeft > 0) dayLeft.coerceAtMost(3) else 1))
                    cellView.setTextColor(R.id.cal_dots, if (dayLeft > 0) palette.accent else palette.sub)
                }
                cellView.setContentDescription(R.id.cal_cell, describe(cell, isToday, dayTodos.size, dayLeft))
                cellView.setOnClickPendingIntent(R.id.cal_cell,
                    openTodo(context, cell.date.toInt(), cell.date))
                row.addView(R.id.cal_row, cellView)
            }
            views.addView(R.id.cal_grid, row)
        }

        // ---- 다가오는 할 일 몇 개를 달력 아래에 ----------------------------
        val listRows = upcoming(todos, today, LIST_ROWS.size)
        for ((i, id) in LIST_ROWS.withIndex()) {
            val t = listRows.getOrNull(i)
            // The first row uses a larger size, 12sp or 14sp, and the text colour; later rows use
            // the sub colour.
            applySize(views, large, id, if (i == 0) 12f else 11f, if (i == 0) 14f else 13f)
            when {
                t != null -> {
                    views.setViewVisibility(id, View.VISIBLE)
                    views.setTextViewText(id, TodoWidgetProvider.line(t, today, LIST_CHARS))
                    views.setTextColor(id, if (i == 0) palette.text else palette.sub)
                }
                i == 0 -> {
                    views.setViewVisibility(id, View.VISIBLE)
                    views.setTextViewText(id, if (todos.isEmpty()) "날짜를 눌러 할 일을 적어 보세요" else "다가오는 할 일이 없어요")
                    views.setTextColor(id, palette.sub)
                }
                else -> views.setViewVisibility(id, View.GONE)
            }
        }

        views.setOnClickPendingIntent(R.id.widget_root, openTodo(context, appWidgetId, null))
        // Replaces the widget's whole view tree with the views built here.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
