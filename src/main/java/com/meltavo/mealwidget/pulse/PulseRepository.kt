/*
 * Runs one collection cycle that stores usage, battery and Bluetooth data in PulseDb, and turns
 * the stored rows into read-only JSON views, exports and a home-screen widget summary. collect
 * imports and captures data, repairs Bluetooth sessions, rewrites today's daily-summary row
 * through updateDailySummary, and then feeds an EvalContext built by evalContext to
 * AutomationEngine. The view builders recompute their figures from raw rows on each call, using a
 * fresh System.currentTimeMillis, with one exception: insightsJson reads the daily-summary rows
 * that updateDailySummary writes. The only state shared between calls lives in the database, such
 * as the meta key lastCollectTimestamp, which collect writes and dashboardJson and settingsJson
 * read.
 */
package com.meltavo.mealwidget.pulse

import android.app.usage.UsageEvents
import android.content.Context
import android.util.Log

import com.meltavo.mealwidget.pulse.analysis.Attribution
import com.meltavo.mealwidget.pulse.analysis.BatteryAnalyzer
import com.meltavo.mealwidget.pulse.analysis.InsightEngine
import com.meltavo.mealwidget.pulse.analysis.PulseTime
import com.meltavo.mealwidget.pulse.analysis.SessionBuilder
import com.meltavo.mealwidget.pulse.automation.AutomationEngine
import com.meltavo.mealwidget.pulse.automation.EvalContext
import com.meltavo.mealwidget.pulse.automation.RuleStore
import com.meltavo.mealwidget.pulse.automation.TriggerEvent
import com.meltavo.mealwidget.pulse.collect.BatteryCollector
import com.meltavo.mealwidget.pulse.collect.BluetoothCollector
import com.meltavo.mealwidget.pulse.collect.UsageCollector

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no mutable fields of its own. Every method gets the database through PulseDb.get and reads
 * the clock itself, so calls from different components share only what is stored.
 */
object PulseRepository {

    private const val TAG = "PulseRepo"

    /**
     * 한 번의 수집 사이클 — UsageStats import → 배터리 스냅샷 → BT 세션 복구 → 일별 요약 갱신 → 자동화 평가.
     * 단계별 결과 메모를 공백으로 이어 붙여 돌려준다.
     */
    fun collect(context: Context, source: SnapshotSource): String {
        // Captured once, so every step of the cycle, the automation context and the stored
        // lastCollectTimestamp all use the same instant.
        val now = System.currentTimeMillis()
        val db = PulseDb.get(context)
        val notes = mutableListOf<String>()
        // Must be read before the battery capture below. Otherwise a snapshot stored by that
        // capture could be picked up as the "previous" one, and the charging-transition check
        // would compare a snapshot with itself.
        val prevSnapshot = runCatching { db.latestSnapshot() }.getOrNull()

        // Each step sits in its own runCatching. A failing step is logged and noted, and the steps
        // after it still run. The order also matters: the summary and the automation step come
        // after the import and the capture, so they can see rows added in this cycle.
        runCatching {
            val result = UsageCollector.import(context, now = now)
            // Notes are joined with spaces for the return value. For example, 12 imported rows and
            // an 85% reading give "usage+12 batt85%".
            notes += if (result.permitted) "usage+${result.inserted}" else "usage:권한없음"
        }.onFailure {
            Log.w(TAG, "usage import failed", it)
            notes += "usage:실패"
        }

        val snapshot = runCatching {
            // A null capture result and a thrown exception both produce the same "batt:없음" note.
            // In both cases snapshot ends up null, so the event falls back to PERIODIC.
            BatteryCollector.captureAndStore(context, source = source)
        }.onSuccess { notes += if (it != null) "batt${it.percent}%" else "batt:없음" }
            .onFailure {
                Log.w(TAG, "battery capture failed", it)
                notes += "batt:없음"
            }.getOrNull()

        // The Bluetooth recovery result adds no note. Only a failure is logged.
        runCatching { BluetoothCollector.recoverSessions(context, now) }
            .onFailure { Log.w(TAG, "bt recovery failed", it) }

        runCatching { updateDailySummary(context, now) }
            .onFailure { Log.w(TAG, "daily summary failed", it) }

        // 이전/이후 두 스냅샷이 모두 있으면 둘의 충전 여부 차이에서 이벤트를 도출하고, 아니면 PERIODIC.
        val event = when {
            // Worked example: previous not charging and current charging gives CHARGING_STARTED.
            // Equal charging states, such as 80% and 78% both discharging, give BATTERY_CHANGED
            // even if the percent did not move.
            snapshot != null && prevSnapshot != null -> when {
                !prevSnapshot.isCharging && snapshot.isCharging -> TriggerEvent.CHARGING_STARTED
                prevSnapshot.isCharging && !snapshot.isCharging -> TriggerEvent.CHARGING_STOPPED
                else -> TriggerEvent.BATTERY_CHANGED
            }
            else -> TriggerEvent.PERIODIC
        }
        // deviceId is null because this cycle is not tied to a Bluetooth device event.
        runCatching { AutomationEngine.evaluate(context, evalContext(context, event, now, snapshot, prevSnapshot, null)) }
            .onFailure { Log.w(TAG, "automation failed", it) }

        // Written outside any runCatching. It is stored even when every step above failed, but an
        // exception here propagates to the caller and the notes are not returned.
        db.putMeta("lastCollectTimestamp", now.toString())
        return notes.joinToString(" ")
    }

    fun evalContext(
        context: Context,
        event: TriggerEvent,
        now: Long,
        snapshot: BatterySnapshot?,
        previous: BatterySnapshot?,
        deviceId: String?,
    ): EvalContext {
        val db = PulseDb.get(context)
        val dayStart = PulseTime.startOfDay(now)
        // Covers only the sessions from the start of today up to now, so usage minutes reset at
        // the day boundary.
        val sessions = db.sessions(dayStart, now)
        // Durations are summed per package before the integer division, so short sessions still
        // add up. For example, 90,000 ms plus 50,000 ms is 140,000 ms, which gives 2 minutes.
        // Under 60,000 ms in total gives 0.
        val foregroundMinutesByPkg = sessions
            .groupBy { it.pkg }
            .mapValues { (_, list) -> list.sumOf { it.durationMs } / 60_000L }
        return EvalContext(
            now = now,
            event = event,
            batteryPercent = snapshot?.percent,
            previousBatteryPercent = previous?.percent,
            charging = snapshot?.isCharging,
            eventDeviceId = deviceId,
            btConnected = BluetoothCollector.isAnyAudioDeviceConnected(context),
            todayUsageMinutes = foregroundMinutesByPkg,
        )
    }

    /**
     * [ts]가 속한 날의 일별 요약 행을 그날 시작부터 min(다음 날 시작, 현재 시각)까지의
     * 소스 데이터로 다시 집계해 기록한다.
     */
    fun updateDailySummary(context: Context, ts: Long) {
        val db = PulseDb.get(context)
        val dayStart = PulseTime.startOfDay(ts)
        val now = System.currentTimeMillis()
        // Clamped to now, so a summary for today covers only elapsed time. For a past day it
        // covers the full day up to the next day's start.
        val dayEnd = minOf(PulseTime.startOfNextDay(ts), now)

        val sessions = db.sessions(dayStart, dayEnd)
        val screenEvents = db.usageEvents(dayStart, dayEnd)
        val screen = SessionBuilder.screenTime(
            events = screenEvents,
            from = dayStart,
            to = dayEnd,
            now = now,
            initiallyOn = db.screenStateBefore(dayStart),
        )
        val snapshots = db.snapshots(dayStart, dayEnd)
        val segments = BatteryAnalyzer.segments(snapshots)
        val chargingMs = segments.filter { it.charging }.sumOf { it.durationMs }
        // Each Bluetooth session is clipped to the day, and an open session counts up to dayEnd.
        // Example: a session from 23:30 the previous day to 01:00 contributes 1 hour. A session
        // ending before dayStart contributes 0 because of coerceAtLeast.
        val btMs = db.btSessions(dayStart, dayEnd).sumOf { s ->
            val endTs = s.endTs ?: dayEnd
            (minOf(endTs, dayEnd) - maxOf(s.startTs, dayStart)).coerceAtLeast(0L)
        }
        // Takes the package of the first pair perAppTotals returns, or null when there were no
        // sessions.
        val topApp = SessionBuilder.perAppTotals(sessions).firstOrNull()?.first

        db.putDailySummary(
            dayKey = PulseTime.dayKey(ts),
            screenTimeMs = if (screen.available) screen.interactiveMs else 0L,
            foregroundMs = sessions.sumOf { it.durationMs },
            battStart = snapshots.firstOrNull()?.percent,
            battEnd = snapshots.lastOrNull()?.percent,
            battDrain = if (snapshots.isNotEmpty()) BatteryAnalyzer.observedDrain(segments) else null,
            chargingMs = chargingMs,
            btMs = btMs,
            topPkg = topApp,
        )
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------
    // 대시보드 / 화면별 섹션용 읽기 전용 JSON 뷰.
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------

    fun dashboardJson(context: Context): JSONObject {
        val db = PulseDb.get(context)
        val now = System.currentTimeMillis()
        val dayStart = PulseTime.startOfDay(now)
        val latest = db.latestSnapshot()
        // The upper bound is one millisecond past now. Rows stamped at exactly now therefore stay
        // within the queried range, and the same now + 1 bound is used by the other live views
        // below.
        val todaySnapshots = db.snapshots(dayStart, now + 1)
        val todaySegments = BatteryAnalyzer.segments(todaySnapshots)
        // ETA and recent rate use a rolling lookback window that can span days. todayDrain uses
        // only today's segments.
        val recentSegments = BatteryAnalyzer.segments(db.snapshots(now - PulseConfig.ESTIMATION_LOOKBACK_MS, now + 1))

        val battery = JSONObject().apply {
            if (latest != null) {
                put("percent", latest.percent)
                put("charging", latest.isCharging)
                put("plug", BatteryCollector.plugLabel(latest.plug))
                put("ts", latest.ts)
                put("health", BatteryCollector.healthLabel(latest.health))
                // The current is emitted in mA only when isPlausibleCurrentUa accepts the raw µA
                // value. Otherwise it is JSON null. Temperature is guarded the same way by
                // isPlausibleTempC.
                put("currentMa", if (BatteryAnalyzer.isPlausibleCurrentUa(latest.currentNowUa)) BatteryAnalyzer.uaToMa(latest.currentNowUa!!) else JSONObject.NULL)
                put("voltageMv", latest.voltageMv ?: JSONObject.NULL)
                put("tempC", if (BatteryAnalyzer.isPlausibleTempC(latest.temperatureC)) latest.temperatureC else JSONObject.NULL)
                // The charge counter is converted from µAh to mAh by dividing by 1000.0. For
                // example, 3,250,000 µAh becomes 3250.0.
                put("chargeCounterMah", latest.chargeCounterUah?.let { it / 1000.0 } ?: JSONObject.NULL)
            }
            put("todayDrain", BatteryAnalyzer.observedDrain(todaySegments))
            put("recentRate", BatteryAnalyzer.medianRatePerHour(BatteryAnalyzer.dischargeSegments(recentSegments)) ?: JSONObject.NULL)
            put("etaMs", if (latest != null) BatteryAnalyzer.estimateRemainingMs(latest.percent, recentSegments) ?: JSONObject.NULL else JSONObject.NULL)
            // fullMs is present only while charging. When not charging the key is absent rather
            // than null, so readers must handle a missing key.
            if (latest != null && latest.isCharging) {
                put("fullMs", BatteryAnalyzer.estimateChargeFullMs(latest.percent, BatteryCollector.platformChargeTimeRemainingMs(context), recentSegments) ?: JSONObject.NULL)
            }
        }

        val sessions = db.sessions(dayStart, now + 1)
        val screenEvents = db.usageEvents(dayStart, now + 1)
        val screen = SessionBuilder.screenTime(screenEvents, dayStart, now + 1, now, db.screenStateBefore(dayStart))
        val topApps = JSONArray().apply {
            // Keeps only the first three entries of perAppTotals, each with its resolved label and
            // total milliseconds.
            SessionBuilder.perAppTotals(sessions).take(3).forEach { (pkg, ms) ->
                put(JSONObject().apply { put("pkg", pkg); put("label", AppLabels.of(context, pkg)); put("ms", ms) })
            }
        }

        val btState = BluetoothCollector.currentState(context)
        val btSessions = db.btSessions(dayStart, now + 1)
        val bt = JSONObject().apply {
            put("state", btState.name)
            put("todayConnections", btSessions.size)
            // Uses the first open session (endTs == null) in list order. Its duration is clamped
            // at 0 in case startTs is later than the current clock.
            btSessions.firstOrNull { it.endTs == null }?.let { open ->
                put("name", open.name ?: "블루투스 기기")
                put("since", open.startTs)
                put("durationMs", (now - open.startTs).coerceAtLeast(0L))
            }
        }

        val rules = RuleStore.all(context)
        val lastCollect = db.metaLong("lastCollectTimestamp")
        val gapsToday = db.gaps(dayStart, now + 1)

        return JSONObject().apply {
            put("permissions", permissionsJson(context))
            put("battery", battery)
            // Screen time is null when unavailable. The separate screenTimeAvailable flag lets the
            // UI tell "no data" from zero.
            put("screenTimeMs", if (screen.available) screen.interactiveMs else JSONObject.NULL)
            put("screenTimeAvailable", screen.available)
            put("foregroundMs", sessions.sumOf { it.durationMs })
            put("topApps", topApps)
            put("bluetooth", bt)
            put("activeRules", rules.count { it.enabled })
            put("totalRules", rules.size)
            put("lastCollectTs", lastCollect ?: JSONObject.NULL)
            // True when any data-gap row overlaps today's range.
            put("hasGap", gapsToday.isNotEmpty())
            put("clockJumped", UsageCollector.clockJumped(context, now))
        }
    }

    fun timelineJson(context: Context, dayOffset: Int): JSONObject {
        val db = PulseDb.get(context)
        val now = System.currentTimeMillis()
        // dayOffset counts days relative to today, so 0 is today and -1 is yesterday.
        val targetDay = PulseTime.plusDays(now, dayOffset)
        val dayStart = PulseTime.startOfDay(targetDay)
        // Clamped to now, so today's timeline ends at the current time.
        val dayEnd = minOf(PulseTime.startOfNextDay(targetDay), now)

        val items = mutableListOf<TimelineItem>()

        db.sessions(dayStart, dayEnd).forEach { s ->
            items += TimelineItem(
                ts = s.startTs,
                endTs = s.endTs,
                kind = TimelineKind.APP_SESSION,
                title = AppLabels.of(context, s.pkg),
                subtitle = PulseTime.humanDuration(s.durationMs) + if (s.truncated) " (종료 기록 없음)" else "",
                pkg = s.pkg,
            )
        }

        // Only screen on, screen off and device startup events become items. Every other usage
        // event type falls through the when and is dropped.
        db.usageEvents(dayStart, dayEnd).forEach { e ->
            when (e.eventType) {
                UsageEvents.Event.SCREEN_INTERACTIVE -> items += TimelineItem(e.ts, null, TimelineKind.SCREEN_ON, "화면 켜짐")
                UsageEvents.Event.SCREEN_NON_INTERACTIVE -> items += TimelineItem(e.ts, null, TimelineKind.SCREEN_OFF, "화면 꺼짐")
                UsageEvents.Event.DEVICE_STARTUP ->
                    items += TimelineItem(e.ts, null, TimelineKind.SYSTEM_REBOOT, "재부팅")
            }
        }

        // 충전 시작/종료 지점 — 그날 스냅샷에서 charging 상태가 바뀌는 지점을 찾는다.
        val snapshots = db.snapshots(dayStart, dayEnd)
        // The first snapshot of the day only seeds lastCharging. A change between the previous
        // day's last snapshot and today's first one is not shown. Example: states false, false,
        // true, false give CHARGING_START at the third snapshot and CHARGING_END at the fourth.
        var lastCharging: Boolean? = null
        snapshots.forEach { s ->
            if (lastCharging != null && lastCharging != s.isCharging) {
                items += TimelineItem(
                    ts = s.ts,
                    endTs = null,
                    kind = if (s.isCharging) TimelineKind.CHARGING_START else TimelineKind.CHARGING_END,
                    title = if (s.isCharging) "충전 시작" else "충전 종료",
                    subtitle = "${s.percent}%",
                )
            }
            lastCharging = s.isCharging
        }

        // Each session always yields a connect item. A disconnect item is added only when endTs is
        // known.
        db.btSessions(dayStart, dayEnd).forEach { s ->
            items += TimelineItem(s.startTs, null, TimelineKind.BLUETOOTH_CONNECTED, "${(s.name ?: "블루투스 기기")} 연결")
            val endTs = s.endTs
            if (endTs != null) {
                // For recovered sessions, the text says the exact time is unknown because the app
                // was off, and the duration is prefixed "최대" (at most).
                val disconnectText = "연결 해제" + if (s.recovered) " (앱이 꺼져 있어 정확한 시각 모름)" else ""
                items += TimelineItem(
                    ts = endTs,
                    endTs = null,
                    kind = TimelineKind.BLUETOOTH_DISCONNECTED,
                    title = (s.name ?: "블루투스 기기") + " " + disconnectText,
                    subtitle = s.durationMs?.let { (if (s.recovered) "최대 " else "") + PulseTime.humanDuration(it) },
                )
            }
        }

        // Each execution record is destructured as timestamp, an ignored middle value, and summary
        // text.
        RuleStore.recentExecutions(context, dayStart, dayEnd).forEach { (ts, _, summary) ->
            items += TimelineItem(ts, null, TimelineKind.AUTOMATION_TRIGGERED, "자동화 실행", summary)
        }

        // The gap subtitle shows the gap's length followed by its stored reason.
        db.gaps(dayStart, dayEnd).forEach { (start, end, reason) ->
            items += TimelineItem(start, end, TimelineKind.DATA_GAP, "기록 없음", PulseTime.humanDuration(end - start) + " · $reason")
        }

        val array = JSONArray()
        // sortedBy is stable, so items with equal timestamps keep insertion order. App sessions
        // come first, then screen events, charging changes, Bluetooth, automations and gaps.
        items.sortedBy { it.ts }.forEach { item ->
            array.put(JSONObject().apply {
                put("ts", item.ts)
                put("hhmm", PulseTime.hhmm(item.ts))
                // Only items that carry an end (app sessions and gaps) get endHhmm. All others
                // send null.
                put("endHhmm", item.endTs?.let { PulseTime.hhmm(it) } ?: JSONObject.NULL)
                put("kind", item.kind.name)
                put("title", item.title)
                put("subtitle", item.subtitle ?: JSONObject.NULL)
            })
        }
        return JSONObject().apply {
            put("dayKey", PulseTime.dayKey(targetDay))
            put("items", array)
        }
    }

    fun batteryJson(context: Context, range: String): JSONObject {
        val db = PulseDb.get(context)
        val now = System.currentTimeMillis()
        // "7d" starts at the beginning of the day six days ago, which makes seven calendar days
        // including today. "30d" works the same way with 29 days. Any other string means today
        // only.
        val from = when (range) {
            "7d" -> PulseTime.startOfDay(PulseTime.plusDays(now, -6))
            "30d" -> PulseTime.startOfDay(PulseTime.plusDays(now, -29))
            else -> PulseTime.startOfDay(now)
        }
        val snapshots = db.snapshots(from, now + 1)
        val segments = BatteryAnalyzer.segments(snapshots)
        // Falls back to the newest stored snapshot when the range holds none, so etaMs can still
        // be computed.
        val latest = snapshots.lastOrNull() ?: db.latestSnapshot()

        // 그래프 포인트가 300개 안팎이 되도록 균등 간격으로 다운샘플링한다.
        val maxPoints = 300
        // The step uses integer division, so the count is only near 300. With 950 snapshots the
        // step is 3 and indices 0, 3, …, 948 are kept, giving 317 points. With 299 or fewer, every
        // snapshot is kept. The last snapshot is included only if its index lands on the step.
        val step = maxOf(1, snapshots.size / maxPoints)
        val series = JSONArray().apply {
            var i = 0
            while (i < snapshots.size) {
                val s = snapshots[i]
                // Each point is a compact array: timestamp, percent, and 1 or 0 for charging.
                put(JSONArray().put(s.ts).put(s.percent).put(if (s.isCharging) 1 else 0))
                i += step
            }
        }

        return JSONObject().apply {
            put("range", range)
            put("series", series)
            put("observedDrain", BatteryAnalyzer.observedDrain(segments))
            put("avgRate", BatteryAnalyzer.medianRatePerHour(BatteryAnalyzer.dischargeSegments(segments)) ?: JSONObject.NULL)
            put("screenOnRate", BatteryAnalyzer.screenOnRate(segments) ?: JSONObject.NULL)
            put("screenOffRate", BatteryAnalyzer.screenOffRate(segments) ?: JSONObject.NULL)
            put("segmentCount", segments.size)
            // The ETA here is estimated from the selected range's segments. The dashboard uses the
            // fixed lookback window instead, so the two can differ.
            put("etaMs", if (latest != null) BatteryAnalyzer.estimateRemainingMs(latest.percent, segments) ?: JSONObject.NULL else JSONObject.NULL)
            put("chargingMs", segments.filter { it.charging }.sumOf { it.durationMs })
            // Uses the first and last raw snapshots of the range, not the downsampled series.
            put(
                "usedMah",
                BatteryAnalyzer.usedChargeMah(
                    beforeUah = snapshots.firstOrNull()?.chargeCounterUah,
                    afterUah = snapshots.lastOrNull()?.chargeCounterUah,
                ) ?: JSONObject.NULL,
            )
        }
    }

    fun appsJson(context: Context, range: String): JSONObject {
        val db = PulseDb.get(context)
        val now = System.currentTimeMillis()
        val from = when (range) {
            "7d" -> PulseTime.startOfDay(PulseTime.plusDays(now, -6))
            "30d" -> PulseTime.startOfDay(PulseTime.plusDays(now, -29))
            else -> PulseTime.startOfDay(now)
        }
        val sessions = db.sessions(from, now + 1)
        val segments = BatteryAnalyzer.segments(db.snapshots(from, now + 1))
        // Estimates are passed on in the order Attribution.estimate returns them, and at most 30
        // are sent.
        val estimates = Attribution.estimate(segments, sessions)

        val array = JSONArray().apply {
            estimates.take(30).forEach { est ->
                val drainRange = Attribution.range(est.estimatedDrainPercent, est.confidence)
                put(JSONObject().apply {
                    put("pkg", est.pkg)
                    put("label", AppLabels.of(context, est.pkg))
                    put("usageMs", est.usageMs)
                    put("drain", est.estimatedDrainPercent ?: JSONObject.NULL)
                    put("drainLo", drainRange?.first ?: JSONObject.NULL)
                    put("drainHi", drainRange?.second ?: JSONObject.NULL)
                    put("ratePerHour", est.ratePerHour ?: JSONObject.NULL)
                    put("confidence", est.confidence.name)
                    put("method", est.method)
                })
            }
        }
        return JSONObject().apply {
            put("range", range)
            put("apps", array)
            // totalMs sums every session in the range, including apps beyond the 30 listed.
            put("totalMs", sessions.sumOf { it.durationMs })
        }
    }

    fun bluetoothJson(context: Context): JSONObject {
        val db = PulseDb.get(context)
        val now = System.currentTimeMillis()
        // The window starts at the beginning of the day six days ago, covering seven calendar
        // days.
        val from = PulseTime.startOfDay(PulseTime.plusDays(now, -6))
        val sessions = db.btSessions(from, now + 1)

        // Sessions are counted by the day they started, so a session crossing midnight counts for
        // its start day. Days without sessions have no entry.
        val byDay = sessions.groupBy { PulseTime.dayKey(it.startTs) }
            .map { (day, list) -> day to list.size }
            .sortedByDescending { it.first }

        // Picks the last open session in list order. dashboardJson picks the first, so the two
        // views can name different devices when several are open.
        val current = sessions.lastOrNull { it.endTs == null }

        return JSONObject().apply {
            put("state", BluetoothCollector.currentState(context).name)
            put("current", if (current != null) JSONObject().apply {
                put("name", current.name ?: "블루투스 기기")
                put("since", PulseTime.hhmm(current.startTs))
                put("durationMs", (now - current.startTs).coerceAtLeast(0L))
            } else JSONObject.NULL)
            put("history", JSONArray().apply {
                byDay.forEach { (day, count) ->
                    put(JSONObject().apply {
                        put("dayKey", day)
                        put("count", count)
                    })
                }
            })
        }
    }

    fun insightsJson(context: Context): JSONArray {
        val db = PulseDb.get(context)
        val now = System.currentTimeMillis()
        // Reads up to 30 daily-summary rows, which only exist for days that updateDailySummary has
        // run for.
        val all = db.dailySummaries(30)
        val todayKey = PulseTime.dayKey(now)
        // today is null when no summary row has been written yet for today. InsightEngine receives
        // it as nullable.
        val today = all.firstOrNull { it.dayKey == todayKey }
        val history = all.filterNot { it.dayKey == todayKey }

        // Insights get seven calendar days of battery segments, independent of the 30-day summary
        // history.
        val recentSegments = BatteryAnalyzer.segments(db.snapshots(PulseTime.startOfDay(PulseTime.plusDays(now, -6)), now + 1))
        val insights = InsightEngine.build(today, history, recentSegments) { pkg -> AppLabels.of(context, pkg) }
        return JSONArray().apply {
            insights.forEach { put(JSONObject().apply { put("text", it.text); put("detail", it.detail ?: JSONObject.NULL) }) }
        }
    }

    fun permissionsJson(context: Context): JSONObject = JSONObject().apply {
        put("usage", PulsePermissions.usageAccess(context).name)
        put("bluetooth", PulsePermissions.bluetoothPermission(context).name)
        put("notification", PulsePermissions.notificationPermission(context).name)
    }

    fun settingsJson(context: Context): JSONObject {
        val db = PulseDb.get(context)
        return JSONObject().apply {
            // Enabled only when the stored value is exactly "1". A missing key or any other value
            // reads as disabled.
            put("enabled", db.metaString("pulseEnabled") == "1")
            // Stored values override the PulseConfig defaults. When a key is absent the default is
            // used.
            put("retentionDays", db.metaLong("retentionDays")?.toInt() ?: PulseConfig.DEFAULT_RETENTION_DAYS)
            put("precisionSec", db.metaLong("precisionIntervalSec")?.toInt() ?: PulseConfig.PRECISION_DEFAULT_SEC)
            put("permissions", permissionsJson(context))
            put("counts", JSONObject(db.rowCounts()))
            put("lastCollectTs", db.metaLong("lastCollectTimestamp") ?: JSONObject.NULL)
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------
    // 내보내기 (JSON / CSV).
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------

    fun exportJson(context: Context, days: Int): String {
        val db = PulseDb.get(context)
        val now = System.currentTimeMillis()
        // days is clamped to at least 1, so 0 or a negative value exports today only. For example,
        // days = 7 starts at the beginning of the day six days ago.
        val from = PulseTime.startOfDay(PulseTime.plusDays(now, -days.coerceAtLeast(1) + 1))
        val sessions = db.sessions(from, now + 1)
        val snapshots = db.snapshots(from, now + 1)

        return JSONObject().apply {
            put("exportedAt", now)
            // Writes the requested days as given, not the clamped value used for the range.
            put("days", days)
            put("sessions", JSONArray().apply {
                sessions.forEach { s ->
                    put(JSONObject().apply {
                        put("pkg", s.pkg); put("start", s.startTs); put("end", s.endTs); put("ms", s.durationMs)
                    })
                }
            })
            put("snapshots", JSONArray().apply {
                snapshots.forEach { s ->
                    put(JSONObject().apply {
                        put("ts", s.ts); put("percent", s.percent); put("charging", s.isCharging)
                        put("currentUa", s.currentNowUa ?: JSONObject.NULL); put("source", s.source.name)
                    })
                }
            })
        }.toString()
    }

    fun exportCsv(context: Context, days: Int): String {
        val db = PulseDb.get(context)
        val now = System.currentTimeMillis()
        val from = PulseTime.startOfDay(PulseTime.plusDays(now, -days.coerceAtLeast(1) + 1))
        // Both row kinds share one five-column header. Sessions fill all columns with package as
        // key and duration as value.
        val sb = StringBuilder("type,ts,end,key,value\n")
        db.sessions(from, now + 1).forEach { s ->
            sb.append("session,").append(s.startTs).append(',').append(s.endTs).append(',').append(s.pkg).append(',').append(s.durationMs).append('\n')
        }
        db.snapshots(from, now + 1).forEach { s ->
            sb.append("battery,").append(s.ts).append(",,").append(if (s.isCharging) "charging" else "discharging").append(',').append(s.percent).append('\n')
        }
        return sb.toString()
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------
    // 일별 텔레메트리 집계 지표.
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * [dayOffset] 기준 그날의 집계 지표. 구간이 비었거나 그날의 배터리 스냅샷이 하나도 없으면 null을 돌려준다.
     */
    fun dailyTelemetryJson(context: Context, dayOffset: Int): JSONObject? {
        val db = PulseDb.get(context)
        val now = System.currentTimeMillis()
        val targetDay = PulseTime.plusDays(now, dayOffset)
        val dayStart = PulseTime.startOfDay(targetDay)
        val dayEnd = minOf(PulseTime.startOfNextDay(targetDay), now)
        // A positive dayOffset puts dayStart after now, so the clamped end is not after the start
        // and null is returned.
        if (dayEnd <= dayStart) return null

        val snapshots = db.snapshots(dayStart, dayEnd)
        // A day with no battery snapshots returns null even if usage data exists, matching the
        // function's contract.
        if (snapshots.isEmpty()) return null
        val segments = BatteryAnalyzer.segments(snapshots)
        val events = db.usageEvents(dayStart, dayEnd)
        val screen = SessionBuilder.screenTime(events, dayStart, dayEnd, now, db.screenStateBefore(dayStart))
        val sessions = db.sessions(dayStart, dayEnd)

        return JSONObject().apply {
            put("day", PulseTime.dayKey(targetDay))
            // Screen-time and duration minutes are floored by integer division. Screen minutes are
            // null when screen time is unavailable.
            put("screenMin", if (screen.available) screen.interactiveMs / 60_000L else JSONObject.NULL)
            put("foregroundMin", sessions.sumOf { it.durationMs } / 60_000L)
            put("drainPct", BatteryAnalyzer.observedDrain(segments))
            put("ratePh", BatteryAnalyzer.medianRatePerHour(BatteryAnalyzer.dischargeSegments(segments)) ?: JSONObject.NULL)
            put("rateOn", BatteryAnalyzer.screenOnRate(segments) ?: JSONObject.NULL)
            put("rateOff", BatteryAnalyzer.screenOffRate(segments) ?: JSONObject.NULL)
            put("chargeMin", segments.filter { it.charging }.sumOf { it.durationMs } / 60_000L)
            // Same per-day clipping of Bluetooth sessions as updateDailySummary, converted to
            // whole minutes.
            put("btMin", db.btSessions(dayStart, dayEnd).sumOf { s ->
                val end = s.endTs ?: dayEnd
                (minOf(end, dayEnd) - maxOf(s.startTs, dayStart)).coerceAtLeast(0L)
            } / 60_000L)
            put("samples", snapshots.size)
        }
    }

    /** 홈 화면 위젯용 최소 요약. */
    data class WidgetSummary(
        val percent: Int?,
        val charging: Boolean,
        val screenTimeMs: Long?,
        val todayDrain: Int?,
        val etaMs: Long?,
        val topAppLabel: String?,
    )

    fun widgetSummary(context: Context): WidgetSummary {
        val db = PulseDb.get(context)
        val now = System.currentTimeMillis()
        val dayStart = PulseTime.startOfDay(now)
        val latest = db.latestSnapshot()
        /**
         * latest may be older than today when nothing was captured today. In that case today's
         * snapshots are empty and todayDrain becomes null, while percent still shows the last
         * known value.
         */
        val snapshots = db.snapshots(dayStart, now + 1)
        val segments = BatteryAnalyzer.segments(snapshots)
        val recentSegments = BatteryAnalyzer.segments(db.snapshots(now - PulseConfig.ESTIMATION_LOOKBACK_MS, now + 1))
        val screenEvents = db.usageEvents(dayStart, now + 1)
        val screen = SessionBuilder.screenTime(screenEvents, dayStart, now + 1, now, db.screenStateBefore(dayStart))
        val topApp = SessionBuilder.perAppTotals(db.sessions(dayStart, now + 1)).firstOrNull()
        /**
         * When no snapshot exists at all, charging defaults to false and etaMs is null. The ETA
         * uses the rolling lookback segments, like the dashboard.
         */
        return WidgetSummary(
            percent = latest?.percent,
            charging = latest?.isCharging ?: false,
            screenTimeMs = if (screen.available) screen.interactiveMs else null,
            todayDrain = if (snapshots.isNotEmpty()) BatteryAnalyzer.observedDrain(segments) else null,
            etaMs = latest?.let { BatteryAnalyzer.estimateRemainingMs(it.percent, recentSegments) },
            topAppLabel = topApp?.let { (pkg, _) -> AppLabels.of(context, pkg) },
        )
    }
}
