package com.meltavo.mealwidget.widget

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.meltavo.mealwidget.data.Todo
import com.meltavo.mealwidget.data.WidgetBg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Calendar.FRIDAY
import java.util.Calendar.MONDAY
import java.util.Calendar.SATURDAY
import java.util.Calendar.TUESDAY
import java.util.Calendar.WEDNESDAY

@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {

    @Test fun nextTriggerAtIsStrictlyAfterNowAndRollsOverMidnight() {
        fun at(m: Int, d: Int, h: Int, mi: Int, s: Int, ms: Int = 0) =
            Calendar.getInstance().apply { clear(); set(2026, m - 1, d, h, mi, s); set(Calendar.MILLISECOND, ms) }.timeInMillis
        val cases = listOf(
            at(1, 14, 0, 0, 0) to at(1, 14, 5, 38, 1),          // first bus + 1 s
            at(1, 14, 7, 19, 30) to at(1, 14, 7, 20, 0),        // meal switch
            at(1, 14, 8, 29, 59, 999) to at(1, 14, 8, 30, 0),   // homeroom starts
            at(1, 14, 8, 30, 0) to at(1, 14, 8, 35, 1),         // a boundary equal to now is skipped
            at(1, 14, 17, 19, 59) to at(1, 14, 17, 20, 0),      // dinner → next day's breakfast
            at(1, 14, 23, 7, 0) to at(1, 14, 23, 7, 1),         // last bus + 1 s
            at(1, 14, 23, 7, 1) to at(1, 15, 0, 0, 0),          // then midnight
            at(1, 31, 23, 59, 59, 999) to at(2, 1, 0, 0, 0),    // into the next month
        )
        for ((now, next) in cases) assertEquals(next, WidgetAlarmScheduler.nextTriggerAt(now))
    }

    @Test fun calendarMonthCellsSizeAndMoves() {
        fun cells(y: Int, m: Int) = CalendarWidgetProvider.monthCells(Calendar.getInstance().apply { set(y, m - 1, 15, 12, 0, 0) })
        val feb = cells(2026, 2) // starts on a Sunday, 28 days: four weeks exactly
        assertEquals(28, feb.size)
        assertEquals(CalendarWidgetProvider.Cell("20260201", 1, true), feb.first())
        assertTrue(feb.all { it.inMonth })
        val mar = cells(2026, 3) // five weeks, the last one ends in April
        assertEquals(35, mar.size)
        assertEquals(CalendarWidgetProvider.Cell("20260404", 4, false), mar.last())
        val aug = cells(2026, 8) // starts on a Saturday, 31 days: six weeks
        assertEquals(42, aug.size)
        assertEquals(CalendarWidgetProvider.Cell("20260726", 26, false), aug.first())
        assertEquals((1..31).toList(), aug.filter { it.inMonth }.map { it.day })

        assertEquals(listOf(202501, 202412, 202607), listOf(
            CalendarWidgetProvider.addMonths(202412, 1), CalendarWidgetProvider.addMonths(202501, -1), CalendarWidgetProvider.addMonths(202606, 1)))
        assertTrue(CalendarWidgetProvider.useLarge(250, 394, 6))
        assertFalse(CalendarWidgetProvider.useLarge(250, 393, 6))
        assertFalse(CalendarWidgetProvider.useLarge(249, 600, 4))
        assertFalse(CalendarWidgetProvider.useLarge(300, 0, 5))
    }

    @Test fun shortenAndMealText() {
        assertEquals("하드웨어 회로 설계", WidgetContent.shorten("하드웨어 회로 설계", 0))
        assertEquals("하드웨어 회로 설계", WidgetContent.shorten("하드웨어 회로 설계", 9)) // width 18 fits 18
        assertEquals("하드웨어 회로…", WidgetContent.shorten("하드웨어 회로 설계", 7))
        assertEquals("PLC제어…", WidgetContent.shorten("PLC제어특수모듈", 4)) // first word too wide: cut by width
        assertEquals("ABCDEFGH", WidgetContent.shorten("ABCDEFGH", 4))

        val pal = WidgetContent.palette(WidgetBg.LIGHT)
        assertEquals("정보 없음", WidgetContent.buildMealText(emptyList(), pal).toString())
        val seven = (1..7).map { "반찬$it" }
        assertEquals(seven.mapIndexed { i, s -> "${i + 1}  $s" }.joinToString("\n"), WidgetContent.buildMealText(seven, pal).toString())
        val nine = listOf("닭가슴살샐러드와드레싱") + (2..9).map { "반찬$it" }
        assertEquals("1  닭가슴살샐러드…\n2  반찬2\n3  반찬3\n4  반찬4\n5  반찬5\n6  반찬6\n외 3개", WidgetContent.buildMealText(nine, pal).toString())
    }

    @Test fun timetableTextRowsOverridesAndHighlight() {
        val pal = WidgetContent.palette(WidgetBg.DARK)
        fun tt(p: List<Pair<Int, String>>, dow: Int, cur: Int? = null) = WidgetContent.buildTimetableText(p, cur, pal, dow)
        assertEquals("시간표가 없습니다.", tt(emptyList(), TUESDAY).toString())
        assertEquals("1  국어\n2  -\n3  체육 A\n4  영어", tt(listOf(1 to "공통국어2", 3 to "체육(A)", 4 to "영어 Ⅰ"), TUESDAY).toString())
        assertEquals("1  자습\n2  -\n3  -\n4  -\n5  -\n6  -\n7  -", tt(emptyList(), MONDAY).toString())
        assertEquals("1  수학\n2  -\n3  -\n4  -\n5  -\n6  창체\n7  창체", tt(listOf(1 to "수학", 6 to "음악"), WEDNESDAY).toString())

        val text = tt(listOf(1 to "국어", 2 to "수학"), TUESDAY, cur = 2) as Spanned
        fun colourAt(i: Int) = text.getSpans(i, i + 1, ForegroundColorSpan::class.java).single().foregroundColor
        assertEquals(listOf(pal.sub, pal.text, pal.accent, pal.accent), listOf(0, 3, 6, 9).map(::colourAt)) // "1  국어\n2  수학"
    }

    @Test fun todoLineFormats() {
        fun line(date: String, done: Boolean = false, text: String = "숙제") = TodoWidgetProvider.line(Todo("x", date, text, done), "20260305", 4)
        assertEquals(listOf("오늘  숙제", "내일  숙제", "수요일  숙제", "수요일  숙제", "3/12  숙제", "금요일  숙제", "2/26  숙제"),
            listOf("20260305", "20260306", "20260304", "20260311", "20260312", "20260227", "20260226").map { line(it) })
        assertEquals("✓ 오늘  숙제", line("20260305", done = true))
        assertEquals("내일  수학 문제…", TodoWidgetProvider.line(Todo("x", "20260306", "수학 문제 풀기", false), "20260305", 5))
    }

    @Test fun periodStateAndTicker() {
        val w = PeriodWidgetProvider()
        val tt = (1..7).map { it to "과목$it" }
        fun st(h: Int, m: Int, dow: Int = TUESDAY, tomorrow: List<Pair<Int, String>> = emptyList(), tomorrowDow: Int = dow % 7 + 1) =
            w.stateFor(h * 60 + m, dow, tt, tomorrow, tomorrowDow)
        fun PeriodWidgetProvider.State.row() = listOf(status, range, subject, targetMinute, unit)
        assertEquals(PeriodWidgetProvider.State("휴일", "", emptyList(), "오늘은 수업이 없어요", null, ""), st(10, 0, SATURDAY))
        assertEquals(listOf("1교시", "08:50–09:40", "과목1", 580, "남음"), st(8, 55).row())
        assertEquals(listOf("쉬는시간", "2교시 09:50", "과목2", 590, "후 시작"), st(9, 40).row()) // a period's end minute is a break
        assertEquals(listOf("등교 전", "1교시 08:50", "과목1", 530, "후 시작"), st(8, 0).row())
        assertEquals(listOf("학급조례", "1교시 08:50", "자습", 530, "후 시작"), st(8, 35, MONDAY).row())
        assertEquals(listOf("중식", "5교시 13:40", "과목5", 820, "후 시작"), st(12, 50).row())
        assertEquals(listOf("청소·종례", "", "오늘 수업 끝", null, ""), st(16, 40).row())
        assertEquals(listOf("일과 종료", "", "오늘 수업 끝", null, ""), st(19, 0).row())

        val during = st(8, 55).tickerLines
        assertEquals(listOf("다음  2교시 과목2 09:50", "중식 12:40", "7교시 과목7 15:40"), listOf(during[0], during[3], during[6]))
        assertEquals(7, during.size)
        val tomorrow = st(16, 40, tomorrow = listOf(1 to "국어")).tickerLines
        assertEquals(listOf("내일  1교시 국어 08:50", "2교시 - 09:50"), tomorrow.take(2))
        assertEquals(8, tomorrow.size)
        assertEquals(listOf("내일은 수업이 없어요"), st(16, 40, FRIDAY, listOf(1 to "국어")).tickerLines)
    }
}
