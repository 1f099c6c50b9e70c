/*
 * Returns a day's meal slots for the configured school, serving a SharedPreferences copy while it
 * is under 30 minutes old and otherwise calling NeisApi.fetchDay. Each cache entry is a JSON
 * string plus a write timestamp, both under keys built from the school code and the date. A
 * successful fetch overwrites both, an empty answer deletes both, and a failed fetch falls back to
 * any cached copy regardless of its age. peekCache reads the same entry without a network call or
 * an age check.
 */
package com.meltavo.mealwidget.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 급식 데이터 저장소.
 * - SharedPreferences 캐시 (기본 TTL 30분)
 * - 네트워크 실패 시 캐시 fallback
 */
object MealRepository {

    private const val PREFS = "meal_cache"
    /**
     * 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    private const val TTL_MS = 30 * 60 * 1000L

    fun getMeals(
        context: Context,
        dateYmd: String,
        forceRefresh: Boolean = false
    ): MealFetchResult {
        val office = AppSettings.getOfficeCode(context)
        val school = AppSettings.getSchoolCode(context)

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The office code is read but is not part of the key, so entries are keyed by school code
        // and date only; school A123 and date 20240305 are stored under "meals_A123-20240305".
        val cacheKey = "$school-$dateYmd"
        val cachedJson = prefs.getString(key(cacheKey), null)
        val cachedAt = prefs.getLong(tsKey(cacheKey), 0L)
        // A missing timestamp reads as 0, so the difference is far above TTL_MS and the entry
        // counts as stale.
        val isFresh = System.currentTimeMillis() - cachedAt < TTL_MS

        // 캐시 유효하면 즉시 반환
        if (!forceRefresh && cachedJson != null && isFresh) {
            // If the cached JSON cannot be parsed, deserialize gives null and control falls
            // through to a network fetch instead of returning.
            deserialize(cachedJson)?.let { return MealFetchResult.Success(it) }
        }

        val result = NeisApi.fetchDay(dateYmd, office, school)
        when (result) {
            is MealFetchResult.Success -> {
                prefs.edit()
                    .putString(key(cacheKey), serialize(result.slots))
                    .putLong(tsKey(cacheKey), System.currentTimeMillis())
                    .apply()
            }
            is MealFetchResult.Empty -> {
                // Empty means no meals for that day, so any older cached menu is removed rather
                // than served later as stale data.
                prefs.edit()
                    .remove(key(cacheKey))
                    .remove(tsKey(cacheKey))
                    .apply()
            }
            is MealFetchResult.Error -> {
                // 네트워크 실패 시 stale 캐시가 있으면 그것을 보여준다.
                if (cachedJson != null) {
                    // Stale data comes back as Success here, so callers cannot tell it apart from
                    // a fresh fetch; with no usable cache, the Error is returned.
                    deserialize(cachedJson)?.let { return MealFetchResult.Success(it) }
                }
            }
        }

        return result
    }

    /**
     * UI 캐시 peek. 네트워크 없이 마지막 캐시(stale 포함)를 반환.
     */
    fun peekCache(context: Context, dateYmd: String): List<MealSlot>? {
        val school = AppSettings.getSchoolCode(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString(key("$school-$dateYmd"), null) ?: return null
        // Ignores the timestamp, so the result may be older than TTL_MS. It is null when nothing
        // is cached or the JSON cannot be parsed.
        return deserialize(json)
    }

    private fun key(cacheKey: String) = "meals_$cacheKey"
    private fun tsKey(cacheKey: String) = "meals_${cacheKey}_ts"

    /**
     * Stores each slot as an object with a "code" string and an "items" array of dish names, which
     * is the format deserialize reads back.
     */
    private fun serialize(slots: List<MealSlot>): String {
        val arr = JSONArray()
        for (s in slots) {
            val o = JSONObject()
            o.put("code", s.code.code)
            val items = JSONArray()
            for (it in s.items) items.put(it)
            o.put("items", items)
            arr.put(o)
        }
        return arr.toString()
    }

    private fun deserialize(json: String): List<MealSlot>? {
        return try {
            val arr = JSONArray(json)
            val result = mutableListOf<MealSlot>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val code = MealCode.fromCode(o.getString("code"))
                val itemsArr = o.getJSONArray("items")
                val items = (0 until itemsArr.length()).map { itemsArr.getString(it) }
                result.add(MealSlot(code, items))
            }
            result
        } catch (e: Exception) {
            null
        }
    }
}
