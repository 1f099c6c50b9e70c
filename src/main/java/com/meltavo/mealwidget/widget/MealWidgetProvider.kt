/*
 * Draws the meal widget. MealSchedule picks the meal for the current time, the date that meal is
 * served and the school day whose timetable is shown. MealRepository and TimetableRepository then
 * load data for those dates and the stored class. The RemoteViews get a dated header with a meal
 * badge, the dishes of that one meal, and the timetable. Fetching runs on a single-thread
 * executor, and each onUpdate and onEnabled re-arms the widget alarm so the next period or meal
 * switch brings a redraw.
 */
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
import com.meltavo.mealwidget.data.MealCode
import com.meltavo.mealwidget.data.MealFetchResult
import com.meltavo.mealwidget.data.MealRepository
import com.meltavo.mealwidget.data.MealSchedule
import com.meltavo.mealwidget.data.SchoolSchedule
import com.meltavo.mealwidget.data.TimetableFetchResult
import com.meltavo.mealwidget.data.TimetableRepository
import java.util.Calendar
import java.util.concurrent.Executors

// 급식 위젯.
//
// 레이아웃: [제목 + 날짜 + 식사 배지] 헤더 아래 급식 | 시간표 2컬럼.
//   식사(아침/점심/저녁)와 날짜는 MealSchedule이 정하고, 시간표는 그 날짜의 수업일(주말이면 다음 월요일).
class MealWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // 급식·시간표 조회는 네트워크를 타므로 단일 스레드 executor에서 그린다.
        drawAllAsync(executor, appWidgetIds) { buildAndPush(context, appWidgetManager, it) }
        WidgetAlarmScheduler.scheduleNext(context)
    }

    override fun onEnabled(context: Context) {
        WidgetAlarmScheduler.scheduleNext(context)
    }

    private fun buildAndPush(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val now = Calendar.getInstance()
        val bg = AppSettings.getWidgetBg(context)
        val palette = WidgetContent.palette(bg)
        // Each of these three values feeds the next: the meal date depends on the chosen code, and
        // the timetable date is derived from the meal date.
        val mealCode = MealSchedule.defaultMealCode(now)
        val mealDate = MealSchedule.targetDateFor(mealCode, now)
        val ttDate = MealSchedule.timetableDateFor(mealDate)

        val meals = MealRepository.getMeals(context, mealDate)
        val timetable = TimetableRepository.getTimetable(
            context, ttDate,
            AppSettings.getDepartment(context), AppSettings.getGrade(context), AppSettings.getClassNum(context),
        )
        // 캐시가 새로 채워졌으니 설정 화면 미리보기도 다시 그리게 알린다(앱 내부 전용).
        context.sendBroadcast(Intent(ACTION_CACHE_UPDATED).setPackage(context.packageName))

        val views = RemoteViews(context.packageName, R.layout.widget_meal)
        views.setInt(R.id.widget_root, "setBackgroundResource", backgroundResource(bg))

        // 헤더: 제목 + 날짜 + 식사 배지.
        views.setTextColor(R.id.header_title, palette.sub)
        views.setTextViewText(R.id.date_label, dateLabel(mealDate))
        views.setTextColor(R.id.date_label, palette.text)
        views.setTextViewText(
            R.id.meal_badge,
            context.getString(
                when (mealCode) {
                    MealCode.BREAKFAST -> R.string.meal_breakfast
                    MealCode.LUNCH -> R.string.meal_lunch
                    MealCode.DINNER -> R.string.meal_dinner
                },
            ),
        )
        views.setTextColor(R.id.meal_label, palette.accent)
        views.setTextColor(R.id.timetable_label, palette.accent)

        // 급식: 해당 식사의 메뉴. 없는 날/실패면 빈 안내.
        val dishes = (meals as? MealFetchResult.Success)?.slots?.firstOrNull { it.code == mealCode }?.items
        // dishes is null when the meal fetch was not a Success or has no slot for this meal code;
        // null and empty both show the widget_empty text.
        views.setTextViewText(
            R.id.meal_text,
            if (dishes.isNullOrEmpty()) context.getString(R.string.widget_empty)
            else WidgetContent.buildMealText(dishes, palette),
        )
        views.setTextColor(R.id.meal_text, palette.sub)

        // 시간표: 오늘이면 현재 교시를 강조한다. 실패면 빈 목록 → "시간표가 없습니다."
        val periods = (timetable as? TimetableFetchResult.Success)?.periods?.map { it.period to it.subject }
        // The current period is highlighted only when the timetable date equals today's string
        // from MealSchedule.format, so a weekend or next-day timetable has no highlight; the
        // timetable's day of week is passed along too.
        views.setTextViewText(
            R.id.timetable_text,
            WidgetContent.buildTimetableText(
                periods.orEmpty(),
                if (ttDate == MealSchedule.format(now)) SchoolSchedule.currentPeriod(now) else null,
                palette,
                MealSchedule.toCalendar(ttDate).get(Calendar.DAY_OF_WEEK),
            ),
        )
        views.setTextColor(R.id.timetable_text, palette.sub)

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

    // "yyyyMMdd" → "3월 5일 (화)".
    private fun dateLabel(ymd: String): String {
        val cal = MealSchedule.toCalendar(ymd)
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
        // seven-character string: a Tuesday gives 3 − 1 = 2, which is '화'. MONTH is zero-based,
        // hence the +1 below.
        val dow = "일월화수목금토"[cal.get(Calendar.DAY_OF_WEEK) - 1]
        return "${cal.get(Calendar.MONTH) + 1}월 ${cal.get(Calendar.DAY_OF_MONTH)}일 ($dow)"
    }

    companion object {
        /**
         * Sent after every fetch with setPackage, so only receivers in this app get it.
         */
        private const val ACTION_CACHE_UPDATED = "com.meltavo.mealwidget.CACHE_UPDATED"
        /**
         * Shared by all meal widget instances; the network fetches run here one at a time.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }
}
