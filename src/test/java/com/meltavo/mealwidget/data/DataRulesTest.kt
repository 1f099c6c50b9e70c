package com.meltavo.mealwidget.data

import com.meltavo.mealwidget.data.MealCode.BREAKFAST
import com.meltavo.mealwidget.data.MealCode.DINNER
import com.meltavo.mealwidget.data.MealCode.LUNCH
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * clear() zeroes seconds and milliseconds. mo is 1-based while Calendar months start at 0, so
     * at(2026, 12, 31, ...) is 31 December.
     */
    private fun at(y: Int, mo: Int, d: Int, h: Int, mi: Int): Calendar =
        Calendar.getInstance().apply { clear(); set(y, mo - 1, d, h, mi) }

    @Test fun mealScheduleSwitchTimes() {
        // The times come in pairs on each side of a switch. Breakfast runs until 7:19, lunch
        // starts at 7:20, dinner at 12:40, and breakfast again from 17:20.
        val times = listOf(0 to 0, 7 to 19, 7 to 20, 12 to 39, 12 to 40, 17 to 19, 17 to 20, 23 to 59)
        assertEquals(
            listOf(BREAKFAST, BREAKFAST, LUNCH, LUNCH, DINNER, DINNER, BREAKFAST, BREAKFAST),
            times.map { (h, m) -> MealSchedule.defaultMealCode(at(2026, 12, 31, h, m)) }
        )
        val evening = at(2026, 12, 31, 17, 20)
        // After the evening switch, breakfast means the next morning, which here crosses into
        // 2027.
        assertEquals("20270101", MealSchedule.targetDateFor(BREAKFAST, evening))
        assertEquals(31, evening.get(Calendar.DATE)) // caller's calendar not moved
        assertEquals("20261231", MealSchedule.targetDateFor(BREAKFAST, at(2026, 12, 31, 7, 0)))
        assertEquals("20261231", MealSchedule.targetDateFor(DINNER, at(2026, 12, 31, 18, 0)))
        // Saturday/Sunday → next Monday (also across a month end), weekdays unchanged
        assertEquals(
            listOf("20260914", "20260914", "20260911", "20261102"),
            listOf("20260912", "20260913", "20260911", "20261031").map(MealSchedule::timetableDateFor)
        )
    }

    @Test fun neisMealParsing() {
        // The rows sit after a head entry. Both <br/> and <br> separate dishes, and a trailing
        // <br/> adds no empty dish. Allergy groups such as (1.5.6) are dropped, and codes 1 and 3
        // map to breakfast and dinner.
        val body = """{"mealServiceDietInfo":[{"head":[]},{"row":[
            {"MMEAL_SC_CODE":"1","DDISH_NM":"흑미밥 <br/>북어국 (1.5.6)<br/>계란말이 (13)<br/>"},
            {"MMEAL_SC_CODE":"3","DDISH_NM":"카레라이스 (2.5.13)<br>귤"}]}]}"""
        assertEquals(
            MealFetchResult.Success(listOf(
                MealSlot(BREAKFAST, listOf("흑미밥", "북어국", "계란말이")),
                MealSlot(DINNER, listOf("카레라이스", "귤"))
            )),
            NeisApi.parse(body)
        )
        // INFO-200 means no rows and gives Empty. Any other RESULT code becomes an Error carrying
        // the server's message. HTML, or a head with no row list, is also an Error.
        assertEquals(MealFetchResult.Empty, NeisApi.parse("""{"RESULT":{"CODE":"INFO-200","MESSAGE":"없음"}}"""))
        assertEquals(MealFetchResult.Error("인증키 오류"), NeisApi.parse("""{"RESULT":{"CODE":"ERROR-290","MESSAGE":"인증키 오류"}}"""))
        assertTrue(NeisApi.parse("<html>502</html>") is MealFetchResult.Error)
        assertTrue(NeisApi.parse("""{"mealServiceDietInfo":[{"head":[]}]}""") is MealFetchResult.Error)
    }

    @Test fun neisTimetableParsingAndDepartmentFilter() {
        fun row(dept: String, p: String, s: String) = """{"DDDEP_NM":"$dept","PERIO":"$p","ITRT_CNTNT":"$s"}"""
        // The trailing space in "전자과 " still matches 전자과. The blank subject and the period x are
        // dropped. Where two rows share a period the first one wins, so period 3 keeps 문학, not 음악,
        // and the result is ordered by period.
        val rows = listOf(row("메카트로닉스과", "1", "유압제어"), row("전자과 ", "3", "문학"), row("전자과", "1", "대수"),
            row("전자과", "3", "음악"), row("전자과", "2", " "), row("전자과", "x", "정보"))
        fun body(root: String) = """{"$root":[{"head":[]},{"row":[${rows.joinToString(",")}]}]}"""
        val all = TimetableFetchResult.Success(listOf(PeriodEntry(1, "유압제어"), PeriodEntry(3, "문학")))
        assertEquals(
            TimetableFetchResult.Success(listOf(PeriodEntry(1, "대수"), PeriodEntry(3, "문학"))),
            NeisTimetableApi.parse(body("hisTimetable"), SchoolKind.HIGH, "전자과")
        )
        // An empty department turns the filter off, so the first row of each period from any
        // department is kept.
        assertEquals(all, NeisTimetableApi.parse(body("hisTimetable"), SchoolKind.HIGH, ""))
        // A middle school reads misTimetable and ignores the department.
        assertEquals(all, NeisTimetableApi.parse(body("misTimetable"), SchoolKind.MIDDLE, "전자과"))
        assertEquals(TimetableFetchResult.Empty, NeisTimetableApi.parse(body("hisTimetable"), SchoolKind.HIGH, "건축과"))
        assertEquals(TimetableFetchResult.Empty,
            NeisTimetableApi.parse("""{"RESULT":{"CODE":"INFO-200","MESSAGE":"없음"}}""", SchoolKind.HIGH, ""))
        assertEquals(TimetableFetchResult.Error("필수 값 누락"),
            NeisTimetableApi.parse("""{"RESULT":{"CODE":"ERROR-300","MESSAGE":"필수 값 누락"}}""", SchoolKind.HIGH, ""))
        assertTrue(NeisTimetableApi.parse("oops", SchoolKind.ELEMENTARY, "") is TimetableFetchResult.Error)
    }

    @Test fun subjectAliasRules() {
        assertEquals("영어", SubjectAlias.apply("영어 Ⅰ")) // Roman numeral and space normalised to 영어I
        assertEquals("국어", SubjectAlias.apply("공통국어2"))
        assertEquals("조립", SubjectAlias.apply("전기전자 장치조립"))
        assertEquals("역학", SubjectAlias.apply("공업역학")) // substring rule after an exact miss
        assertEquals("문학 (A)", SubjectAlias.apply("문학 (A)")) // unmatched: unchanged, not the key
    }

    @Test fun periodState() {
        // Period 1 runs from 8:50 to 9:39 and 9:40 is a break. Period 4 ends at 12:39 and period 7
        // at 16:29. 8:35 and 16:30 fall outside every period.
        val times = listOf(8 to 35, 8 to 49, 8 to 50, 9 to 39, 9 to 40, 12 to 39, 12 to 40, 13 to 40, 16 to 29, 16 to 30)
        assertEquals(
            listOf(null, null, 1, 1, null, 4, null, 5, 7, null),
            times.map { (h, m) -> SchoolSchedule.currentPeriod(at(2026, 9, 8, h, m)) }
        )
        // The segment functions take minutes since midnight: 760 is 12:40, 580 is 9:40 and 1080 is
        // 18:00, after the last segment. nextClass skips lunch and lands on period 5.
        assertEquals(8, SchoolSchedule.segmentAt(760)?.key) // lunch starts where period 4 ends
        assertNull(SchoolSchedule.segmentAt(580)) // 9:40 break
        assertEquals(2, SchoolSchedule.nextSegment(580)?.key)
        assertEquals(5, SchoolSchedule.nextClass(760)?.key)
        assertNull(SchoolSchedule.segmentAt(1080))
        assertNull(SchoolSchedule.nextSegment(1080))
        val b = SchoolSchedule.boundaryMinutes()
        assertEquals(b.distinct().sorted(), b)
        // There are 17 boundaries, from 8:30 (510) to 18:00 (1080), sorted and without duplicates.
        assertEquals(listOf(17, 510, 1080), listOf(b.size, b.first(), b.last()))
    }

    @Test fun busWrapAround() {
        // Times are seconds since midnight, and a bus leaving at this very second is still listed
        // with a zero wait. Tomorrow's waits add the 3180 s left today, so 05:38 is 3180 + 20280 =
        // 23460.
        val atLast = BusTimetable.next(23 * 3600 + 7 * 60) // exactly at the last bus, 23:07
        assertEquals(listOf("23:07", "05:38", "06:20"), atLast.map { it.hhmm })
        assertEquals(listOf(false, true, true), atLast.map { it.tomorrow })
        assertEquals(listOf(0, 23460, 25980), atLast.map { it.waitSeconds })
        // The second argument caps the list at two. 23:30 is 84600 s, so 05:38 is 1800 + 20280 =
        // 22080 s away.
        val late = BusTimetable.next(84600, 2) // 23:30
        assertEquals(listOf("553" to 22080, "5000" to 24600), late.map { it.route to it.waitSeconds })
        // There is one refresh moment per departure, each one second after it, so 5:38 gives 338 ×
        // 60 + 1.
        val r = BusTimetable.refreshSeconds()
        assertEquals(BusTimetable.DEPARTURES.size, r.size)
        assertEquals(listOf(338 * 60 + 1, (23 * 60 + 7) * 60 + 1), listOf(r.first(), r.last()))
    }

    @Test fun todoWeekFilterAndInvalidSave() {
        // Six items are saved, but all() later returns five, with f (blank text) the odd one out.
        // e and d fall in the weeks before and after.
        TodoStore.save(ctx, """[{"id":"a","d":"20261130","t":"월","done":true},{"id":"b","d":"20261206","t":"일"},
            {"id":"c","d":"20261202","t":"수"},{"id":"d","d":"20261207","t":"다음주"},{"id":"e","d":"20261129","t":"지난주"},
            {"id":"f","d":"20261203","t":"  "}]""")
        // week Mon 11/30 .. Sun 12/6, open items first, then by date
        assertEquals(listOf("c", "b", "a"), TodoStore.week(ctx, at(2026, 12, 2, 12, 0)).map { it.id })
        // Sunday 23:59 still falls in that week. Monday 0:00 starts the next one, which holds only
        // d.
        assertEquals(listOf("c", "b", "a"), TodoStore.week(ctx, at(2026, 12, 6, 23, 59)).map { it.id })
        assertEquals(listOf("d"), TodoStore.week(ctx, at(2026, 12, 7, 0, 0)).map { it.id })
        val before = TodoStore.rawJson(ctx)
        // A truncated JSON string is rejected, and the stored list stays as it was.
        TodoStore.save(ctx, "[{\"id\":")
        assertEquals(before, TodoStore.rawJson(ctx))
        assertEquals(5, TodoStore.all(ctx).size)
    }

    @Test fun bundledOverlayAndDepartmentOffset() {
        AppSettings.setSchool(ctx, SchoolInfo("R10", "", "1421116", "", SchoolKind.HIGH))
        val mon = "20260907"
        // The same grade and class give different rows per department, as the trailing class keys
        // show.
        assertEquals(PeriodEntry(1, "문학"), BundledTimetable.forDate(ctx, mon, "전자과", 2, 1)!!.first()) // "2-1"
        assertEquals(PeriodEntry(1, "유압제어"), BundledTimetable.forDate(ctx, mon, "메카트로닉스과", 2, 1)!!.first()) // "2-9"
        assertNull(BundledTimetable.forDate(ctx, "20260912", "전자과", 2, 1)) // Saturday
        assertNull(BundledTimetable.forDate(ctx, mon, "전자과", 3, 1)) // class not in the file
        // Tuesday 1-1: 과A, 공통영어2, 공통수학2, 체A, ...
        val bundled = BundledTimetable.forDate(ctx, "20260908", "전자과", 1, 1)
        // Only period 4 takes the bundled name 체A. Period 1 keeps 문학 although the bundled list has
        // 과A there, and periods 2 and 8 stay as the server sent them.
        val neis = listOf(PeriodEntry(1, "문학"), PeriodEntry(2, "공통영어2"), PeriodEntry(4, "스포츠생활2"), PeriodEntry(8, "자습"))
        assertEquals(
            listOf(PeriodEntry(1, "문학"), PeriodEntry(2, "공통영어2"), PeriodEntry(4, "체A"), PeriodEntry(8, "자습")),
            TimetableRepository.overlayAB(neis, bundled)
        )
        AppSettings.setSchool(ctx, SchoolInfo("R10", "", "8750123", "", SchoolKind.HIGH))
        assertNull(BundledTimetable.forDate(ctx, mon, "전자과", 2, 1)) // other schools have no bundled data
    }
}
