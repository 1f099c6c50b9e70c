/*
 * Returns a class's non-blank subjects per period for a weekday from a bundled JSON asset, or null
 * for another school code, weekends, missing data or an all-blank day. forDate checks the setting,
 * maps the date to a DAY_KEYS index and reads classes["grade-class"][day]; load parses the asset
 * once into cached.
 */
package com.meltavo.mealwidget.data

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * 내장 시간표 (assets의 timetable_2026_2.json).
 * 학교 코드가 SCHOOL_CODE가 아니면 null을 반환해 호출부가 다른 경로로 가도록.
 */
object BundledTimetable {

    private const val ASSET = "timetable_2026_2.json"
    private const val SCHOOL_CODE = "1421116"

    /**
     * Volatile so a parsed result is visible across threads; concurrent first calls may each parse
     * the asset and store it.
     */
    @Volatile private var cached: JSONObject? = null

    /**
     * 해당 날짜·학급의 교시별 과목 목록. 평일이 아니거나 데이터가 없으면 null.
     */
    fun forDate(
        context: Context,
        dateYmd: String,
        department: String,
        grade: Int,
        classNum: Int,
    ): List<PeriodEntry>? {
        if (AppSettings.getSchoolCode(context) != SCHOOL_CODE) return null
        val wd = weekdayIndex(dateYmd) ?: return null
        val root = load(context) ?: return null
        val classes = root.optJSONObject("classes") ?: return null

        // "메카" 학과는 파일에서 학급 번호가 8만큼 뒤에 이어진다.
        val pdfClass = when {
            // Example: grade 2, class 3 in such a department reads key "2-11".
            department.contains("메카") -> classNum + 8
            else -> classNum
        }
        val key = "$grade-$pdfClass"
        val classObj = classes.optJSONObject(key) ?: return null
        val dayKey = DAY_KEYS[wd]
        val arr = classObj.optJSONArray(dayKey) ?: return null

        val out = ArrayList<PeriodEntry>(arr.length())
        for (i in 0 until arr.length()) {
            val s = arr.optString(i).trim()
            // Period is the 1-based array index, so blanks leave gaps: ["A", "", "B"] gives
            // periods 1 and 3.
            if (s.isNotEmpty()) out.add(PeriodEntry(i + 1, s))
        }
        return if (out.isEmpty()) null else out
    }

    private val DAY_KEYS = arrayOf("mon", "tue", "wed", "thu", "fri")

    /** Monday=0..Friday=4, 주말 null. */
    private fun weekdayIndex(dateYmd: String): Int? {
        if (dateYmd.length != 8) return null
        val cal = Calendar.getInstance()
        // Month is reduced by one because Calendar months start at zero.
        cal.set(
            dateYmd.substring(0, 4).toInt(),
            dateYmd.substring(4, 6).toInt() - 1,
            dateYmd.substring(6, 8).toInt(),
        )
        // Calendar.MONDAY == 2
        val dow = cal.get(Calendar.DAY_OF_WEEK)
        // Sunday (1) gives -1 and Saturday (7) gives 5, so both are rejected.
        val idx = dow - Calendar.MONDAY
        return if (idx in 0..4) idx else null
    }

    private fun load(context: Context): JSONObject? {
        // Failures are not cached, so a later call retries the asset.
        cached?.let { return it }
        return try {
            val text = context.assets.open(ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
            JSONObject(text).also { cached = it }
        } catch (e: Exception) {
            Log.w("BundledTimetable", "load failed", e)
            null
        }
    }
}
