/*
 * Stores automation rules in the automation_rule table and appends run records to automation_exec,
 * getting the PulseDb helper on every call. all() rebuilds Rule objects in id order and falls back
 * to defaults when a stored column cannot be parsed. save() writes the fields a user edits, while
 * markTriggered and setArmed change only the trigger-state columns. Because save never writes
 * last_triggered_at, editing a rule keeps its cooldown clock. recentExecutions reads the log back
 * over a half-open time window.
 */
package com.meltavo.mealwidget.pulse.automation

import android.content.ContentValues
import android.content.Context

import com.meltavo.mealwidget.pulse.PulseDb

import org.json.JSONException

/** CRUD on automation_rule + execution log. */
object RuleStore {

    fun all(context: Context): List<Rule> {
        val db = PulseDb.get(context).readableDatabase
        return db.rawQuery(
            "SELECT id,name,enabled,match_mode,conditions,actions,cooldown_ms," +
                    "last_triggered_at,armed FROM automation_rule ORDER BY id ASC", null
        ).use { c ->
            buildList {
                // A bad match_mode string falls back to ALL, and corrupt condition or action JSON
                // falls back to an empty list, so one damaged row does not stop the others from
                // loading; with no conditions, RuleEvaluator.matches returns false for that rule.
                while (c.moveToNext()) add(
                    Rule(
                        id = c.getLong(0),
                        name = c.getString(1),
                        enabled = c.getInt(2) == 1,
                        matchMode = runCatching { MatchMode.valueOf(c.getString(3)) }
                            .getOrDefault(MatchMode.ALL),
                        conditions = runCatching { Rule.conditionsFromJson(c.getString(4)) }
                            .getOrDefault(emptyList()),
                        actions = runCatching { Rule.actionsFromJson(c.getString(5)) }
                            .getOrDefault(emptyList()),
                        cooldownMs = c.getLong(6),
                        lastTriggeredAt = if (c.isNull(7)) null else c.getLong(7),
                        armed = c.getInt(8) == 1
                    )
                )
            }
        }
    }

    /** Insert (id <= 0) or update. Returns the rule id, or -1 on invalid input. */
    @Throws(JSONException::class)
    fun save(context: Context, rule: Rule): Long {
        // Invalid rules return -1 before any database access, so nothing is written.
        if (!rule.isValid) return -1
        val now = System.currentTimeMillis()
        val cv = ContentValues().apply {
            put("name", rule.name)
            put("enabled", if (rule.enabled) 1 else 0)
            put("match_mode", rule.matchMode.name)
            // Serializing conditions or actions can throw JSONException, which reaches the caller
            // as declared.
            put("conditions", Rule.conditionsToJson(rule.conditions))
            put("actions", Rule.actionsToJson(rule.actions))
            put("cooldown_ms", rule.cooldownMs)
            put("armed", if (rule.armed) 1 else 0)
            put("updated_at", now)
        }
        val db = PulseDb.get(context).writableDatabase
        // An id above zero means an existing row; created_at is set only on insert, so updates
        // keep the first creation time.
        return if (rule.id > 0) {
            db.update("automation_rule", cv, "id=?", arrayOf(rule.id.toString()))
            rule.id
        } else {
            cv.put("created_at", now)
            // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, which is
            // the same value as the invalid-input result.
            db.insert("automation_rule", null, cv)
        }
    }

    fun setEnabled(context: Context, id: Long, enabled: Boolean) {
        PulseDb.get(context).writableDatabase.execSQL(
            "UPDATE automation_rule SET enabled=?, updated_at=? WHERE id=?",
            arrayOf(if (enabled) 1 else 0, System.currentTimeMillis(), id)
        )
    }

    fun delete(context: Context, id: Long) {
        PulseDb.get(context).writableDatabase
            .delete("automation_rule", "id=?", arrayOf(id.toString()))
    }

    /**
     * The timestamp feeds cooldownPassed, and armed=false lets a threshold rule stay disarmed
     * until shouldRearm passes; updated_at is left unchanged.
     */
    fun markTriggered(context: Context, id: Long, ts: Long, armed: Boolean) {
        PulseDb.get(context).writableDatabase.execSQL(
            "UPDATE automation_rule SET last_triggered_at=?, armed=? WHERE id=?",
            arrayOf(ts, if (armed) 1 else 0, id)
        )
    }

    fun setArmed(context: Context, id: Long, armed: Boolean) {
        PulseDb.get(context).writableDatabase.execSQL(
            "UPDATE automation_rule SET armed=? WHERE id=?",
            arrayOf(if (armed) 1 else 0, id)
        )
    }

    fun logExecution(
        context: Context, ruleId: Long, ts: Long,
        success: Boolean, failure: String?, summary: String
    ) {
        val cv = ContentValues().apply {
            put("rule_id", ruleId)
            put("ts", ts)
            put("success", if (success) 1 else 0)
            // A null failure is stored as SQL NULL.
            put("failure", failure)
            put("summary", summary)
        }
        PulseDb.get(context).writableDatabase.insert("automation_exec", null, cv)
    }

    /** Execution log rows in [from,to), oldest first: (ts, ruleId, summary). */
    fun recentExecutions(context: Context, from: Long, to: Long): List<Triple<Long, Long, String>> {
        val db = PulseDb.get(context).readableDatabase
        return db.rawQuery(
            "SELECT ts,rule_id,summary FROM automation_exec " +
                    "WHERE ts>=? AND ts<? ORDER BY ts ASC",
            arrayOf(from.toString(), to.toString())
        ).use { c ->
            buildList {
                // ts>=from and ts<to means adjacent windows such as [0,100) and [100,200) never
                // both return a row with ts=100.
                while (c.moveToNext()) add(Triple(c.getLong(0), c.getLong(1), c.getString(2)))
            }
        }
    }
}
