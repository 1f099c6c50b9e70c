/*
 * Robolectric tests for the pulse analysis and automation code, each building inputs by hand and
 * checking the results. Condition and rule checks run on a hand-made EvalContext. The cooldown
 * test runs AutomationEngine over stored rules and reads the execution log back through RuleStore,
 * so it relies on the database reset before each test. The battery, session, screen-time and
 * insight tests call the analyzers directly on constructed snapshots, usage events and summary
 * rows, with local times from `at` and the M and H constants.
 */
package com.meltavo.mealwidget.pulse

import android.app.usage.UsageEvents.Event
import com.meltavo.mealwidget.pulse.analysis.*
import com.meltavo.mealwidget.pulse.automation.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class PulseRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Clears PulseDb's static `instance` field by reflection before each test, so an object cached
     * there by an earlier test is not reused.
     */
    @Before fun freshDb() = PulseDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Test fun conditionsMatchEventsThresholdsUsageAndOvernightRanges() {
        // Defaults are 12:00 on day 10, a PERIODIC trigger, 50 % battery, no device and a usage
        // map where "app" has 30; each check overrides one of these.
        fun ctxOf(t: Long = at(10, 12, 0), ev: TriggerEvent = TriggerEvent.PERIODIC, pct: Int? = 50, dev: String? = null) =
            EvalContext(t, ev, pct, null, false, dev, null, mapOf("app" to 30L))
        fun ok(c: Condition, x: EvalContext) = RuleEvaluator.evaluate(c, x)
        // 22:00 to 07:00 is 1320 to 420 minutes: from is after to, so the range wraps past
        // midnight.
        val night = Condition(Condition.TIME_RANGE, fromMin = 22 * 60, toMin = 7 * 60)
        // The start is inclusive and the end exclusive across midnight: 22:00 and 06:59 the next
        // day match, while 07:00 and 21:59 do not.
        assertEquals(listOf(true, true, true, false, false),
            listOf(at(10, 22, 0), at(10, 23, 59), at(11, 6, 59), at(11, 7, 0), at(10, 21, 59)).map { ok(night, ctxOf(it)) })
        // Equal from and to gives an empty range, not a whole day.
        assertFalse(PulseTime.inTimeRange(600, 600, 600))
        // 540..1020 is 09:00 to 17:00: 539 falls before it, 540 is the inclusive start and 1020
        // the exclusive end.
        assertEquals(listOf(false, true, false), listOf(539, 540, 1020).map { PulseTime.inTimeRange(it, 540, 1020) })
        val below = Condition(Condition.BATTERY_BELOW, intValue = 20)
        // The threshold itself counts as below (20 ≤ 20), and an unknown percent never matches.
        assertEquals(listOf(true, false, false), listOf(20, 21, null).map { ok(below, ctxOf(pct = it)) })
        val above = Condition(Condition.BATTERY_ABOVE, intValue = 80)
        // This check is also inclusive: 80 counts as above.
        assertEquals(listOf(true, false), listOf(80, 79).map { ok(above, ctxOf(pct = it)) })
        // With a deviceId set, both the event type and the device in the context must agree.
        val bt = Condition(Condition.BT_CONNECTED, deviceId = "d1")
        assertTrue(ok(bt, ctxOf(ev = TriggerEvent.BT_CONNECTED, dev = "d1")))
        assertFalse(ok(bt, ctxOf(ev = TriggerEvent.BT_CONNECTED, dev = "d2")))
        assertFalse(ok(bt, ctxOf(ev = TriggerEvent.BT_DISCONNECTED, dev = "d1")))
        // Without a deviceId, a disconnect from any device matches.
        assertTrue(ok(Condition(Condition.BT_DISCONNECTED), ctxOf(ev = TriggerEvent.BT_DISCONNECTED, dev = "d9")))
        // Charging conditions look at the trigger event, so a BATTERY_CHANGED event does not
        // count.
        assertFalse(ok(Condition(Condition.CHARGING_STARTED), ctxOf(ev = TriggerEvent.BATTERY_CHANGED)))
        // Usage at the threshold counts (30 ≥ 30). A package missing from the map reads as 0 and
        // so meets a threshold of 0.
        assertEquals(listOf(true, false, true), listOf("app" to 30, "app" to 31, "other" to 0)
            .map { (p, m) -> ok(Condition(Condition.APP_USAGE_ABOVE, pkg = p, intValue = m), ctxOf()) })
        // An unknown condition type evaluates to false instead of throwing.
        assertFalse(ok(Condition("FUTURE"), ctxOf()))
        val conds = listOf(below, Condition(Condition.CHARGING_STARTED))
        fun rule(mode: MatchMode, on: Boolean = true) = Rule(1, "r", on, mode, conds, emptyList(), 0, null, true)
        // At 10 % only the battery condition holds: ALL fails because there is no CHARGING_STARTED
        // event, and ANY passes.
        assertFalse(RuleEvaluator.matches(rule(MatchMode.ALL), ctxOf(pct = 10)))
        assertTrue(RuleEvaluator.matches(rule(MatchMode.ANY), ctxOf(pct = 10)))
        // A disabled rule never matches, even where ANY would.
        assertFalse(RuleEvaluator.matches(rule(MatchMode.ANY, on = false), ctxOf(pct = 10)))
    }

    @Test fun cooldownBlocksRefiringAndThresholdRulesRearmPastTheMargin() {
        // Saves an enabled rule with one condition, a RECORD_TIMELINE action so each firing is
        // logged, and a five-minute cooldown. It returns the id that `fired` filters on.
        fun save(c: Condition) = RuleStore.save(ctx, Rule(0, c.type, true, MatchMode.ALL, listOf(c),
            listOf(Action(Action.RECORD_TIMELINE)), 5 * M, null, true))
        val low = save(Condition(Condition.BATTERY_BELOW, intValue = 20))
        val plug = save(Condition(Condition.CHARGING_STARTED))
        val t0 = at(10, 12, 0)
        fun tick(min: Int, pct: Int, ev: TriggerEvent = TriggerEvent.PERIODIC) =
            AutomationEngine.evaluate(ctx, EvalContext(t0 + min * M, ev, pct, null, null, null, null, emptyMap()))
        // Keeps the logged executions whose second element is this rule's id and turns their times
        // into minutes after t0.
        fun fired(id: Long) = RuleStore.recentExecutions(ctx, 0, Long.MAX_VALUE).filter { it.second == id }.map { (it.first - t0) / M }
        tick(0, 15)   // fires and disarms
        tick(10, 15)  // cooldown over, still disarmed
        tick(11, 24)  // below 20 + 5: stays disarmed
        // 18 % after 24 %: the level never reached 25, so the rule stays disarmed and does not
        // fire.
        tick(12, 18)
        tick(13, 25)  // re-arms without firing
        tick(14, 18)  // fires again
        tick(15, 18)  // disarmed again
        assertEquals(listOf(0L, 14L), fired(low))
        // The charging rule has no threshold, so only its cooldown limits it.
        tick(20, 50, TriggerEvent.CHARGING_STARTED)
        tick(24, 50, TriggerEvent.CHARGING_STARTED)  // within 5 min
        // Exactly 5 minutes after the firing at 20 is enough to fire again.
        tick(25, 50, TriggerEvent.CHARGING_STARTED)
        tick(1, 50, TriggerEvent.CHARGING_STARTED)   // clock went back: not wedged
        // The log comes back in time order, so minute 1 is listed first even though it ran last.
        assertEquals(listOf(1L, 20L, 25L), fired(plug))
    }

    @Test fun batterySegmentsRatesEstimatesAndUsedCharge() {
        fun s(min: Int, pct: Int, charging: Boolean = false, on: Boolean? = true) = BatterySnapshot(
            ts = min * M, percent = pct, level = pct, scale = 100, isCharging = charging, status = 0, plug = 0,
            temperatureC = null, voltageMv = null, currentNowUa = null, currentAverageUa = null,
            chargeCounterUah = null, health = null, screenOn = on, source = SnapshotSource.OTHER)
        // Unsorted input; a gap over 2 h and a charging change break the chain.
        val segs = BatteryAnalyzer.segments(listOf(s(60, 96, on = false), s(0, 100), s(30, 98), s(200, 90), s(230, 88, charging = true)))
        // Sorted, the points are at 0, 30, 60, 200 and 230 min. 0–30 has the screen on at both
        // ends. 30–60 goes from on to off, so screenOn is null. 60–200 spans 140 min and 200–230
        // starts charging, so neither of these forms a segment.
        assertEquals(listOf(Triple(0L, 30 * M, true), Triple(30 * M, 60 * M, null)), segs.map { Triple(it.startTs, it.endTs, it.screenOn) })
        // 2 % over 30 min is 4 %/h. No segment has the screen off, so the off rate is null.
        assertEquals(4.0, BatteryAnalyzer.screenOnRate(segs)!!, 0.0)
        assertNull(BatteryAnalyzer.screenOffRate(segs))
        // Both segments drain 4 %/h, so 96 % lasts 96 / 4 = 24 h.
        assertEquals(24 * H, BatteryAnalyzer.estimateRemainingMs(96, segs))
        // Segment from 0 to `minutes`, going from 50 % to 50 - drop; a negative drop is a rise.
        fun seg(minutes: Int, drop: Int, charging: Boolean = false) = BatterySegment(0, minutes * M, 50, 50 - drop, charging, null)
        assertNull(BatteryAnalyzer.estimateRemainingMs(50, listOf(seg(20, 5))))   // under 30 min observed
        assertNull(BatteryAnalyzer.estimateRemainingMs(50, listOf(seg(40, 1))))   // under 2 % dropped
        // With an even count, the median is the mean of the middle pair: (4 + 6) / 2 = 5.
        assertEquals(5.0, BatteryAnalyzer.medianRatePerHour(listOf(2, 4, 6, 8).map { seg(60, it) })!!, 0.0)
        // With an odd count, sorting gives 2, 4, 9, so the median is 4.
        assertEquals(4.0, BatteryAnalyzer.medianRatePerHour(listOf(9, 2, 4).map { seg(60, it) })!!, 0.0)
        // Only the two discharging drops are summed, 4 + 6; the rise of 3 and the charging segment
        // add nothing.
        assertEquals(10, BatteryAnalyzer.observedDrain(listOf(seg(60, 4), seg(60, 6), seg(60, -3), seg(60, 5, true))))
        val charge = listOf(seg(30, -10, true))   // +20 %/h
        // A supplied estimate is returned as it is.
        assertEquals(1234L, BatteryAnalyzer.estimateChargeFullMs(60, 1234L, charge))
        // 40 % left at 20 %/h takes 2 h.
        assertEquals(2 * H, BatteryAnalyzer.estimateChargeFullMs(60, null, charge))
        assertEquals(0L, BatteryAnalyzer.estimateChargeFullMs(100, null, charge))
        // A 20-minute charging segment gives no rate, so there is no estimate.
        assertNull(BatteryAnalyzer.estimateChargeFullMs(60, null, listOf(seg(20, -10, true))))
        // Counters are in µAh: 3 000 000 - 2 750 000 = 250 000 µAh, which is 250 mAh.
        assertEquals(250.0, BatteryAnalyzer.usedChargeMah(3_000_000, 2_750_000)!!, 0.0)
        assertNull(BatteryAnalyzer.usedChargeMah(2_750_000, 3_000_000))
        assertNull(BatteryAnalyzer.usedChargeMah(null, 3_000_000))
    }

    @Test fun sessionsSplitAtMidnightAndScreenTimeUsesPriorState() {
        fun e(t: Long, type: Int, pkg: String = "a", cls: String? = null) = RawUsageEvent(t, pkg, type, cls, "$t$type$pkg")
        val eve = at(10, 23, 30)
        // a stays in front from 23:30 until b comes forward at +60. b's background event at +20
        // does not end a. The screen turning off ends b at +90. d's half-second visit is not
        // listed, and c is still open at now.
        val sessions = SessionBuilder.build(listOf(
            e(eve, Event.MOVE_TO_FOREGROUND), e(eve + 10 * M, Event.ACTIVITY_RESUMED), e(eve + 20 * M, Event.MOVE_TO_BACKGROUND, "b"),
            e(eve + 60 * M, Event.MOVE_TO_FOREGROUND, "b"), e(eve + 90 * M, Event.SCREEN_NON_INTERACTIVE),
            e(eve + 95 * M, Event.MOVE_TO_FOREGROUND, "d"), e(eve + 95 * M + 500, Event.MOVE_TO_BACKGROUND, "d"),
            e(eve + 100 * M, Event.MOVE_TO_FOREGROUND, "c")), now = eve + 10 * H)
        // c has run 8 h 20 min by now, but it is reported as 6 h and marked truncated.
        assertEquals(listOf(Triple("a", 60 * M, false), Triple("b", 30 * M, false), Triple("c", 6 * H, true)),
            sessions.map { Triple(it.pkg, it.durationMs, it.truncated) })
        // The first activity's late stop, after the app's second activity resumed, leaves the app in front.
        val twoScreens = SessionBuilder.build(listOf(e(eve, Event.ACTIVITY_RESUMED, cls = "A"), e(eve + M, Event.ACTIVITY_RESUMED, cls = "B"),
            e(eve + M + 500, Event.ACTIVITY_STOPPED, cls = "A"), e(eve + 10 * M, Event.ACTIVITY_STOPPED, cls = "B")), now = eve + H)
        assertEquals(listOf(10 * M), twoScreens.map { it.durationMs })
        val a = SessionBuilder.splitAtMidnight(sessions).filter { it.pkg == "a" }
        // a's 23:30–00:30 session splits into 30 minutes before midnight and 30 minutes on day 11.
        assertEquals(listOf(eve to 30 * M, at(11, 0, 0) to 30 * M), a.map { it.startTs to it.durationMs })

        val from = at(11, 0, 0)
        val to = at(12, 0, 0)
        // The screen goes off at 00:30, on at 08:00 (again at 08:10), off at 09:00 and on at
        // 23:00; now is 23:30.
        val day = listOf(e(at(11, 0, 30), Event.SCREEN_NON_INTERACTIVE), e(at(11, 8, 0), Event.SCREEN_INTERACTIVE),
            e(at(11, 8, 10), Event.SCREEN_INTERACTIVE), e(at(11, 9, 0), Event.SCREEN_NON_INTERACTIVE), e(at(11, 23, 0), Event.SCREEN_INTERACTIVE))
        fun screen(ev: List<RawUsageEvent>, prior: Boolean?) = SessionBuilder.screenTime(ev, from, to, at(11, 23, 30), prior)
        // With the screen on at midnight the total is 30 + 60 + 30 = 120 min, and the last part
        // ends at now. An unknown prior state gives the same result because the first event turns
        // the screen off. Prior off drops the first 30 min, leaving 90. The repeated 08:10 event
        // adds nothing.
        assertEquals(listOf(120 * M, 120 * M, 90 * M), listOf(true, null, false).map { screen(day, it).interactiveMs })
        // With no events and the screen on, the whole span from midnight to now counts: 23 h 30
        // min.
        assertEquals(23 * H + 30 * M, screen(emptyList(), true).interactiveMs)
        // With no events and no known state the result is unavailable, whereas a known off state
        // gives 0.
        assertFalse(screen(emptyList(), null).available)
        assertTrue(screen(emptyList(), false).run { available && interactiveMs == 0L })
    }

    @Test fun insightsNeedEnoughDaysAndDischargeSegments() {
        fun day(screenMin: Long) = DailySummaryRow("k", screenMin * M, 0, null, null, null, 0, 0, null)
        val today = DailySummaryRow("t", 110 * M, 50 * M, null, null, null, 0, 0, "app")
        // Each segment lasts an hour and drops 2 %, so the rate is 2 %/h; the label lambda wraps a
        // package name in brackets.
        fun texts(history: List<DailySummaryRow>, segments: Int = 0) = InsightEngine.build(today, history,
            List(segments) { BatterySegment(it * H, (it + 1) * H, 90 - 2 * it, 88 - 2 * it, false, null) }) { "[$it]" }.map { it.text }
        // Days without screen records don't count toward MIN_DAYS_FOR_WEEKLY_INSIGHT.
        assertEquals(listOf("오늘 가장 많이 쓴 앱은 [app]"), texts(List(3) { day(100) } + day(0)))
        // History averages 100 min and today has 110: 10 % more.
        assertEquals("오늘 화면 사용이 평소보다 10% 많아요", texts(List(4) { day(100) })[0])
        // 110 against 105 is under 5 % more, which counts as similar.
        assertEquals("오늘 화면 사용은 평소와 비슷해요", texts(List(4) { day(105) })[0])
        // 110 against 220 is 50 % less.
        assertEquals("오늘 화면 사용이 평소보다 50% 적어요", texts(List(4) { day(220) })[0])
        // Five segments give no battery insight; six do, at 2 %/h, after the top-app insight.
        assertEquals(1, texts(emptyList(), segments = 5).size)
        assertEquals("배터리는 보통 시간당 약 ${"%.1f".format(2.0)}% 닳아요", texts(emptyList(), segments = 6)[1])
    }

    /** Local time on a fixed June day (no DST change there). */
    private fun at(day: Int, h: Int, m: Int) = GregorianCalendar(2026, Calendar.JUNE, day, h, m).timeInMillis

    /**
     * One minute and one hour in milliseconds.
     */
    private companion object {
        const val M = 60_000L
        const val H = 60 * M
    }
}
