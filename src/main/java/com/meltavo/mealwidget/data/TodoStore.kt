package com.meltavo.mealwidget.data

import android.content.Context
import android.util.Log

import org.json.JSONArray

import java.util.Calendar

/**
 * Persists to-dos as a JSON array in SharedPreferences as one opaque blob. */
object TodoStore {
    private const val PREFS = "todos"
    private const val KEY_ITEMS = "items"

    fun save(context: Context, json: String) {
        // Reject invalid JSON so the previously stored list is kept.
        if (parseOrNull(json) == null) {
            Log.w("TodoStore", "invalid todo json, keeping previous")
            return
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_ITEMS, json).apply()
    }

    /** Raw stored JSON, or "[]" if nothing is stored. */
    fun rawJson(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ITEMS, null) ?: "[]"

    /** Every stored to-do (decoded). Empty list on first run / failure. */
    fun all(context: Context): List<Todo> = parseOrNull(rawJson(context)) ?: emptyList()

    /** To-dos dated in the Monday-to-Sunday week containing [now]. */
    fun week(context: Context, now: Calendar = Calendar.getInstance()): List<Todo> =
        inWeek(all(context), now)

    /** Filters [items] to the week of [now], open items first, then by date. */
    internal fun inWeek(items: List<Todo>, now: Calendar): List<Todo> {
        val monday = now.clone() as Calendar
        // Days since Monday (DAY_OF_WEEK: Sunday = 1 … Saturday = 7).
        monday.add(Calendar.DATE, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7))
        val from = MealSchedule.format(monday)
        val to = MealSchedule.format((monday.clone() as Calendar).apply { add(Calendar.DATE, 6) })
        // This string comparison is correct only because dates are fixed-width yyyyMMdd.
        return items.filter { it.date >= from && it.date <= to }
            .sortedWith(compareBy({ it.done }, { it.date }))
    }

    /** Decode the raw json, or null if it isn't a JSON array (corrupted blob). */
    private fun parseOrNull(json: String): List<Todo>? = try {
        val arr = JSONArray(json)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val date = o.optString("d")
            val text = o.optString("t").trim()
            // Items without an 8-character date or with blank text are skipped rather than failing
            // the whole parse.
            if (date.length != 8 || text.isEmpty()) return@mapNotNull null
            Todo(o.optString("id"), date, text, o.optBoolean("done"))
        }
    } catch (e: Exception) {
        null
    }

}
