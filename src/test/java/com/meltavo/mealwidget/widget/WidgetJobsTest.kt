package com.meltavo.mealwidget.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.meltavo.mealwidget.MainActivity
import com.meltavo.mealwidget.R
import com.meltavo.mealwidget.SettingsActivity
import com.meltavo.mealwidget.StubServerRule
import com.meltavo.mealwidget.data.AppSettings
import com.meltavo.mealwidget.data.BusTimetable
import com.meltavo.mealwidget.data.MealSchedule
import com.meltavo.mealwidget.data.SchoolInfo
import com.meltavo.mealwidget.data.SchoolKind
import com.meltavo.mealwidget.data.SchoolSchedule
import com.meltavo.mealwidget.data.TimetableRepository
import com.meltavo.mealwidget.data.TodoStore
import com.meltavo.mealwidget.data.WidgetBg
import com.meltavo.mealwidget.pulse.widget.PulseWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

/**
 * School code used both in the stub data and by `school()`; other codes have no rows.
 */
private const val SCHOOL = "7531000"
private val SUBJ = listOf("국어", "수학", "영어", "물리", "화학", "음악", "미술")

/**
 * Date `days` from today in MealSchedule's format. Its last two characters are the day of the
 * month, which is how the calendar test reads them.
 */
private fun ymd(days: Int) = MealSchedule.format(Calendar.getInstance().apply { add(Calendar.DATE, days) })

/** Meals (dishes "메뉴<code>", "국<dd>") for today and tomorrow, timetables ("<subject><dd>") for 4 days, class 전자과 2-3. */
private fun data(): String {
    // Three meals (codes 1–3) per day. Each dish string holds two dishes split by <br/> plus a
    // bracketed suffix, and the meal widget shows this as "1  메뉴<code>\n2  국<dd>".
    val meals = (0..1).map(::ymd).flatMap { y ->
        (1..3).map { """{"ATPT_OFCDC_SC_CODE":"R10","SD_SCHUL_CODE":"$SCHOOL","MLSV_YMD":"$y","MMEAL_SC_CODE":"$it","DDISH_NM":"메뉴$it<br/>국${y.takeLast(2)} (5.6)"}""" }
    }
    // Seven periods per day, numbered from 1, for the class that `school()` selects.
    val tt = (0..3).map(::ymd).flatMap { y ->
        SUBJ.mapIndexed { i, s -> """{"ATPT_OFCDC_SC_CODE":"R10","SD_SCHUL_CODE":"$SCHOOL","ALL_TI_YMD":"$y","DDDEP_NM":"전자과","GRADE":"2","CLASS_NM":"3","PERIO":"${i + 1}","ITRT_CNTNT":"$s${y.takeLast(2)}"}""" }
    }
    // Both result arrays go into one JSON object, which is handed to StubServerRule.
    return """{"mealServiceDietInfo":[${meals.joinToString(",")}],"hisTimetable":[${tt.joinToString(",")}]}"""
}

private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
/**
 * Reads the text of every child of a container in order; each child is cast to TextView.
 */
private fun View.lines(id: Int) = findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } }

@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    @get:Rule val stub = StubServerRule(data())
    private val ctx = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(ctx))

    /**
     * Polls cond for up to 5 s. Each round idles the main looper first, so work posted there runs
     * before the check, and then sleeps 10 ms so other threads can progress. The assertion fails
     * with `what` once the deadline has passed.
     */
    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private fun view(id: Int): View = widgets.getViewFor(id)

    /** Places a widget and waits for its first drawing (the root's click intent is set last). */
    private fun place(cls: Class<out AppWidgetProvider>, layout: Int): Int =
        widgets.createWidget(cls, layout).also { id -> await("draw") { view(id).hasOnClickListeners() } }

    private fun school(code: String = SCHOOL) {
        // Region R10, the given code, a high school; the class 전자과 2-3 matches the stub timetable
        // rows.
        AppSettings.setSchool(ctx, SchoolInfo("R10", "", code, "", SchoolKind.HIGH))
        AppSettings.setClassInfo(ctx, "전자과", 2, 3)
    }

    private fun todos(vararg t: Triple<String, String, Boolean>) = TodoStore.save(ctx,
        t.joinToString(",", "[", "]") { """{"id":"${it.second}","d":"${it.first}","t":"${it.second}","done":${it.third}}""" })

    @Test fun settingsScreen() {
        school()
        // Overrides the class set by school(), so the screen opens with 메카트로닉스과 2-5.
        AppSettings.setClassInfo(ctx, "메카트로닉스과", 2, 5)
        AppSettings.setWidgetBg(ctx, WidgetBg.BEIGE)
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val root = a.window.decorView
        assertTrue(a.findViewById<RadioButton>(R.id.dept_mechatronics).isChecked)
        assertTrue(a.findViewById<RadioButton>(R.id.bg_beige).isChecked)
        assertEquals("2", a.findViewById<EditText>(R.id.input_grade).text.toString())
        assertEquals("5", a.findViewById<EditText>(R.id.input_class).text.toString())
        // This department allows classes 1 to 6; 전자과 below allows 1 to 8.
        assertEquals("반 (1~6)", root.text(R.id.class_range_label))
        assertTrue(root.text(R.id.meal_text).contains("흰쌀밥")) // nothing cached: sample menu

        // A meal widget fetches the meals and sends CACHE_UPDATED: the open preview shows the same dishes.
        val id = place(MealWidgetProvider::class.java, R.layout.widget_meal)
        // The open settings screen updates its preview once the widget's fetch has filled the
        // cache.
        await("preview") { root.text(R.id.meal_text) == view(id).text(R.id.meal_text) }
        assertTrue(view(id).text(R.id.meal_text).contains("메뉴"))

        a.findViewById<RadioButton>(R.id.dept_electronic).isChecked = true
        assertEquals("반 (1~8)", root.text(R.id.class_range_label))
        a.findViewById<RadioButton>(R.id.bg_dark).isChecked = true
        // Picking the dark background recolours the preview at once, before anything is saved.
        val dark = WidgetContent.palette(WidgetBg.DARK).text
        assertEquals(dark, a.findViewById<TextView>(R.id.date_label).currentTextColor)

        // Grade 7 and class 9 are both out of range for 전자과.
        a.findViewById<EditText>(R.id.input_grade).setText("7")
        a.findViewById<EditText>(R.id.input_class).setText("9")
        a.findViewById<View>(R.id.btn_save).performClick()
        // Saving clamps them to the highest allowed values, grade 3 and class 8, and also writes
        // those values back into the fields.
        assertEquals(listOf("전자과", 3, 8, WidgetBg.DARK), listOf(AppSettings.getDepartment(ctx),
            AppSettings.getGrade(ctx), AppSettings.getClassNum(ctx), AppSettings.getWidgetBg(ctx)))
        assertEquals("3", a.findViewById<EditText>(R.id.input_grade).text.toString())
        assertEquals("8", a.findViewById<EditText>(R.id.input_class).text.toString())
        assertEquals("저장했어요. 위젯이 곧 갱신됩니다.", ShadowToast.getTextOfLatestToast())
        // The placed widget picks up the saved background without being placed again.
        await("widget redrawn dark") { view(id).findViewById<TextView>(R.id.date_label).currentTextColor == dark }

        a.findViewById<View>(R.id.btn_open_meal_page).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun mealWidget() {
        AppSettings.setWidgetBg(ctx, WidgetBg.DARK)
        // The stub has no meal rows for this code, so the widget shows the empty-state text.
        school("7531001") // a school without meals
        assertEquals(ctx.getString(R.string.widget_empty), view(place(MealWidgetProvider::class.java, R.layout.widget_meal)).text(R.id.meal_text))

        school()
        // Rebuilds what the meal widget should show at `now`. That is the meal chosen for that
        // time, its date as "M월 D일 (weekday)", its two dishes in the stub format, and the day of
        // the timetable date shown alongside.
        fun expected(now: Calendar): List<String> {
            val code = MealSchedule.defaultMealCode(now)
            val date = MealSchedule.targetDateFor(code, now)
            val c = MealSchedule.toCalendar(date)
            val dd = date.takeLast(2)
            // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes the weekday string from Sunday
            // at 0.
            return listOf(code.label, "${c.get(Calendar.MONTH) + 1}월 ${dd.toInt()}일 (${"일월화수목금토"[c.get(Calendar.DAY_OF_WEEK) - 1]})",
                "1  메뉴${code.code}\n2  국$dd", MealSchedule.timetableDateFor(date).takeLast(2))
        }
        val before = expected(Calendar.getInstance())
        val v = view(place(MealWidgetProvider::class.java, R.layout.widget_meal))
        val after = expected(Calendar.getInstance())
        val shown = listOf(v.text(R.id.meal_badge), v.text(R.id.date_label), v.text(R.id.meal_text))
        // If the chosen meal or date changed while the widget drew, the shown text matches the
        // later expectation instead.
        val want = if (shown == before.take(3)) before else after
        assertEquals(want.take(3), shown)
        // Period 2 is 수학, followed by the day of the timetable date.
        assertTrue(v.text(R.id.timetable_text), v.text(R.id.timetable_text).contains("2  수학${want[3]}"))
        assertEquals(WidgetContent.palette(WidgetBg.DARK).text, v.findViewById<TextView>(R.id.date_label).currentTextColor)
    }

    @Test fun periodWidget() {
        school()
        TimetableRepository.getTimetable(ctx, ymd(1), "전자과", 2, 3) // tomorrow's ticker reads only the cache
        fun periods(y: String) = SUBJ.mapIndexed { i, s -> i + 1 to "$s${y.takeLast(2)}" }
        // Runs the provider's own state function on the minute of day, the weekday, and today's
        // and tomorrow's periods from the stub data.
        fun expected(now: Calendar) = PeriodWidgetProvider().stateFor(SchoolSchedule.minuteOfDay(now),
            now.get(Calendar.DAY_OF_WEEK), periods(ymd(0)), periods(ymd(1)))
        val before = Calendar.getInstance()
        val v = view(place(PeriodWidgetProvider::class.java, R.layout.widget_period))
        val after = Calendar.getInstance()
        // Whichever of the two moments produced the shown status supplies every other expected
        // field.
        val s = listOf(expected(before), expected(after)).first { it.status == v.text(R.id.status_label) }
        assertEquals(listOf(s.range, s.subject, s.unit), listOf(v.text(R.id.range_label), v.text(R.id.subject_text), v.text(R.id.countdown_unit)))
        assertEquals(s.tickerLines, v.lines(R.id.ticker))
        // The ticker is hidden when it has no lines.
        assertEquals(if (s.tickerLines.isEmpty()) View.GONE else View.VISIBLE, v.findViewById<View>(R.id.ticker).visibility)
        val chrono = v.findViewById<Chronometer>(R.id.countdown)
        assertEquals(if (s.targetMinute == null) View.GONE else View.VISIBLE, chrono.visibility)
        s.targetMinute?.let { m ->
            val target = (before.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, m / 60); set(Calendar.MINUTE, m % 60); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
            // The target minute is taken as wall-clock time today. The chronometer's base minus
            // elapsedRealtime is the time left, and it must lie between the values computed at the
            // two moments.
            val left = chrono.base - SystemClock.elapsedRealtime()
            assertTrue("$left", left in target - after.timeInMillis..target - before.timeInMillis)
        }
    }

    @Test fun busWidget() {
        val before = System.currentTimeMillis()
        val v = view(place(BusWidgetProvider::class.java, R.layout.widget_bus))
        val after = System.currentTimeMillis()
        fun time(u: BusTimetable.Upcoming) = if (u.tomorrow) "내일 ${u.hhmm}" else u.hhmm
        // One candidate per whole second between the two readings; each gives the next three
        // departures by second of day.
        val candidates = (before / 1000..after / 1000).map { s ->
            val c = Calendar.getInstance().apply { timeInMillis = s * 1000 }
            val u = BusTimetable.next(c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND), 3)
            // Route, departure time (prefixed 내일 when it falls tomorrow), the following two
            // departures, and the wait in ms that the countdown should show.
            listOf(u[0].route, time(u[0]), "다음  ${u[1].route} ${time(u[1])} · ${u[2].route} ${time(u[2])}", u[0].waitSeconds * 1000L)
        }
        val shown = listOf(v.text(R.id.bus_route), v.text(R.id.bus_depart), v.text(R.id.bus_next),
            v.findViewById<Chronometer>(R.id.bus_countdown).base - SystemClock.elapsedRealtime())
        // The shown values, countdown included, must equal one candidate exactly.
        assertTrue("$shown", shown in candidates)
        // The route label's background is the drawable named after the route.
        val badge = ctx.resources.getIdentifier("widget_route_${shown[0]}", "drawable", ctx.packageName)
        assertEquals(badge, shadowOf(v.findViewById<View>(R.id.bus_route).background).createdFromResId)
    }

    @Test fun todoWidget() {
        // Sunday (1) gives -((1 + 5) % 7) = -6, and Monday (2) gives 0.
        val monday = -((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7) // days back to this week's Monday
        // This week's Monday and Sunday items are open and today's item is done. The other two
        // fall in the previous and next week.
        todos(Triple(ymd(6 + monday), "시험공부", false), Triple(ymd(0), "숙제", true), Triple(ymd(monday - 1), "지난주", false),
            Triple(ymd(monday), "회의 준비", false), Triple(ymd(monday + 7), "다음주", false))
        val v = view(place(TodoWidgetProvider::class.java, R.layout.widget_todo))
        // Only this week's open items count: 회의 준비 and 시험공부.
        assertEquals("2개 남음", v.text(R.id.todo_count))
        val rows = v.lines(R.id.todo_ticker)
        assertEquals(3, rows.size)
        // Open items come first in date order (Monday, then Sunday) and the done item comes last.
        // Items outside this week are left out.
        listOf("회의 준비", "시험공부", "숙제").forEachIndexed { i, t -> assertTrue(rows[i], rows[i].endsWith("  $t")) }
        // The done row is marked with ✓, and today's date shows as 오늘.
        assertTrue(rows[2].startsWith("✓ 오늘  "))
    }

    @Test fun calendarWidget() {
        // Today holds three items, one of them done; yesterday's and tomorrow's items are open.
        todos(Triple(ymd(1), "시험", false), Triple(ymd(0), "발표 준비", false), Triple(ymd(-1), "지난 일", false),
            Triple(ymd(0), "청소", true), Triple(ymd(0), "보고서", false))
        val id = place(CalendarWidgetProvider::class.java, R.layout.widget_calendar)
        fun title(months: Int) = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, months) }
            .let { "${it.get(Calendar.YEAR)}년 ${it.get(Calendar.MONTH) + 1}월" }
        val v = view(id)
        assertEquals(title(0), v.text(R.id.cal_title))
        // The button that returns to this month is hidden while this month is shown.
        assertEquals(View.GONE, v.findViewById<View>(R.id.cal_today).visibility)
        // The list shows today's open items in stored order, then tomorrow's. Yesterday's item and
        // the done one are left out.
        assertEquals(listOf("오늘  발표 준비", "오늘  보고서", "내일  시험"), listOf(R.id.cal_item1, R.id.cal_item2, R.id.cal_item3).map { v.text(it) })
        val grid = v.findViewById<ViewGroup>(R.id.cal_grid)
        // Flattens the grid's rows into one list of day cells.
        val cells = (0 until grid.childCount).flatMap { r -> (grid.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) } } }
        // The grid always shows whole weeks.
        assertEquals(0, cells.size % 7)
        // Exactly one cell carries the badge, and it is today's.
        val today = cells.single { it.findViewById<View>(R.id.cal_badge).visibility == View.VISIBLE }
        assertEquals(ymd(0).takeLast(2).toInt().toString(), today.text(R.id.cal_day))
        // Today's three items, one of them done, give two dots.
        assertEquals("••", today.text(R.id.cal_dots))
        today.performClick()
        val open = shadowOf(ctx).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(listOf("todo", ymd(0)), listOf(open.getStringExtra("tab"), open.getStringExtra("date")))

        // Each button moves relative to the month on screen: next from this month gives +1, the
        // today button returns to 0, and prev then gives -1.
        for ((button, months) in listOf(R.id.cal_next to 1, R.id.cal_today to 0, R.id.cal_prev to -1)) {
            view(id).findViewById<View>(button).performClick()
            val todayButton = if (months == 0) View.GONE else View.VISIBLE // shown only away from this month
            await("month $months") { view(id).text(R.id.cal_title) == title(months) && view(id).findViewById<View>(R.id.cal_today).visibility == todayButton }
        }
    }

    @Test fun refreshAndAlarm() {
        val id = place(TodoWidgetProvider::class.java, R.layout.widget_todo)
        val pulse = place(PulseWidgetProvider::class.java, R.layout.widget_pulse)
        assertEquals(listOf("이번 주 할 일이 없어요"), view(id).lines(R.id.todo_ticker))
        todos(Triple(ymd(0), "새 할 일", false))
        AppSettings.setWidgetBg(ctx, WidgetBg.DARK)
        WidgetUpdater.refreshAll(ctx)
        fun bg(w: Int) = shadowOf(view(w).findViewById<View>(R.id.widget_root).background).createdFromResId
        await("refreshAll redraw") { view(id).lines(R.id.todo_ticker) == listOf("오늘  새 할 일") && bg(pulse) == R.drawable.widget_bg_dark }
        // Placing it called onUpdate without goAsync(): no drawing thread may die, which CrashLog would note.
        await("crash handlers") { Thread.getAllStackTraces().values.none { t -> t.any { it.methodName == "dispatchUncaughtException" } } }
        assertFalse(File(ctx.filesDir, "last_crash.txt").exists())

        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        fun assertOneAlarm(before: Long, after: Long) {
            // Exactly one alarm must be set, for the next trigger time computed at either moment
            // around the call.
            val a = alarms.scheduledAlarms.single()
            assertTrue(a.triggerAtMs in setOf(WidgetAlarmScheduler.nextTriggerAt(before), WidgetAlarmScheduler.nextTriggerAt(after)))
        }
        var before = System.currentTimeMillis()
        WidgetAlarmScheduler.scheduleNext(ctx)
        assertOneAlarm(before, System.currentTimeMillis())

        todos(Triple(ymd(0), "다른 일", false))
        before = System.currentTimeMillis()
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // Firing takes the alarm off the schedule. Handling it then redraws the widget and leaves
        // exactly one new alarm, which is checked after the wait.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        await("alarm redraw") { view(id).lines(R.id.todo_ticker) == listOf("오늘  다른 일") }
        assertOneAlarm(before, System.currentTimeMillis())
    }
}
