/*
 * Holds one automation rule: how its conditions combine, the actions it runs, a cooldown with the
 * last trigger time, and an armed flag. The companion turns condition and action lists into JSON
 * array strings and back, one object per element, using each item's own toJson and fromJson.
 */
package com.meltavo.mealwidget.pulse.automation

import org.json.JSONArray

data class Rule(
    val id: Long,
    val name: String,
    val enabled: Boolean,
    val matchMode: MatchMode,
    val conditions: List<Condition>,
    val actions: List<Action>,
    val cooldownMs: Long,
    val lastTriggeredAt: Long?,
    val armed: Boolean,
) {
    /**
     * `true` when the rule has a non-blank name, at least one action, and at
     * least one condition.
     */
    val isValid: Boolean get() = name.isNotBlank() && actions.isNotEmpty() && conditions.isNotEmpty()

    companion object {
        // Throws JSONException if s is not a JSON array, or if an element is not an object or
        // lacks "type".
        fun conditionsFromJson(s: String): List<Condition> =
            JSONArray(s).let { arr -> (0 until arr.length()).map { Condition.fromJson(arr.getJSONObject(it)) } }

        fun actionsFromJson(s: String): List<Action> =
            JSONArray(s).let { arr -> (0 until arr.length()).map { Action.fromJson(arr.getJSONObject(it)) } }

        fun conditionsToJson(list: List<Condition>): String =
            JSONArray().apply { list.forEach { put(it.toJson()) } }.toString()

        fun actionsToJson(list: List<Action>): String =
            JSONArray().apply { list.forEach { put(it.toJson()) } }.toString()
    }
}
