/*
 * Exercises the Pulse feature under Robolectric: scheduling, the collect and cleanup workers,
 * Bluetooth broadcasts, the rule store and engine, the JSON views and the widget. Every timestamp
 * is an offset back from now, and setUp shifts the default zone so that now is local noon, keeping
 * each test's records inside today. The helpers feed shadowed system services and the database.
 * place, render and refreshes read the widget back, and poll waits for results that are not ready
 * when a call returns.
 */
package com.meltavo.mealwidget.pulse

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Looper
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.*
import androidx.work.ListenableWorker.Result
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.meltavo.mealwidget.R
import com.meltavo.mealwidget.pulse.analysis.PulseTime
import com.meltavo.mealwidget.pulse.automation.*
import com.meltavo.mealwidget.pulse.collect.*
import com.meltavo.mealwidget.pulse.widget.PulseWidgetProvider
import com.meltavo.mealwidget.pulse.work.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.UUID
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class PulseJobsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * This is read once per instance. JUnit 4 builds a new instance for each test method, so each
     * test measures from its own now.
     */
    private val now = System.currentTimeMillis()
    private val tz = TimeZone.getDefault()
    private lateinit var db: PulseDb

    @Before fun setUp() {
        // A fixed zone where it is now exactly noon, so "today" holds 12 h on each side at any real time.
        TimeZone.setDefault(SimpleTimeZone((12 * H - now % D).toInt(), "noon"))
        // PulseDb is a process singleton; each test gets its own database.
        PulseDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        db = PulseDb.get(ctx)
    }

    @After fun tearDown() = TimeZone.setDefault(tz)

    @Test fun schedulerEnqueuesBothPeriodicWorksAndCancelsThem() {
        // Robolectric creates no manifest provider: start the declared androidx.startup provider as the device would.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.meltavo.mealwidget.androidx-startup")
        val wm = WorkManager.getInstance(ctx)
        // single() fails unless exactly one work entry exists under the name, so a duplicate
        // enqueue would show up here too.
        fun work(name: String) = wm.getWorkInfosForUniqueWork(name).get().single()
        assertFalse(PulseScheduler.isEnabled(ctx))
        PulseScheduler.setEnabled(ctx, true)
        assertTrue(PulseScheduler.isEnabled(ctx))
        val collect = work("pulse_data_collection")
        val cleanup = work("pulse_cleanup")
        assertTrue(PulseCollectWorker::class.java.name in collect.tags && !collect.state.isFinished)
        assertTrue(PulseCleanupWorker::class.java.name in cleanup.tags && !cleanup.state.isFinished)
        // Collection repeats every 15 minutes and cleanup once a day.
        assertEquals(15 * M, collect.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(D, cleanup.periodicityInfo!!.repeatIntervalMillis)
        PulseScheduler.ensureScheduled(ctx)
        // ensureScheduled keeps the existing collection work rather than replacing it, so its id
        // is unchanged.
        assertEquals(collect.id, work("pulse_data_collection").id)
        PulseScheduler.setEnabled(ctx, false)
        assertFalse(PulseScheduler.isEnabled(ctx))
        // Disabling cancels both works, and they stay listed under their names as CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, work("pulse_data_collection").state)
        assertEquals(WorkInfo.State.CANCELLED, work("pulse_cleanup").state)
    }

    @Test fun collectWorkerRunsEveryStepThenRefreshesWidget() {
        // The game is in front from 2 h to 1 h ago, giving one session of exactly H.
        usage(2 * H, Event.MOVE_TO_FOREGROUND, GAME)
        usage(H, Event.MOVE_TO_BACKGROUND, GAME)
        // An unplugged 52% snapshot precedes a 53% state on AC, and the CHARGING_STARTED rule is
        // expected to be logged once.
        snap(15 * M, 52)
        // The Bluetooth session is opened but never closed. After the run it has an end time and
        // is flagged recovered.
        BluetoothCollector.onConnected(ctx, "d1", "Buds", now - H)
        RuleStore.save(ctx, rule("충전", Condition(Condition.CHARGING_STARTED), Action(Action.RECORD_TIMELINE, text = "plugged")))
        val id = place()
        battery(53, BatteryManager.BATTERY_PLUGGED_AC)
        // params() only satisfies the constructor, and the checks run right after doWork returns.
        assertEquals(Result.success(), PulseCollectWorker(ctx, params()).doWork())
        val s = db.sessions(0, Long.MAX_VALUE).single()
        assertEquals(GAME to H, s.pkg to s.durationMs)
        val snap = db.latestSnapshot()!!
        assertTrue(snap.percent == 53 && snap.isCharging && snap.source == SnapshotSource.WORKER)
        assertTrue(db.btSessions(0, Long.MAX_VALUE).single().run { endTs != null && recovered })
        val day = db.dailySummaries(5).single()
        assertEquals(listOf(PulseTime.dayKey(now), GAME, H, 53), listOf(day.dayKey, day.topPkg, day.foregroundMs, day.battEnd))
        assertEquals("충전 · plugged", RuleStore.recentExecutions(ctx, 0, Long.MAX_VALUE).single().third)
        assertNotNull(db.metaLong("lastCollectTimestamp"))
        // The widget was placed before the run and receives exactly one update broadcast from it.
        assertEquals(1, refreshes(id))
    }

    @Test fun cleanupWorkerRefreshesTwoSummariesAndPrunes() {
        // With 30 days kept, the 40-day-old snapshot is pruned and the 20-day-old one stays.
        db.putMeta("retentionDays", "30")
        snap(40 * D, 90); snap(20 * D, 80); snap(D + 2 * H, 70); snap(D + H, 60)
        assertEquals(Result.success(), PulseCleanupWorker(ctx, params()).doWork())
        assertEquals(listOf(80, 70, 60), db.snapshots(0, now).map { it.percent })
        val days = db.dailySummaries(9).associateBy { it.dayKey }
        assertEquals(setOf(PulseTime.dayKey(now - D), PulseTime.dayKey(now - 2 * D)), days.keys)
        // Now is noon, so D + 2 h and D + H ago are 10:00 and 11:00 yesterday, and 70 to 60 gives
        // a drain of 10. The day before has no snapshots yet still gets a summary.
        assertEquals(10, days[PulseTime.dayKey(now - D)]!!.battDrain)
        assertNotNull(db.metaLong("lastCleanupTimestamp"))
    }

    @Test fun aclBroadcastsRecordBluetoothSessionAndRunAutomation() {
        db.putMeta("pulseEnabled", "1")
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val dev = ctx.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(dev).setName("Buds")
        // The condition holds the id deviceIdOf derives from the address, so only this device
        // matches.
        val cond = Condition(Condition.BT_CONNECTED, deviceId = BluetoothCollector.deviceIdOf(dev.address))
        RuleStore.save(ctx, rule("이어폰", cond, Action(Action.SET_MEDIA_VOLUME, 40)))
        battery(70, 0)
        val id = place()
        for (a in listOf(BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            ctx.sendBroadcast(Intent(a).putExtra(BluetoothDevice.EXTRA_DEVICE, dev))
        }
        // Idling the main looper delivers both broadcasts. poll then waits until the widget has
        // received two updates.
        shadowOf(Looper.getMainLooper()).idle()
        poll { refreshes(id) == 2 }
        val s = db.btSessions(0, Long.MAX_VALUE).single()
        // Connect then disconnect form one closed, non-recovered session, with a BLUETOOTH_EVENT
        // snapshot for each.
        assertTrue(s.name == "Buds" && !s.recovered && s.endTs!! >= s.startTs)
        assertEquals(List(2) { SnapshotSource.BLUETOOTH_EVENT }, db.snapshots(0, Long.MAX_VALUE).map { it.source })
        // Only the connect event matches the BT_CONNECTED rule, so it runs once and sets media
        // volume to 40% of the maximum, rounded.
        assertEquals(1, RuleStore.recentExecutions(ctx, 0, Long.MAX_VALUE).size)
        val am = ctx.getSystemService(AudioManager::class.java)
        assertEquals((am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.4).roundToInt(), am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun ruleStoreAndEngineRunMatchingRulesAndLogEachRun() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A rule with no actions is not stored, and save returns -1.
        assertEquals(-1L, RuleStore.save(ctx, rule("동작 없음", Condition(Condition.CHARGING_STARTED))))
        val car = RuleStore.save(ctx, rule("출근", Condition(Condition.BT_CONNECTED, deviceId = "d1"), Action(Action.SET_MEDIA_VOLUME, 100),
            Action(Action.RECORD_TIMELINE, text = "차 연결"), Action(Action.SHOW_NOTIFICATION, text = "운전 모드")))
        val other = RuleStore.save(ctx, rule("다른 기기", Condition(Condition.BT_CONNECTED, deviceId = "d2"), Action(Action.RECORD_TIMELINE)))
        val off = RuleStore.save(ctx, rule("꺼둔 규칙", Condition(Condition.BT_CONNECTED), Action(Action.RECORD_TIMELINE)))
        RuleStore.setEnabled(ctx, off, false)
        val all = RuleStore.all(ctx)
        // all() lists rules in save order, and the disabled one stays listed with enabled false.
        assertEquals(listOf(car, other, off), all.map { it.id })
        assertEquals(listOf(3, 1, 1), all.map { it.actions.size })
        assertEquals(listOf(true, true, false), all.map { it.enabled })
        val ev = EvalContext(now, TriggerEvent.BT_CONNECTED, 50, null, false, "d1", true, emptyMap())
        // The event is a connection of device d1. other waits for d2 and off is disabled, so each
        // of the two evaluations runs only the car rule.
        AutomationEngine.evaluate(ctx, ev)
        AutomationEngine.evaluate(ctx, ev.copy(now = now + 1))
        val log = RuleStore.recentExecutions(ctx, 0, Long.MAX_VALUE)
        assertEquals(listOf(car, car), log.map { it.second })
        // The log text is the rule name, then each action's description joined by commas. Volume
        // 100 maps to the stream maximum. The notification carries the rule name as title and the
        // action text as body.
        assertEquals("출근 · 미디어 볼륨 → 100%, 차 연결, 알림: 운전 모드", log[0].third)
        val am = ctx.getSystemService(AudioManager::class.java)
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC))
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("출근" to "운전 모드", n.extras.getString(Notification.EXTRA_TITLE) to n.extras.getString(Notification.EXTRA_TEXT))
        RuleStore.delete(ctx, car)
        assertEquals(listOf(other, off), RuleStore.all(ctx).map { it.id })
    }

    @Test fun viewsAnswerFromCollectedRecords() {
        db.putMeta("pulseEnabled", "1")
        // The screen is on from 5 h to 3 h ago, giving 2 h. The game is in front from 5 h − 1 min
        // until the chat app takes over at 4 h (59 min), and the chat app for 30 min, so 89 min in
        // front.
        usage(5 * H, Event.SCREEN_INTERACTIVE, "android")
        usage(5 * H - M, Event.MOVE_TO_FOREGROUND, GAME)
        usage(4 * H, Event.MOVE_TO_FOREGROUND, CHAT)
        usage(3 * H + 30 * M, Event.MOVE_TO_BACKGROUND, CHAT)
        usage(3 * H, Event.SCREEN_NON_INTERACTIVE, "android")
        val bm = shadowOf(ctx.getSystemService(BatteryManager::class.java))
        // The charge counter falls from 3,000,000 to 2,800,000 µAh between the 85% and 80%
        // snapshots, which the battery view reports as 200 mAh used.
        bm.setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3_000_000)
        snap(5 * H, 90); snap(4 * H, 85)
        bm.setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_800_000)
        snap(3 * H, 80)
        // One 1 h Bluetooth session, which shows up as 60 btMin.
        BluetoothCollector.onConnected(ctx, "d1", "Buds", now - 2 * H)
        BluetoothCollector.onDisconnected(ctx, "d1", "Buds", now - H)
        // The current level of 80 is below 90, so this rule counts as one execution and adds an
        // AUTOMATION_TRIGGERED item.
        RuleStore.save(ctx, rule("저전력", Condition(Condition.BATTERY_BELOW, intValue = 90), Action(Action.RECORD_TIMELINE)))
        battery(80, BatteryManager.BATTERY_PLUGGED_AC)
        PulseRepository.collect(ctx, SnapshotSource.WORKER)

        val dash = PulseRepository.dashboardJson(ctx)
        val batt = dash.getJSONObject("battery")
        // 90 to 80 over 2 h is 5%/h, so 80% lasts 16 h, and the same two ends give a drain of 10.
        assertEquals(listOf(80, true, 10, 16 * H), listOf(batt["percent"], batt["charging"], batt["todayDrain"], batt["etaMs"]))
        assertEquals(listOf(2 * H, 89 * M, GAME, 1, 1), listOf(dash["screenTimeMs"], dash["foregroundMs"],
            dash.getJSONArray("topApps").getJSONObject(0)["pkg"], dash.getJSONObject("bluetooth")["todayConnections"], dash["activeRules"]))
        val items = PulseRepository.timelineJson(ctx, 0).getJSONArray("items").let { a -> List(a.length()) { a.getJSONObject(it) } }
        assertEquals(setOf("APP_SESSION", "SCREEN_ON", "SCREEN_OFF", "CHARGING_START", "BLUETOOTH_CONNECTED",
            "BLUETOOTH_DISCONNECTED", "AUTOMATION_TRIGGERED"), items.map { it.getString("kind") }.toSet())
        assertEquals(items.map { it.getLong("ts") }.sorted(), items.map { it.getLong("ts") })
        val b = PulseRepository.batteryJson(ctx, "today")
        // Four points: the three snapshots plus the one collect just took. There are two segments,
        // each at 5%/h.
        assertEquals(listOf(4, 10, 2, 5.0, 200.0), listOf(b.getJSONArray("series").length(), b["observedDrain"], b["segmentCount"], b["avgRate"], b["usedMah"]))
        val apps = PulseRepository.appsJson(ctx, "today")
        val top = apps.getJSONArray("apps").getJSONObject(0)
        assertEquals(listOf(GAME, 59 * M, 89 * M), listOf(top["pkg"], top["usageMs"], apps["totalMs"]))
        // The game's share of drain is the 5%/h rate over its 59 minutes.
        assertEquals(5 * 59 / 60.0, top.getDouble("drain"), 1e-9)
        val bt = PulseRepository.bluetoothJson(ctx)
        assertTrue(bt.isNull("current") && bt.getJSONArray("history").getJSONObject(0).getInt("count") == 1)
        val insights = PulseRepository.insightsJson(ctx)
        assertEquals("오늘 가장 많이 쓴 앱은 $GAME", insights.getJSONObject(0).getString("text"))
        assertEquals(1, insights.length())
        assertEquals("GRANTED", PulseRepository.permissionsJson(ctx)["usage"])
        val set = PulseRepository.settingsJson(ctx)
        // retentionDays reads 90 because this test sets none.
        assertEquals(listOf(true, 90, 2, 4, 1), listOf(set["enabled"], set["retentionDays"], set.getJSONObject("counts")["app_session"],
            set.getJSONObject("counts")["battery_snapshot"], set.getJSONObject("counts")["automation_exec"]))
        val export = org.json.JSONObject(PulseRepository.exportJson(ctx, 1))
        assertEquals(2 to 4, export.getJSONArray("sessions").length() to export.getJSONArray("snapshots").length())
        val csv = PulseRepository.exportCsv(ctx, 1).trim().lines()
        assertEquals(7, csv.size)
        // The session row lists start, end, package and length.
        assertTrue(csv.any { it.startsWith("session,${now - 5 * H + M},${now - 4 * H},$GAME,${59 * M}") })
        val tel = PulseRepository.dailyTelemetryJson(ctx, 0)!!
        // The same data in minutes: 2 h screen, 89 min foreground, 1 h Bluetooth. Offset -1
        // returns null here.
        assertEquals(listOf<Long>(120, 89, 10, 60, 4), listOf("screenMin", "foregroundMin", "drainPct", "btMin", "samples").map { tel.getLong(it) })
        assertNull(PulseRepository.dailyTelemetryJson(ctx, -1))
    }

    @Test fun widgetShowsOffThenScreenTimeBatteryAndTopApp() {
        assertEquals("꺼짐", text(render(), R.id.pulse_screen_time))
        db.putMeta("pulseEnabled", "1")
        // Two snapshots, 90 then 87, 20 minutes apart, with no usage imported. The screen time
        // reads 데이터 없음 and the top-app line is empty.
        snap(3 * H, 90); snap(3 * H - 20 * M, 87)
        var id = render()
        assertEquals(listOf("데이터 없음", "87%", "오늘 -3%", ""), texts(id))
        // This snapshot comes 30 minutes after the 87% one, at 84, giving 6%/h, the second rate in
        // the estimate below.
        snap(2 * H + 10 * M, 84)
        usage(2 * H, Event.SCREEN_INTERACTIVE, "android")
        usage(2 * H, Event.MOVE_TO_FOREGROUND, GAME)
        usage(H + 30 * M, Event.MOVE_TO_BACKGROUND, GAME)
        usage(H, Event.SCREEN_NON_INTERACTIVE, "android")
        // import stores the events up to now in the database before the widget renders.
        UsageCollector.import(ctx, now)
        id = render()
        // 9 and 6 %/h: median 7.5, so 84% lasts 11.2 h.
        assertEquals(listOf("1시간", "84%", "약 11시간 12분 남음", "최다 $GAME"), texts(id))
        snap(30 * M, 84, BatteryManager.BATTERY_PLUGGED_USB)
        assertEquals("충전 중", text(render(), R.id.pulse_battery_sub))
    }

    /**
     * A one-condition rule with id 0 and MatchMode.ALL.
     */
    private fun rule(name: String, c: Condition, vararg a: Action) =
        Rule(0, name, true, MatchMode.ALL, listOf(c), a.toList(), 0, null, true)

    private fun usage(ago: Long, type: Int, pkg: String) =
        shadowOf(ctx.getSystemService(UsageStatsManager::class.java)).addEvent(pkg, now - ago, type)

    @Suppress("DEPRECATION")
    private fun battery(level: Int, plug: Int) = ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plug))

    private fun snap(ago: Long, level: Int, plug: Int = 0) {
        battery(level, plug)
        // The snapshot is read from the sticky broadcast just sent and stamped at now - ago with
        // source OTHER.
        db.insertSnapshot(BatteryCollector.capture(ctx, SnapshotSource.OTHER, now - ago)!!)
    }

    /** Worker parameters as WorkManager would hand them over; doWork uses none of them. */
    private fun params() = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
        Runnable::run, WorkManagerTaskExecutor(Runnable::run), WorkerFactory.getDefaultWorkerFactory(),
        { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") })

    private val widgets get() = shadowOf(AppWidgetManager.getInstance(ctx))

    private fun place() = widgets.createWidget(PulseWidgetProvider::class.java, R.layout.widget_pulse)

    /**
     * Places a widget and waits until its screen-time text is filled in, which happens only after
     * the provider's update finishes.
     */
    private fun render() = place().also { id -> poll { text(id, R.id.pulse_screen_time).isNotEmpty() } }

    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()

    private fun texts(id: Int) = listOf(R.id.pulse_screen_time, R.id.pulse_battery, R.id.pulse_battery_sub, R.id.pulse_top_app).map { text(id, it) }

    /** Pulse widget update broadcasts sent for exactly this widget. */
    private fun refreshes(id: Int) = shadowOf(ctx).broadcastIntents.count {
        // A counted broadcast must target the provider, use the update action and carry this one
        // id alone. A broadcast for several ids is not counted.
        it.component?.className == PulseWidgetProvider::class.java.name &&
            it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE &&
            it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.contentEquals(intArrayOf(id))
    }

    /**
     * Rechecks every 10 ms for up to 5 s, then asserts once more, so a timeout fails the test.
     */
    private fun poll(ok: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000L
        while (!ok() && System.nanoTime() < end) Thread.sleep(10)
        assertTrue(ok())
    }

    private companion object {
        const val M = 60_000L
        const val H = 60 * M
        const val D = 24 * H
        const val GAME = "com.example.game"
        const val CHAT = "com.example.chat"
    }
}
