package com.meltavo.mealwidget.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import com.meltavo.mealwidget.MainActivity
import com.meltavo.mealwidget.R
import com.meltavo.mealwidget.data.AppSettings
import com.meltavo.mealwidget.data.BundledTimetable
import com.meltavo.mealwidget.data.MealSchedule
import com.meltavo.mealwidget.data.SchoolSchedule
import com.meltavo.mealwidget.data.TimetableFetchResult
import com.meltavo.mealwidget.data.TimetableRepository
import com.meltavo.mealwidget.data.WidgetBg
import java.util.Calendar
import java.util.concurrent.Executors

// 교시 위젯.
//
// 레이아웃: [상태라벨 + 시간범위 | 과목 + 카운트다운] 2컬럼 + 하단 티커. 카운트다운은 Chronometer가
//   스스로 갱신하고, 앱은 텍스트·티커 줄·색·Chronometer base/가시성만 in-place로 갱신한다(layout id 불변).
//   티커 줄은 `removeAllViews+addView`로 매번 재구성한다.
class PeriodWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Drawing runs on the single-thread executor, so redraws are serialized and timetable
        // lookups stay off the main thread.
        drawAllAsync(executor, appWidgetIds) { buildAndPush(context, appWidgetManager, it) }
        // The next alarm is rescheduled on every update so that refreshes keep following the
        // schedule's boundaries.
        WidgetAlarmScheduler.scheduleNext(context)
    }

    override fun onEnabled(context: Context) {
        // 첫 인스턴스 추가 시 다음 갱신 알람을 건다.
        WidgetAlarmScheduler.scheduleNext(context)
    }

    // 위젯 표시 상태. 티커 줄이 없으면 tickerLines는 빈 리스트.
    data class State(
        val status: String,            // 상태 라벨(교시명/쉬는시간 등)
        val range: String,             // 시간 범위 또는 다음 교시: "07:50–08:40"
        val tickerLines: List<String>, // 하단 티커 줄들(없으면 빈 리스트 → 티커 숨김)
        val subject: String,           // 큰 글씨 과목: "수학"
        val targetMinute: Int?,        // 카운트다운 목표(자정 기준 분) — null이면 카운트다운 숨김
        val unit: String,              // 카운트다운 라벨: "남음" / "후 시작"
    )

    private fun buildAndPush(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val cal = Calendar.getInstance()
        val bg = AppSettings.getWidgetBg(context)
        val palette = WidgetContent.palette(bg)
        val state = computeState(context, cal)
        val views = RemoteViews(context.packageName, R.layout.widget_period)

        // 배경은 앱 설정값을 따른다. 투명이면 배경 리소스 없음(0).
        views.setInt(
            R.id.widget_root, "setBackgroundResource",
            when (bg) {
                WidgetBg.LIGHT -> R.drawable.widget_bg_light
                WidgetBg.DARK -> R.drawable.widget_bg_dark
                WidgetBg.BEIGE -> R.drawable.widget_bg_beige
                WidgetBg.BLUE -> R.drawable.widget_bg_blue
                // A resource id of 0 clears the background, which leaves it transparent.
                WidgetBg.TRANSPARENT -> 0
            },
        )

        // 좌열: 상태라벨 + 시간범위.
        views.setTextViewText(R.id.status_label, state.status)
        views.setTextColor(R.id.status_label, palette.accent)
        views.setTextViewText(R.id.range_label, state.range)
        views.setTextColor(R.id.range_label, palette.sub)

        // 하단 티커: 줄당 한 아이템을 테마 보조색으로 재구성. 비었으면 티커 통째 GONE.
        views.removeAllViews(R.id.ticker)
        if (state.tickerLines.isEmpty()) {
            views.setViewVisibility(R.id.ticker, View.GONE)
        } else {
            views.setViewVisibility(R.id.ticker, View.VISIBLE)
            state.tickerLines.forEach { line ->
                val item = RemoteViews(context.packageName, R.layout.widget_ticker_item)
                item.setTextViewText(R.id.ticker_text, line)
                item.setTextColor(R.id.ticker_text, palette.sub)
                views.addView(R.id.ticker, item)
            }
        }

        // 우열: 큰 과목 + 카운트다운 라벨 + 카운트다운.
        views.setTextViewText(R.id.subject_text, state.subject)
        views.setTextColor(R.id.subject_text, palette.text)
        views.setTextViewText(R.id.countdown_unit, state.unit)
        views.setTextColor(R.id.countdown_unit, palette.sub)
        views.setTextColor(R.id.countdown, palette.accent)

        // 카운트다운 Chronometer: targetMinute가 있으면 목표 시각까지 카운트다운 실행. null(휴일/종료)이면 숨김.
        val target = state.targetMinute
        if (target == null) {
            views.setViewVisibility(R.id.countdown, View.GONE)
            views.setViewVisibility(R.id.countdown_unit, View.GONE)
        } else {
            views.setViewVisibility(R.id.countdown, View.VISIBLE)
            views.setViewVisibility(R.id.countdown_unit, View.VISIBLE)
            // Chronometer base is an elapsedRealtime instant, so the target becomes now plus the
            // remaining millis. Past targets are clamped to 0, which shows a zeroed countdown
            // rather than counting up from a negative offset.
            val base = SystemClock.elapsedRealtime() + millisUntil(cal, target).coerceAtLeast(0L)
            views.setChronometer(R.id.countdown, base, null, true)
            // Count-down mode must be set explicitly; without it the Chronometer would count up
            // from the same base.
            views.setChronometerCountDown(R.id.countdown, true)
        }

        // 탭 → 앱 열기.
        val openApp = Intent(context, MainActivity::class.java)
        views.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(
                context, appWidgetId, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    // 설정(학과/학년/반)과 오늘·내일 시간표로 현재 상태를 계산한다.
    private fun computeState(context: Context, cal: Calendar): State {
        val dept = AppSettings.getDepartment(context)
        val grade = AppSettings.getGrade(context)
        val cls = AppSettings.getClassNum(context)
        // The clone keeps the caller's cal unchanged, because it is still used for today's minute
        // and the countdown.
        val tomorrowCal = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }
        return stateFor(
            minute = SchoolSchedule.minuteOfDay(cal),
            dayOfWeek = cal.get(Calendar.DAY_OF_WEEK),
            periods = todayPeriods(context, dept, grade, cls),
            tomorrowPeriods = offlinePeriods(context, tomorrowCal, dept, grade, cls),
            tomorrowDayOfWeek = tomorrowCal.get(Calendar.DAY_OF_WEEK),
        )
    }

    // 상태 계산 순수 함수. 수업 중이면 종료까지(targetMinute=종료, "남음"), 수업 전/쉬는시간이면
    // 다음 수업 시작까지(targetMinute=다음 시작, "후 시작"), 휴일/일과 종료면 카운트다운 없음.
    internal fun stateFor(
        minute: Int,
        dayOfWeek: Int,
        periods: List<Pair<Int, String>>,
        tomorrowPeriods: List<Pair<Int, String>> = emptyList(),
        tomorrowDayOfWeek: Int = dayOfWeek % 7 + 1,
    ): State = when (dayOfWeek) {
        Calendar.SATURDAY, Calendar.SUNDAY ->
            State("휴일", "", emptyList(), "오늘은 수업이 없어요", null, "")
        else -> {
            val cur = SchoolSchedule.segmentAt(minute)
            when {
                // Keys 1..7 are the teaching periods; any other segment (breaks, lunch) falls
                // through to the next-class or end-of-day branches.
                cur != null && cur.key in 1..7 -> {
                    // 수업 중: 현재 과목 + 종료까지. 단위 "남음".
                    State(
                        status = cur.label,
                        range = "${SchoolSchedule.hhmm(cur.startMinute)}–${SchoolSchedule.hhmm(cur.endMinute)}",
                        tickerLines = tickerLines(periods, dayOfWeek, minute, tomorrowPeriods, tomorrowDayOfWeek),
                        subject = subjectOf(periods, dayOfWeek, cur),
                        targetMinute = cur.endMinute,
                        unit = "남음",
                    )
                }
                // nextClass is called again here because the in-class branch above takes priority;
                // when this runs, the current segment is not a class, or there is none.
                SchoolSchedule.nextClass(minute) != null -> {
                    // 수업 전/쉬는시간: 다음 교시 과목 + 시작까지. 단위 "후 시작".
                    val next = SchoolSchedule.nextClass(minute)!!
                    State(
                        status = cur?.label
                            ?: if (minute < SchoolSchedule.PERIODS.first().startMinute) "등교 전" else "쉬는시간",
                        range = "${next.label} ${SchoolSchedule.hhmm(next.startMinute)}",
                        tickerLines = tickerLines(periods, dayOfWeek, minute, tomorrowPeriods, tomorrowDayOfWeek),
                        subject = subjectOf(periods, dayOfWeek, next),
                        targetMinute = next.startMinute,
                        unit = "후 시작",
                    )
                }
                else -> {
                    // 남은 수업 없음: 카운트다운 없음.
                    State(
                        status = cur?.label ?: "일과 종료",
                        range = "",
                        tickerLines = tickerLines(periods, dayOfWeek, minute, tomorrowPeriods, tomorrowDayOfWeek),
                        subject = "오늘 수업 끝",
                        targetMinute = null,
                        unit = "",
                    )
                }
            }
        }
    }

    // 현재(또는 다음) 교시 과목 — WidgetContent에 위임.
    private fun subjectOf(
        periods: List<Pair<Int, String>>,
        dayOfWeek: Int,
        p: SchoolSchedule.Period,
    ): String = WidgetContent.subjectAt(periods, p.key, dayOfWeek, SUBJECT_CHARS)

    // 오늘 교시 목록(교시 번호 to 과목). 조회 실패면 빈 리스트.
    private fun todayPeriods(context: Context, dept: String, grade: Int, cls: Int): List<Pair<Int, String>> =
        (TimetableRepository.getTimetable(context, MealSchedule.today(), dept, grade, cls) as? TimetableFetchResult.Success)
            ?.periods
            ?.map { it.period to it.subject }
            ?: emptyList()

    // 하단 티커 줄: 오늘 남은 교시가 있으면 "다음", 없으면 내일 교시("내일"), 내일이 주말이면
    // "내일은 수업이 없어요", 교시 데이터가 없으면 빈 리스트.
    internal fun tickerLines(
        periods: List<Pair<Int, String>>,
        dayOfWeek: Int,
        minute: Int,
        tomorrowPeriods: List<Pair<Int, String>>,
        tomorrowDayOfWeek: Int,
    ): List<String> {
        val today = lines(periods, dayOfWeek, minute)
        // Remaining lessons today take priority, so tomorrow's data is looked at only after
        // today's last listed segment has started.
        if (today.isNotEmpty()) return prefix("다음", today)
        return when (tomorrowDayOfWeek) {
            Calendar.SATURDAY, Calendar.SUNDAY -> listOf("내일은 수업이 없어요")
            else -> if (tomorrowPeriods.isEmpty()) emptyList() else prefix("내일", lines(tomorrowPeriods, tomorrowDayOfWeek, -1))
        }
    }

    /**
     * Only the first line gets the prefix, separated by two spaces; later lines are left as they
     * are.
     */
    private fun prefix(word: String, list: List<String>): List<String> =
        list.mapIndexed { i, s -> if (i == 0) "$word  $s" else s }

    private fun lines(periods: List<Pair<Int, String>>, dayOfWeek: Int, afterMinute: Int): List<String> =
        SchoolSchedule.PERIODS
            .filter { it.startMinute > afterMinute && (it.key in 1..7 || it.key == SchoolSchedule.KEY_LUNCH) }
            .map {
                if (it.key == SchoolSchedule.KEY_LUNCH) "중식 ${SchoolSchedule.hhmm(it.startMinute)}"
                else "${it.label} ${WidgetContent.subjectAt(periods, it.key, dayOfWeek, TICKER_CHARS)} ${SchoolSchedule.hhmm(it.startMinute)}"
            }

    // 날짜별 오프라인 교시: 번들 시간표 우선, 없으면 캐시, 둘 다 없으면 빈 리스트.
    private fun offlinePeriods(
        context: Context,
        cal: Calendar,
        dept: String,
        grade: Int,
        cls: Int,
    ): List<Pair<Int, String>> {
        val ymd = MealSchedule.format(cal)
        // Tomorrow uses only offline sources, the bundled timetable first and then the cache, so
        // this path makes no network fetch.
        val entries = BundledTimetable.forDate(context, ymd, dept, grade, cls)
            ?: TimetableRepository.peekCache(context, ymd, dept, grade, cls)
            ?: return emptyList()
        return entries.map { it.period to it.subject }
    }

    // 지금부터 오늘 minuteOfDay까지 남은 밀리초(과거면 음수 — 호출부에서 하한 0으로 Chronometer base 세팅).
    private fun millisUntil(cal: Calendar, minuteOfDay: Int): Long {
        // The target is built from a copy of the same cal used for the state, so the countdown and
        // the labels agree on "now". Example: minuteOfDay 530 gives 08:50:00.000 today.
        val target = (cal.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, minuteOfDay / 60)
            set(Calendar.MINUTE, minuteOfDay % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Negative when the target minute has already passed today; the caller clamps it.
        return target.timeInMillis - cal.timeInMillis
    }

    companion object {
        // 과목 표시 최대 글자 수.
        private const val SUBJECT_CHARS = 6
        private const val TICKER_CHARS = 8
        private val executor = Executors.newSingleThreadExecutor()
    }
}
