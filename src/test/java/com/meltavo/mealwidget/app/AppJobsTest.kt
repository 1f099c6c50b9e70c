/*
 * Robolectric tests that launch MainActivity, reach its "Android" JavaScript bridge by reflection,
 * and check what the bridge and app startup leave behind. They check stored preferences, widget
 * redraw broadcasts, the crash file, evaluated JavaScript, and the requests captured by the local
 * server that StubServerRule starts for each test with one latest-version record. Network work
 * runs off the main thread, so checks on its results go through waitFor, which keeps draining the
 * main looper until its condition holds. All tests share the app's "app_settings" preferences and
 * the last_crash.txt file in filesDir.
 */
package com.meltavo.mealwidget

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.meltavo.mealwidget.data.AppSettings
import com.meltavo.mealwidget.data.BootTrace
import com.meltavo.mealwidget.data.DeviceInfo
import com.meltavo.mealwidget.data.PeriodEntry
import com.meltavo.mealwidget.data.SchoolInfo
import com.meltavo.mealwidget.data.SchoolKind
import com.meltavo.mealwidget.data.TimetableRepository
import com.meltavo.mealwidget.data.UpdateChecker
import com.meltavo.mealwidget.data.WidgetBg
import com.meltavo.mealwidget.notice.NoticePush
import com.meltavo.mealwidget.widget.BusWidgetProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * Nine characters, above the eight-character minimum that NoticePush.isConfigured and the crash
 * sender require.
 */
private const val ANON = "anon-1234"
private const val PAGE = "file:///android_asset/app.html"

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * The latest versionCode 7 is above the test build's versionCode 1, so the first update check
     * reports an update.
     */
    @get:Rule val stub = StubServerRule(
        """{"latest":{"versionCode":7,"versionName":"1.7.0","apkUrl":"https://notice-worker.example/a.apk","notes":"n"}}""")
    private val app = RuntimeEnvironment.getApplication() as App
    private val prefs = app.getSharedPreferences("app_settings", 0)
    private val crash = File(app.filesDir, "last_crash.txt")

    private fun launch(i: Intent = Intent()) = Robolectric.buildActivity(MainActivity::class.java, i).setup()
    private fun content(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    private fun web(a: Activity) = content(a) as WebView
    private fun bridge(a: Activity): Any = shadowOf(web(a)).getJavascriptInterface("Android")
    /**
     * Finds the first public method of that name on the bridge object and invokes it, so tests
     * call bridge methods without a compile-time type.
     */
    private fun Any.call(name: String, vararg args: Any): Any? =
        javaClass.methods.first { it.name == name }.invoke(this, *args)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms and idles the main looper each time so callbacks posted from background
     * threads run; fails the test after five seconds.
     */
    private fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    /** The report screen's body text, or fails if the activity shows something else. */
    private fun report(a: Activity) = ((content(a) as ViewGroup).getChildAt(3) as ScrollView)
        .let { (it.getChildAt(0) as TextView).text.toString() }

    private fun chats() = stub.server.received("/chat").map { JSONObject(it) }

    /** A placed bus widget; bound without its first drawing, whose thread would race the test's asset reads. */
    private fun placeWidget(): Int {
        // Broadcasts are cleared after binding, so assertRedrawn sees only updates caused by later
        // bridge calls.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, ComponentName(app, BusWidgetProvider::class.java))
        shadowOf(app).clearBroadcastIntents()
        return 7
    }

    private fun assertRedrawn(id: Int) {
        // Passes only if some APPWIDGET_UPDATE broadcast names this id; clearing afterwards means
        // each later check needs a fresh redraw.
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE &&
                id in it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!
        })
        shadowOf(app).clearBroadcastIntents()
    }

    /**
     * The launcher entry is the default icon alias. A tab plus an eight-digit date becomes a
     * "tab/date" fragment, and boot_stage moves from WEB to READY only once the page has finished
     * loading.
     */
    @Test fun launcherOpensPageAtTabAndDate() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals("${app.packageName}.IconDefault", launcher.component!!.className)
        val wv = web(launch(launcher.putExtra("tab", "todo").putExtra("date", "20260305")).get())
        assertEquals("$PAGE#todo/20260305", shadowOf(wv).lastLoadedUrl)
        assertEquals(BootTrace.WEB, prefs.getString("boot_stage", null))
        shadowOf(wv).webViewClient.onPageFinished(wv, shadowOf(wv).lastLoadedUrl)
        assertEquals(BootTrace.READY, prefs.getString("boot_stage", null))
        // A date that is not eight digits is dropped but the tab is kept; a tab containing quote
        // characters is dropped entirely, leaving the bare page.
        assertEquals("$PAGE#meal", shadowOf(web(launch(Intent().putExtra("tab", "meal").putExtra("date", "2026-03-05")).get())).lastLoadedUrl)
        assertEquals(PAGE, shadowOf(web(launch(Intent().putExtra("tab", "x');").putExtra("date", "20260305")).get())).lastLoadedUrl)
        // App installed CrashLog: an uncaught exception is written to the crash file.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(crash.readText().contains("IllegalStateException: boom"))
    }

    /**
     * A leftover crash file makes the next launch show the report screen and delete the file;
     * child 1 sends the report and child 2 continues to the page.
     */
    @Test fun crashReportScreenSendsAndOpens() {
        prefs.edit().putString("push_anon", ANON).commit()
        crash.writeText("trace-1")
        val c = launch()
        assertFalse(crash.exists())
        assertEquals("trace-1", report(c.get()))
        val screen = content(c.get()) as ViewGroup
        val send = screen.getChildAt(1) as Button
        send.performClick()
        waitFor { send.text == "보냈어요. 고맙습니다!" }
        // The chat body carries the stored anon id and the crash text under an automatic-report
        // heading.
        assertEquals(listOf("$ANON|[자동] 앱이 죽었어요\ntrace-1"), chats().map { it["anon"].toString() + "|" + it["text"] })
        (screen.getChildAt(2) as Button).performClick()
        idle()
        assertEquals(PAGE, shadowOf(web(c.get())).lastLoadedUrl)
        // No crash file, but the last run stopped at "web": the next launch reports that stage.
        prefs.edit().putString("boot_stage", BootTrace.WEB).commit()
        app.onCreate()
        assertTrue(report(launch().get()).contains("마지막 단계=web"))
        assertEquals(1, chats().size) // no consent: App.onCreate sent nothing
    }

    /**
     * With stats_consent on, App.onCreate sends the crash file itself and deletes it; on a later
     * start it sends an unfinished boot stage, here create, as a second report.
     */
    @Test fun autoReportWithConsentDeletesCrashFile() {
        prefs.edit().putString("push_anon", ANON).putBoolean("stats_consent", true).commit()
        crash.writeText("trace-2")
        app.onCreate()
        waitFor { !crash.exists() }
        assertEquals("[자동] 앱이 죽었어요\ntrace-2", chats().single()["text"])
        prefs.edit().putString("boot_stage", BootTrace.CREATE).commit()
        app.onCreate()
        waitFor { chats().size == 2 }
        assertTrue(chats()[1].getString("text").contains("마지막 단계=create"))
    }

    /**
     * The settings JSON has a fixed key order, so it is compared as one string. The second
     * SchoolInfo field does not appear, versionName and versionCode come from the test build, and
     * model joins manufacturer and model.
     */
    @Test fun getSettingsJson() {
        AppSettings.setSchool(app, SchoolInfo("R10", "", "8750123", "가온공고", SchoolKind.MIDDLE))
        AppSettings.setClassInfo(app, "전자과", 2, 3)
        AppSettings.setWidgetBg(app, WidgetBg.BLUE)
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-S918N")
        assertEquals(
            """{"officeCode":"R10","schoolCode":"8750123","schoolName":"가온공고","kind":"MIDDLE","department":"전자과",""" +
                """"grade":2,"classNum":3,"widgetBg":"BLUE","appIcon":"DEFAULT","hasSchool":true,"versionName":"1.0.0",""" +
                """"versionCode":1,"model":"samsung SM-S918N"}""",
            bridge(launch().get()).call("getSettings"))
    }

    @Test fun saveSchoolClassBgStoreAndRedraw() {
        val b = bridge(launch().get())
        val id = placeWidget()
        b.call("saveSchool", "B10", "7010569", "가온중", "MIDDLE"); assertRedrawn(id)
        // The department is trimmed and out-of-range numbers are clamped, grade 9 to 6 and class 0
        // to 1, as the assertion below shows.
        b.call("saveClassInfo", " 기계과 ", 9, 0); assertRedrawn(id)
        b.call("saveWidgetBg", "DARK"); assertRedrawn(id)
        assertEquals(listOf("B10", "7010569", "가온중", SchoolKind.MIDDLE, "기계과", 6, 1, WidgetBg.DARK), listOf(
            AppSettings.getOfficeCode(app), AppSettings.getSchoolCode(app), AppSettings.getSchoolName(app),
            AppSettings.getSchoolKind(app), AppSettings.getDepartment(app), AppSettings.getGrade(app),
            AppSettings.getClassNum(app), AppSettings.getWidgetBg(app)))
        // An unknown background name falls back to LIGHT and an unknown school kind to HIGH.
        b.call("saveWidgetBg", "nonsense")
        b.call("saveSchool", "B10", "7010569", "가온중", "UNIVERSITY")
        assertEquals(WidgetBg.LIGHT, AppSettings.getWidgetBg(app))
        assertEquals(SchoolKind.HIGH, AppSettings.getSchoolKind(app))
    }

    @Test fun todosKeptAndInvalidJsonIgnored() {
        val b = bridge(launch().get())
        val id = placeWidget()
        assertEquals("[]", b.call("getTodos"))
        val todos = """[{"id":"1","d":"20260305","t":"숙제","done":false}]"""
        b.call("saveTodos", todos)
        assertRedrawn(id)
        b.call("saveTodos", "{oops")
        assertEquals(todos, b.call("getTodos"))
    }

    @Test fun aliasesAndBusTimetable() {
        val b = bridge(launch().get())
        val aliases = JSONObject(b.call("getSubjectAliases") as String)
        assertEquals("국어", aliases.getJSONObject("exact").getString("공통국어2"))
        assertEquals("""[["역학","역학"]]""", aliases.getJSONArray("contains").toString())
        val bus = JSONObject(b.call("getBusTimetable") as String)
        val deps = bus.getJSONArray("departures")
        assertEquals("구미역→김천", bus.getString("route"))
        assertEquals(37, deps.length())
        // min is the minute of the day: 05:38 gives 5 × 60 + 38 = 338, and 23:07 gives 1387.
        assertEquals("""{"route":"553","hhmm":"05:38","min":338,"kind":"시내","color":"#059669"}""", deps.getString(0))
        assertEquals("""{"route":"5100","hhmm":"09:25","min":565,"kind":"광역·황상동발","color":"#7C3AED"}""", deps.getString(5))
        assertEquals("""{"route":"554","hhmm":"23:07","min":1387,"kind":"시내","color":"#EA580C"}""", deps.getString(36))
    }

    @Test fun saveTimetableCachesWithBundledOverlay() {
        val b = bridge(launch().get())
        b.call("saveSchool", "R10", "1421116", "구미전자공고", "HIGH")
        b.call("saveClassInfo", "전자과", 1, 1)
        val id = placeWidget()
        val rows = """[{"PERIO":"1","ITRT_CNTNT":"공통국어2"},{"PERIO":"2","ITRT_CNTNT":"공통수학2"},""" +
            """{"PERIO":"5","ITRT_CNTNT":" 공통영어2 "},{"PERIO":"x","ITRT_CNTNT":"버림"},{"PERIO":"6","ITRT_CNTNT":""}]"""
        b.call("saveTimetable", "20260907", rows) // a Monday
        assertRedrawn(id)
        // For this school the saved rows pick up the bundled overlay names. A non-numeric period
        // and an empty subject are dropped, and surrounding spaces are trimmed.
        assertEquals(listOf(PeriodEntry(1, "국A"), PeriodEntry(2, "공통수학2"), PeriodEntry(5, "영B")),
            TimetableRepository.peekCache(app, "20260907", "전자과", 1, 1))
        // Another school gets no overlay, so the same rows are cached with their trimmed original
        // names.
        b.call("saveSchool", "R10", "8750123", "가온공고", "HIGH")
        b.call("saveTimetable", "20260907", rows)
        assertEquals(listOf(PeriodEntry(1, "공통국어2"), PeriodEntry(2, "공통수학2"), PeriodEntry(5, "공통영어2")),
            TimetableRepository.peekCache(app, "20260907", "전자과", 1, 1))
    }

    @Test fun appIconSwitchesLauncherAlias() {
        val b = bridge(launch().get())
        val pkg = app.packageName
        fun launcher() = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), 0).map { it.activityInfo.name }
        fun icon() = JSONObject(b.call("getSettings") as String).getString("appIcon")
        // Exactly one launcher alias is enabled at a time, and an unknown icon name resets to the
        // default alias.
        b.call("saveAppIcon", "NIGHT")
        assertEquals(listOf("$pkg.IconNight"), launcher())
        assertEquals("NIGHT", icon())
        b.call("saveAppIcon", "BOGUS")
        assertEquals(listOf("$pkg.IconDefault"), launcher())
        assertEquals("DEFAULT", icon())
    }

    @Test fun noticeConsentRegistrationAndPermission() {
        val c = launch()
        val b = bridge(c.get())
        b.call("saveConsent", true)
        b.call("setAnonId", ANON)
        b.call("saveMealFavorites", """["돈가스"]""")
        // Text that is not a JSON array leaves the earlier keyword list in place.
        b.call("saveMealFavorites", "oops")
        assertTrue(prefs.getBoolean("stats_consent", false))
        assertEquals(false, b.call("canReceiveNotice"))
        // Pausing and resuming starts registration off the main thread; waitFor ends once
        // push_registered is stored after the server accepted the body.
        c.pause().resume()
        waitFor { prefs.getString("push_registered", null) != null }
        assertEquals(listOf("""{"anon":"$ANON","keywords":["돈가스"]}"""), stub.server.received("/register"))
        NoticePush.ensureRegistered(app) // unchanged: not sent again
        assertEquals(1, stub.server.received("/register").size)
        // The first launch asks for POST_NOTIFICATIONS, a later launch does not ask again, and
        // granting it makes canReceiveNotice true.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(c.get()).lastRequestedPermission.requestedPermissions.toList())
        assertNull(shadowOf(launch().get()).lastRequestedPermission) // asked once only
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, b.call("canReceiveNotice"))
    }

    @Test fun checkUpdateAndSkip() {
        val a = launch().get()
        val b = bridge(a)
        fun check(force: Boolean): JSONObject {
            b.call("checkUpdate", force)
            val js = shadowOf(web(a))
            // The result arrives inside a quoted JavaScript string, hence the escaped quote before
            // the colon; matching the force value tells this call's callback apart from the
            // previous one.
            waitFor { js.lastEvaluatedJavascript?.contains("\"force\\\":$force") == true }
            val lit = js.lastEvaluatedJavascript.removePrefix("window.onUpdateResult && onUpdateResult(").removeSuffix(");")
            // Wrapping the string literal in a JSON array lets the JSON parser undo its escaping
            // before the object is read.
            return JSONObject(JSONArray("[$lit]").getString(0))
        }
        val first = check(false)
        assertEquals(listOf(true, "1.0.0", "1.7.0", 7, "https://notice-worker.example/a.apk", "n"),
            listOf("available", "currentName", "latestName", "latestCode", "apkUrl", "notes").map { first[it] })
        // After skipping 7, a normal check hides it but a forced check still offers it; a
        // non-numeric code is ignored and leaves 7 skipped.
        b.call("skipUpdate", "7")
        b.call("skipUpdate", "7.1") // not a number: ignored
        assertTrue(check(true).getBoolean("available"))
        assertFalse(check(false).getBoolean("available"))
    }

    @Test fun openUrlHttpsOnly() {
        val a = launch().get()
        val b = bridge(a)
        // Plain http, intent and file schemes, and a URL with a leading space, start nothing; only
        // an exact https URL opens an ACTION_VIEW.
        for (u in listOf("http://a.example/", "intent://x#Intent;end", "file:///sdcard/x", " https://a.example/")) b.call("openUrl", u)
        idle()
        assertNull(shadowOf(a).nextStartedActivity)
        b.call("openUrl", "https://a.example/x")
        idle()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://a.example/x", i.action to i.dataString)
    }

    @Test fun newIntentMovesPage() {
        val c = launch()
        val wv = shadowOf(web(c.get()))
        c.newIntent(Intent().putExtra("tab", "todo").putExtra("date", "20260305"))
        assertEquals("window.openTodoDate && openTodoDate('20260305');", wv.lastEvaluatedJavascript)
        c.newIntent(Intent().putExtra("tab", "bus").putExtra("date", "0305"))
        assertEquals("window.showTab && showTab('bus');", wv.lastEvaluatedJavascript)
        // A tab with quote characters and an intent without extras evaluate nothing new, so the
        // last script stays the bus one.
        c.newIntent(Intent().putExtra("tab", "bus');x('").putExtra("date", "20260305"))
        c.newIntent(Intent())
        assertEquals("window.showTab && showTab('bus');", wv.lastEvaluatedJavascript)
    }

    @Test fun goneRendererNotedAndRecreated() {
        val c = launch()
        val old = c.get()
        val wv = web(old)
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 2
        }
        // Returning true tells the WebView that the app handled the renderer loss. The detail goes
        // to the crash file, the old WebView is destroyed, and the activity is recreated showing
        // the report screen.
        assertTrue(shadowOf(wv).webViewClient.onRenderProcessGone(wv, detail))
        assertTrue(crash.readText().contains("didCrash=true, 우선순위=2"))
        assertTrue(shadowOf(wv).wasDestroyCalled())
        idle()
        assertNotSame(old, c.get())
        assertTrue(report(c.get()).contains("웹뷰 렌더러가 종료됐어요"))
    }

    @Test fun crashSendRulesAndBootStages() {
        assertFalse(listOf(BootTrace.APP, BootTrace.BG, BootTrace.READY, null).any { BootTrace.abnormal(it) })
        // A seven-character anon id is refused; eight is enough.
        prefs.edit().putString("push_anon", "1234567").commit()
        assertFalse(CrashLog.send(app, "short anon"))
        prefs.edit().putString("push_anon", "12345678").commit()
        assertTrue(CrashLog.send(app, "x".repeat(700) + "y".repeat(100)))
        // An 800-character report keeps 760 characters: all 700 x plus 60 of the 100 y.
        assertEquals("[자동] 앱이 죽었어요\n" + "x".repeat(700) + "y".repeat(60), chats().single()["text"])
        // With the server stopped, the crash send and the update check both fail, giving false and
        // null.
        stub.server.stop()
        assertFalse(CrashLog.send(app, "down"))
        assertNull(UpdateChecker.check(app, true))
    }

    @Test fun deviceModelNotDoubled() {
        ShadowBuild.setManufacturer("samsung")
        // When the model already starts with the manufacturer name, ignoring case, it is not
        // prefixed again; a blank model leaves just the manufacturer.
        ShadowBuild.setModel("Samsung Galaxy")
        assertEquals("Samsung Galaxy", DeviceInfo.model())
        ShadowBuild.setModel(" ")
        assertEquals("samsung", DeviceInfo.model())
    }
}
