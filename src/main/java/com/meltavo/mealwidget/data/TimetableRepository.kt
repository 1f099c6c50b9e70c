package com.meltavo.mealwidget.data

import android.content.Context
import android.util.Log

/**
 * One-day timetable fetch with a small persistent cache.
 */
object TimetableRepository {

    private const val PREFS = "timetable_cache"
    private const val TTL_MS = 30L * 60 * 1000 // 30 min

    fun getTimetable(
        context: Context,
        dateYmd: String,
        department: String,
        grade: Int,
        classNum: Int,
        forceRefresh: Boolean = false
    ): TimetableFetchResult {
        // Office code and school kind only feed the network call; the cache key uses the school
        // code alone, so switching office with the same school code reuses entries.
        val officeCode = AppSettings.getOfficeCode(context)
        val schoolCode = AppSettings.getSchoolCode(context)
        val kind = AppSettings.getSchoolKind(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Every part of the key must match what saveCachedData and peekCache build, or their
        // entries are never found here.
        val k = key("$schoolCode-$dateYmd-$department-$grade-$classNum")

        val cached = prefs.getString(k, null)
        val cachedAt = prefs.getLong("${k}_ts", 0L)
        // A missing timestamp reads as 0, which makes the entry stale rather than fresh.
        val fresh = (System.currentTimeMillis() - cachedAt) < TTL_MS

        if (!forceRefresh && cached != null && fresh) {
            // A cached blob that fails to parse falls through to a network fetch instead of
            // returning.
            deserialize(cached)?.let { return TimetableFetchResult.Success(it) }
        }

        val result = NeisTimetableApi.fetchDay(dateYmd, officeCode, schoolCode, kind, department, grade, classNum)
        // The bundled overlay is applied only on a successful fetch; failures skip straight to the
        // fallbacks.
        val finalResult = if (result is TimetableFetchResult.Success) {
            val bundled = BundledTimetable.forDate(context, dateYmd, department, grade, classNum)
            TimetableFetchResult.Success(overlayAB(result.periods, bundled))
        } else result

        if (finalResult is TimetableFetchResult.Success) {
            prefs.edit()
                .putString(k, serialize(finalResult.periods))
                .putLong("${k}_ts", System.currentTimeMillis())
                .apply()
            Log.i("TimetableRepo", "Fetched ${finalResult.periods.size} periods for $dateYmd $department $grade-$classNum")
            return finalResult
        }

        // Network failed — fall back to bundled data if available.
        val bundled = BundledTimetable.forDate(context, dateYmd, department, grade, classNum)
        // Bundled data is preferred over a stale cache, and it is returned without the overlay or
        // any write to the cache.
        if (bundled != null) return TimetableFetchResult.Success(bundled)

        // Then fall back to any stale cache as last resort.
        if (cached != null) deserialize(cached)?.let { return TimetableFetchResult.Success(it) }
        // Reached only when the fetch failed and neither bundled nor cached data was usable, so
        // this is the failure result.
        return finalResult
    }

    /**
     * For each NEIS period, if the bundled timetable has a subject for the same
     * period whose A/B base name (from SubjectAlias.AB_BASE) appears in the NEIS
     * subject or its alias, show the bundled subject instead.
     */
    internal fun overlayAB(
        neis: List<PeriodEntry>,
        bundled: List<PeriodEntry>?
    ): List<PeriodEntry> {
        if (bundled.isNullOrEmpty()) return neis
        // If bundled data repeats a period, associate keeps the last subject for it.
        val byTime = bundled.associate { it.period to it.subject }
        return neis.map { p ->
            val exact = byTime[p.period]
            val alias = exact?.let { SubjectAlias.AB_BASE[it] }
            // The subject is swapped only when the bundled name has an AB_BASE entry and that base
            // appears in the raw or aliased NEIS subject; otherwise the NEIS entry is kept.
            if (exact != null && alias != null && (p.subject.contains(alias) || SubjectAlias.apply(p.subject).contains(alias))) {
                p.copy(subject = exact)
            } else p
        }
    }

    fun saveCachedData(context: Context, dateYmd: String, jsonStr: String) {
        val schoolCode = AppSettings.getSchoolCode(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The key is built from the stored settings, not from arguments, so it only hits
        // getTimetable entries requested with these same settings.
        val key = key("$schoolCode-$dateYmd-${AppSettings.getDepartment(context)}-${AppSettings.getGrade(context)}-${AppSettings.getClassNum(context)}")
        
        // Parse the raw NEIS rows into PeriodEntry; on a parse error nothing is cached.
        val list = mutableListOf<com.meltavo.mealwidget.data.PeriodEntry>()
        try {
            val arr = org.json.JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val row = arr.getJSONObject(i)
                // Rows with a non-numeric PERIO or a blank ITRT_CNTNT are dropped silently.
                val p = row.optString("PERIO")?.toIntOrNull()
                val s = row.optString("ITRT_CNTNT")?.trim()
                if (p != null && !s.isNullOrEmpty()) {
                    list.add(com.meltavo.mealwidget.data.PeriodEntry(p, s))
                }
            }
        } catch (e: Exception) {
            // A partial or empty list is not cached as fresh; the entry already there stays.
            Log.e("TimetableRepository", "Failed to parse jsonStr", e)
            return
        }

        // Apply bundled overlay just like in getTimetable
        val dept = AppSettings.getDepartment(context)
        val grade = AppSettings.getGrade(context)
        val classNum = AppSettings.getClassNum(context)
        val bundled = BundledTimetable.forDate(context, dateYmd, dept, grade, classNum)
        val finalPeriods = overlayAB(list, bundled)

        prefs.edit()
            .putString(key, serialize(finalPeriods))
            .putLong("${key}_ts", System.currentTimeMillis())
            .apply()
    }

    /** Sync read of the cached timetable for the given day, or null if none. */
    fun peekCache(
        context: Context,
        dateYmd: String,
        department: String,
        grade: Int,
        classNum: Int
    ): List<PeriodEntry>? {
        val schoolCode = AppSettings.getSchoolCode(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val k = key("$schoolCode-$dateYmd-$department-$grade-$classNum")
        // There is no TTL check, so stale entries are returned too.
        val json = prefs.getString(k, null) ?: return null
        return deserialize(json)
    }

    private fun key(k: String) = "tt_$k"

    private fun serialize(periods: List<PeriodEntry>): String {
        val arr = org.json.JSONArray()
        for (p in periods) {
            val o = org.json.JSONObject()
            o.put("period", p.period)
            o.put("subject", p.subject)
            arr.put(o)
        }
        return arr.toString()
    }

    /**
     * Any malformed entry makes the whole list null, not a partial list.
     */
    private fun deserialize(json: String): List<PeriodEntry>? = try {
        val arr = org.json.JSONArray(json)
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            PeriodEntry(o.getInt("period"), o.getString("subject"))
        }
    } catch (e: Exception) {
        null
    }
}
