/*
 * Runs the meal, timetable and school-search code against a stub server that answers from DATA,
 * and checks both the returned result and what each repository leaves in its cache. The repository
 * calls take a date but no school code, so each test that fetches first selects a school through
 * AppSettings.
 */
package com.meltavo.mealwidget.data

import com.meltavo.mealwidget.StubServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Every meal row belongs to office R10 and school 8750123, the school the meal tests select. The
 * dish string keeps the raw separators and allergy numbers, which the parser has to remove.
 */
private fun meal(ymd: String, code: String, dish: String) =
    """{"ATPT_OFCDC_SC_CODE":"R10","SD_SCHUL_CODE":"8750123","MLSV_YMD":"$ymd","MMEAL_SC_CODE":"$code","DDISH_NM":"$dish"}"""

private fun tt(school: String, ymd: String, grade: Int, p: Int, s: String) =
    """{"ATPT_OFCDC_SC_CODE":"R10","SD_SCHUL_CODE":"$school","ALL_TI_YMD":"$ymd","DDDEP_NM":"전자과","GRADE":"$grade","CLASS_NM":"1","PERIO":"$p","ITRT_CNTNT":"$s"}"""

/**
 * The office name is the code plus 교육청, which is why the search expects B10교육청 in the second
 * field.
 */
private fun sch(office: String, code: String, name: String, kind: String) =
    """{"ATPT_OFCDC_SC_CODE":"$office","ATPT_OFCDC_SC_NM":"${office}교육청","SD_SCHUL_CODE":"$code","SCHUL_NM":"$name","SCHUL_KND_SC_NM":"$kind"}"""

/**
 * Three schools for search. Lunch (code 2) on 12-01 and dinner (code 3) on 12-02 for 8750123.
 * Timetable rows for periods 1, 2 and 5 of 1421116, plus one grade-2 row for 8750123.
 */
private val DATA = """{
 "schoolInfo":[${sch("R10", "8750123", "가온공업고등학교", "고등학교")},${sch("B10", "7010569", "가온중학교", "중학교")},${sch("B10", "7010001", "누리초등학교", "초등학교")}],
 "mealServiceDietInfo":[${meal("20261201", "2", "현미밥 <br/>미역국 (5.6)")},${meal("20261202", "3", "카레")}],
 "hisTimetable":[${tt("1421116", "20260907", 1, 1, "공통국어2")},${tt("1421116", "20260907", 1, 2, "공통수학2")},
  ${tt("1421116", "20260907", 1, 5, "공통영어2")},${tt("8750123", "20261201", 2, 1, "문학")}]
}"""

@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    @get:Rule val stub = StubServerRule(DATA)
    private val ctx = RuntimeEnvironment.getApplication()

    private fun school(code: String) = AppSettings.setSchool(ctx, SchoolInfo("R10", "", code, "", SchoolKind.HIGH))

    /**
     * The dish string splits at <br/> and loses its allergy group (5.6), giving two names, and
     * code 2 becomes LUNCH. peekCache then returns the same list.
     */
    @Test fun mealsFetchedAndCached() {
        school("8750123")
        val lunch = listOf(MealSlot(MealCode.LUNCH, listOf("현미밥", "미역국")))
        assertEquals(MealFetchResult.Success(lunch), MealRepository.getMeals(ctx, "20261201"))
        assertEquals(lunch, MealRepository.peekCache(ctx, "20261201"))
    }

    /**
     * Period 2 keeps the server's name, while 1 and 5 take the bundled ones. The cache holds this
     * merged list, not the raw server rows.
     */
    @Test fun timetableFetchedWithBundledOverlayAndCached() {
        school("1421116")
        // Monday, class 1-1 in the bundled file: 국A, 공통수학2, ..., 영B in period 5
        val want = listOf(PeriodEntry(1, "국A"), PeriodEntry(2, "공통수학2"), PeriodEntry(5, "영B"))
        assertEquals(TimetableFetchResult.Success(want), TimetableRepository.getTimetable(ctx, "20260907", "전자과", 1, 1))
        assertEquals(want, TimetableRepository.peekCache(ctx, "20260907", "전자과", 1, 1))
    }

    /**
     * 가온 matches two schools, returned in the data's order with the kind read from
     * SCHUL_KND_SC_NM. An unknown name gives an empty list, not an error.
     */
    @Test fun schoolSearchByName() {
        assertEquals(
            listOf(SchoolInfo("B10", "B10교육청", "7010569", "가온중학교", SchoolKind.MIDDLE)),
            NeisSchoolApi.search("가온중")
        )
        assertEquals(listOf(SchoolKind.HIGH, SchoolKind.MIDDLE), NeisSchoolApi.search("가온").map { it.kind })
        assertEquals(SchoolKind.ELEMENTARY, NeisSchoolApi.search("누리").single().kind)
        assertEquals(emptyList<SchoolInfo>(), NeisSchoolApi.search("없는학교"))
    }

    /**
     * The steps depend on their order. Caches fill while the server still has rows, then the
     * server empties, then a cache timestamp is edited, then the server stops.
     */
    @Test fun cacheFreshnessAndFallbacks() {
        school("8750123")
        val d1 = MealRepository.getMeals(ctx, "20261201")
        val d2 = MealRepository.getMeals(ctx, "20261202")
        val t = TimetableRepository.getTimetable(ctx, "20261201", "전자과", 2, 1)
        assertTrue(d1 is MealFetchResult.Success && d2 is MealFetchResult.Success)
        assertEquals(TimetableFetchResult.Success(listOf(PeriodEntry(1, "문학"))), t)

        stub.load("{}") // from now on the server has no rows (INFO-200)
        assertEquals(d1, MealRepository.getMeals(ctx, "20261201"))
        assertEquals(t, TimetableRepository.getTimetable(ctx, "20261201", "전자과", 2, 1))
        val prefs = ctx.getSharedPreferences("meal_cache", 0)
        val now = System.currentTimeMillis()
        // Cache times are stored in meal_cache under meals_<school>-<date>_ts. The 29 and 31
        // minute ages put the freshness limit between them.
        prefs.edit().putLong("meals_8750123-20261201_ts", now - 29 * 60_000).commit()
        assertEquals(d1, MealRepository.getMeals(ctx, "20261201")) // 29 min old: still fresh
        prefs.edit().putLong("meals_8750123-20261201_ts", now - 31 * 60_000).commit()
        // The stale entry forces a refetch, and the now-empty server yields Empty instead of the
        // old data.
        assertEquals(MealFetchResult.Empty, MealRepository.getMeals(ctx, "20261201")) // stale: refetched
        assertNull(MealRepository.peekCache(ctx, "20261201")) // Empty cleared the entry

        stub.server.stop() // network errors from here on
        // With the server stopped, even a forced refresh answers with the stale 12-02 meals.
        assertEquals(d2, MealRepository.getMeals(ctx, "20261202", forceRefresh = true)) // stale fallback
        assertTrue(MealRepository.getMeals(ctx, "20261201") is MealFetchResult.Error) // nothing resurrected
        assertEquals(t, TimetableRepository.getTimetable(ctx, "20261201", "전자과", 2, 1, forceRefresh = true))

        // School 1421116: bundled data beats a stale cache and is not written to it; nothing at all → Error
        school("1421116")
        AppSettings.setClassInfo(ctx, "전자과", 1, 1)
        TimetableRepository.saveCachedData(ctx, "20260907", """[{"PERIO":"1","ITRT_CNTNT":"실습"}]""")
        val bundled = BundledTimetable.forDate(ctx, "20260907", "전자과", 1, 1)!!
        // The true is forceRefresh. The bundled list wins over the cached 실습 row, which peekCache
        // still returns afterwards.
        assertEquals(TimetableFetchResult.Success(bundled), TimetableRepository.getTimetable(ctx, "20260907", "전자과", 1, 1, true))
        assertEquals(listOf(PeriodEntry(1, "실습")), TimetableRepository.peekCache(ctx, "20260907", "전자과", 1, 1))
        // 20260912 is a Saturday with no bundled class, no cache and no server, so the result is
        // Error.
        assertTrue(TimetableRepository.getTimetable(ctx, "20260912", "전자과", 1, 1) is TimetableFetchResult.Error)
    }
}
