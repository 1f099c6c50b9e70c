package com.meltavo.mealwidget.pulse.automation

import com.meltavo.mealwidget.pulse.analysis.PulseTime

/** Pure AND/OR rule evaluation — no Android deps beyond [EvalContext]. */
object RuleEvaluator {

    fun matches(rule: Rule, ctx: EvalContext): Boolean {
        // A disabled rule or one with no conditions never matches, so ALL over an empty list can't
        // make it true.
        if (!rule.enabled || rule.conditions.isEmpty()) return false
        val results = rule.conditions.map { evaluate(it, ctx) }
        // Any mode other than ALL falls back to OR.
        return when (rule.matchMode) {
            MatchMode.ALL -> results.all { it }
            else -> results.any { it }
        }
    }

    /**
     * Unknown condition types evaluate to false rather than throwing, so a stored rule with a
     * newer type simply never matches.
     */
    fun evaluate(c: Condition, ctx: EvalContext): Boolean = when (c.type) {
        "TIME_RANGE" -> PulseTime.inTimeRange(
            PulseTime.minuteOfDay(ctx.now), c.fromMin ?: 0, c.toMin ?: 0
        )
        "BT_CONNECTED" ->
            ctx.event == TriggerEvent.BT_CONNECTED &&
                    (c.deviceId == null || c.deviceId == ctx.eventDeviceId)
        "BT_DISCONNECTED" ->
            ctx.event == TriggerEvent.BT_DISCONNECTED &&
                    (c.deviceId == null || c.deviceId == ctx.eventDeviceId)
        "CHARGING_STARTED" -> ctx.event == TriggerEvent.CHARGING_STARTED
        "CHARGING_STOPPED" -> ctx.event == TriggerEvent.CHARGING_STOPPED
        "BATTERY_BELOW" ->
            (ctx.batteryPercent?.let { p -> c.intValue?.let { p <= it } } ?: false)
        "BATTERY_ABOVE" ->
            (ctx.batteryPercent?.let { p -> c.intValue?.let { p >= it } } ?: false)
        "APP_USAGE_ABOVE" -> {
            val pkg = c.pkg
            val limit = c.intValue
            // A missing package or limit fails the condition; an app with no usage today counts as
            // 0 minutes, so a limit of 0 still matches.
            pkg != null && limit != null &&
                    (ctx.todayUsageMinutes[pkg] ?: 0L) >= limit
        }
        else -> false
    }

    /** True when the rule's cooldown has elapsed since its last trigger. */
    fun cooldownPassed(rule: Rule, now: Long): Boolean {
        val last = rule.lastTriggeredAt ?: return true
        // A last trigger in the future lets the rule fire instead of waiting out a cooldown that
        // would never elapse.
        if (last > now) return true // clock moved backwards — don't wedge the rule
        return now - last >= rule.cooldownMs
    }

    fun hasThresholdCondition(rule: Rule): Boolean =
        rule.conditions.any { it.type == "BATTERY_BELOW" || it.type == "BATTERY_ABOVE" }

    /**
     * Whether a disarmed threshold rule should re-arm at [batteryPercent].
     * BATTERY_BELOW re-arms only once the level recovers to threshold+margin;
     * BATTERY_ABOVE re-arms only once it drops to threshold-margin.
     */
    fun shouldRearm(rule: Rule, batteryPercent: Int?, rearmMargin: Int): Boolean {
        // With no battery reading the rule stays disarmed.
        batteryPercent ?: return false
        return rule.conditions.any { c ->
            val threshold = c.intValue ?: return@any false
            // Example with margin 5: BATTERY_BELOW 20 re-arms at 25% or more, BATTERY_ABOVE 80 at
            // 75% or less.
            when (c.type) {
                "BATTERY_BELOW" -> batteryPercent >= threshold + rearmMargin
                "BATTERY_ABOVE" -> batteryPercent <= threshold - rearmMargin
                else -> false
            }
        }
    }
}
