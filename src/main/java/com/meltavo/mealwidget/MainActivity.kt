package com.meltavo.mealwidget

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.meltavo.mealwidget.data.AppSettings
import com.meltavo.mealwidget.data.BootTrace
import com.meltavo.mealwidget.data.SchoolInfo
import com.meltavo.mealwidget.data.SchoolKind
import com.meltavo.mealwidget.data.TimetableRepository
import com.meltavo.mealwidget.data.TodoStore
import com.meltavo.mealwidget.notice.NoticePush
import com.meltavo.mealwidget.widget.WidgetUpdater

import org.json.JSONArray
import org.json.JSONObject

/**
 * 오늘의 급식 본체 화면.
 *
 * 화면은 이 Activity 가 직접 그리지 않고 assets 의 웹앱 (app.html) 을
 * WebView 에 띄워 그린다. WebView ↔ 앱 데이터 교량은 [AndroidBridge] (@JavascriptInterface).
 *
 *  - WebView 초기화 실패 → 안내문으로 폴백.
 *  - 푸시 등록은 재개 때마다 백그라운드에서 조용히 처리한다.
 *  - 알림 권한 팝업은 앱당 한 번만 띄운다.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    /**
     * 브릿지 메서드 본체를 감싸 예외를 삼킨다. 삼켜도 적어도 로그는 남기고
     * [fallback] 을 돌려준다.
     */
    private fun <T> safe(fallback: T, body: () -> T): T = try {
        body()
    } catch (e: Throwable) {
        Log.w(TAG, "bridge call failed", e)
        fallback
    }

    /**
     * 웹앱의 탭(또는 할 일 날짜)으로 이동한다.
     *
     * 잘못된 값은 조용히 무시한다 — JS 안으로 따옴표가 섞여 들어가 구문을
     * 깨는 일을 여기서 막는다.
     */
    private fun openTab(tab: String?, date: String? = null) {
        // Until onCreate has set up the WebView (it stays unset after the crash-report or fallback
        // path), there is nothing to drive, so new intents are dropped.
        if (!::webView.isInitialized) return
        // The tab is spliced into a JS string literal, so only 2 to 10 lowercase letters pass.
        // Quotes, parentheses or semicolons can never reach evaluateJavascript.
        if (tab == null || !tab.matches(Regex("[a-z]{2,10}"))) return
        // A date that isn't exactly 8 digits (e.g. "20240305") is dropped rather than rejecting
        // the call, which falls back to plain tab navigation.
        val d = date?.takeIf { it.matches(Regex("[0-9]{8}")) }
        val js = if (d != null) "window.openTodoDate && openTodoDate('$d');"
                 else "window.showTab && showTab('$tab');"
        webView.evaluateJavascript(js, null)
    }

    /**
     * 지난 실행의 비정상 종료 보고를 네이티브 뷰로 보여 준다 — WebView 를 타지 않는다.
     * 보고를 개발자에게 보내거나 그냥 앱을 다시 열 수 있다. 화면을 못 그리면 false.
     */
    private fun showCrashReport(report: String): Boolean {
        return try {
            val send = Button(this).apply { text = "개발자에게 보내기" }
            val skip = Button(this).apply { text = "그냥 앱 열기" }
            val body = TextView(this).apply {
                text = report
                textSize = 11f
                typeface = Typeface.MONOSPACE
                setTextIsSelectable(true)
            }
            val layout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 190, 48, 48)
                addView(TextView(this@MainActivity).apply {
                    text = "앱이 지난번에 예기치 않게 종료됐어요.\n아래 내용을 보내주시면 원인을 고칠 수 있어요."
                    textSize = 15f
                })
                addView(send)
                addView(skip)
                addView(ScrollView(this@MainActivity).apply { addView(body) })
            }
            setContentView(layout)
            send.setOnClickListener {
                send.isEnabled = false
                send.text = "보내는 중…"
                // 전송은 네트워크라 백그라운드에서, 결과 표시는 UI 스레드에서.
                Thread {
                    val ok = CrashLog.send(this, report)
                    runOnUiThread {
                        send.text = if (ok) "보냈어요. 고맙습니다!" else "보내기 실패 — 그냥 앱 열기"
                    }
                }.start()
            }
            skip.setOnClickListener { recreate() }
            true
        } catch (e: Throwable) {
            Log.w(TAG, "crash screen failed", e)
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 지난 실행의 부트 stage 를 읽고 이번 실행의 stage 로 덮어쓴다.
        val previousStage = BootTrace.takePrevious()
        BootTrace.mark(this, "create")
        // 남은 크래시 로그가 없어도 지난 실행이 비정상 stage 에서 끊겼으면 보고를 만든다.
        val pending = try {
            CrashLog.take(this)
        } catch (e: Throwable) {
            null
        } ?: if (BootTrace.abnormal(previousStage)) {
            CrashLog.describeStageless(this, previousStage)
        } else null
        // If the report screen itself can't be built, startup continues into the normal WebView
        // path instead of leaving a blank activity.
        if (pending != null && showCrashReport(pending)) {
            // This marks "ready" because this launch reached a usable screen. Otherwise the next
            // launch would see an abnormal stage and show a report again.
            BootTrace.mark(this, "ready")
            return
        }
        try {
            setContentView(R.layout.activity_main)
            webView = findViewById(R.id.web_view)
            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
            }
            webView.webViewClient = Client()
            webView.addJavascriptInterface(AndroidBridge(), "Android")
        } catch (e: Throwable) {
            // WebView 를 못 쓰는 기기 — 안내문으로 폴백한다.
            Log.e(TAG, "webview init failed", e)
            setContentView(TextView(this).apply {
                text = getString(R.string.webview_missing)
                textSize = 15f
                setPadding(60, 120, 60, 60)
            })
            // The early return leaves webView uninitialized. Later openTab calls rely on the
            // isInitialized check to skip it.
            return
        }

        // 탭·날짜 extra 가 있으면 그 탭 + 날짜로 바로 연다.
        val tabFrag = intent?.getStringExtra(EXTRA_TAB)?.takeIf { it.matches(Regex("[a-z]{2,10}")) }
        val dateFrag = intent?.getStringExtra(EXTRA_DATE)?.takeIf { it.matches(Regex("[0-9]{8}")) }
        val frag = tabFrag?.let { if (dateFrag != null) "#$it/$dateFrag" else "#$it" } ?: ""
        webView.loadUrl("file:///android_asset/app.html$frag")
        // "web" is later replaced by "ready" in onPageFinished. If the next launch sees "web", the
        // page never finished loading.
        BootTrace.mark(this, "web")
    }

    override fun onResume() {
        super.onResume()
        try {
            // 재개 때 홈 위젯을 갱신하고 다음 갱신 알람을 다시 건다.
            WidgetUpdater.refreshAll(this)
            com.meltavo.mealwidget.widget.WidgetAlarmScheduler.scheduleNext(this)
        } catch (e: Throwable) {
            Log.w(TAG, "widget refresh failed", e)
        }
        // Registration runs on a plain thread on every resume with applicationContext, so the
        // thread never holds the Activity.
        Thread {
            try {
                NoticePush.ensureRegistered(applicationContext)
            } catch (e: Exception) {
                Log.w(TAG, "push register failed", e)
            }
        }.start()
        maybeAskNotificationPermission()
    }

    override fun onPause() {
        super.onPause()
        // 앱이 백그라운드로 물러났다고 기록한다.
        BootTrace.mark(this, "bg")
    }

    /**
     * 알림을 받을 수 있게 설정됐는데 아직 알림 권한이 없고, 한 번도 안 물었다면
     * 권한 팝업을 띄운다. 앱당 한 번만 — 거부해도 다시 묻지 않는다.
     */
    private fun maybeAskNotificationPermission() = safe(Unit) {
        if (!NoticePush.isConfigured(this)) return@safe
        if (NoticePush.canNotify(this)) return@safe
        val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        if (prefs.getBoolean(KEY_ASKED_NOTI, false)) return@safe
        // The flag is written before the request, so the prompt is counted as shown even if the
        // dialog is dismissed or the process dies. It is never asked again.
        prefs.edit().putBoolean(KEY_ASKED_NOTI, true).apply()
        // POST_NOTIFICATIONS only exists as a runtime permission on newer Android. The request is
        // wrapped in safe(Unit), so a failure is only logged.
        requestPermissions(
            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
            REQ_NOTI_PERM
        )
    }

    /**
     * 이미 열린 앱을 다시 불렀다 — 새 Activity 가 뜨지 않고 여기로 온다.
     * 새 intent 의 탭·날짜로 웹앱을 이동시킨다.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() current, so a later recreate() builds the screen from the
        // newest tab and date.
        setIntent(intent)
        openTab(intent.getStringExtra(EXTRA_TAB), intent.getStringExtra(EXTRA_DATE))
    }

    companion object {
        const val EXTRA_TAB = "tab"
        const val EXTRA_DATE = "date"
        private const val REQ_NOTI_PERM = 4703
        private const val KEY_ASKED_NOTI = "asked_notification_perm"
        private const val TAG = "MainActivity"
    }

    /**
     * 웹앱이 `Android` 로 부르는 데이터 교량.
     *  - getSettings(): 학교·반 설정 + 위젯 배경 + 앱 정보.
     *  - getSubjectAliases(): 과목 약칭 맵 — 앱·위젯 양쪽이 같은 맵.
     *  - saveSchool/saveClassInfo/saveWidgetBg: 설정 변경 시 위젯 자동 갱신.
     *  - saveTimetable: 시간표 JSON 저장 + 위젯 갱신.
     */
    private inner class AndroidBridge {
        @JavascriptInterface
        fun getSettings(): String = safe("{}") { JSONObject().apply {
            put("officeCode", AppSettings.getOfficeCode(this@MainActivity))
            put("schoolCode", AppSettings.getSchoolCode(this@MainActivity))
            put("schoolName", AppSettings.getSchoolName(this@MainActivity))
            put("kind", AppSettings.getSchoolKind(this@MainActivity).name)
            put("department", AppSettings.getDepartment(this@MainActivity))
            put("grade", AppSettings.getGrade(this@MainActivity))
            put("classNum", AppSettings.getClassNum(this@MainActivity))
            put("widgetBg", AppSettings.getWidgetBg(this@MainActivity).name)
            put("appIcon", com.meltavo.mealwidget.data.AppIcon.current(this@MainActivity))
            // hasSchool is derived from schoolCode instead of being stored, so the two can't
            // disagree.
            put("hasSchool", AppSettings.getSchoolCode(this@MainActivity).isNotBlank())
            // 버전 표기 + 수동 업데이트 확인용.
            put("versionName", com.meltavo.mealwidget.data.UpdateChecker.currentVersionName(this@MainActivity))
            put("versionCode", com.meltavo.mealwidget.data.UpdateChecker.currentVersionCode(this@MainActivity))
            // 웹이 정적 자산이라 기기 정보를 읽는 길은 이 브릿지뿐.
            put("model", com.meltavo.mealwidget.data.DeviceInfo.model())
        }.toString() }

        @JavascriptInterface
        fun saveConsent(agree: Boolean) = safe(Unit) {
            getSharedPreferences("app_settings", MODE_PRIVATE).edit()
                .putBoolean("stats_consent", agree).apply()
        }

        /** 앱 아이콘 바꾸기. */
        @JavascriptInterface
        fun saveAppIcon(key: String) = safe(Unit) {
            com.meltavo.mealwidget.data.AppIcon.apply(this@MainActivity, key)
        }

        /** 할 일 목록 저장 + 홈 위젯 즉시 재생성. */
        @JavascriptInterface
        fun saveTodos(json: String) = safe(Unit) {
            TodoStore.save(this@MainActivity, json)
            WidgetUpdater.refreshAll(this@MainActivity)
        }

        /** 저장된 할 일 목록 JSON. */
        @JavascriptInterface
        fun getTodos(): String = safe("[]") { TodoStore.rawJson(this@MainActivity) }

        /**
         * 과목 약칭 맵을 웹으로 넘긴다 — 웹에서도 위젯과 같은 약칭을 쓰게.
         *  - exact    : 과목명 그대로 매칭되는 것
         *  - contains : [포함 키, 약칭] 쌍 목록
         */
        @JavascriptInterface
        fun getSubjectAliases(): String = safe("{}") { JSONObject().apply {
            put("exact", JSONObject(com.meltavo.mealwidget.data.SubjectAlias.ALIASES))
            put("contains", JSONArray().apply {
                com.meltavo.mealwidget.data.SubjectAlias.CONTAINS
                    .forEach { (k, a) -> put(JSONArray().put(k).put(a)) }
            })
        }.toString() }

        /**
         * 버스 시간표(BusTimetable — 앱·위젯 단일 소스)를 웹에 넘긴다.
         * 노선 라벨과 웹 주소도 네이티브가 함께 준다.
         */
        @JavascriptInterface
        fun getBusTimetable(): String = safe("{}") { JSONObject().apply {
            val arr = JSONArray()
            com.meltavo.mealwidget.data.BusTimetable.DEPARTURES.forEach { d ->
                arr.put(JSONObject().apply {
                    put("route", d.route)
                    put("hhmm", d.hhmm)
                    put("min", d.minuteOfDay)
                    put("kind", com.meltavo.mealwidget.data.BusTimetable.kindOf(d.route))
                    put("color", com.meltavo.mealwidget.data.BusTimetable.colorHexOf(d.route))
                })
            }
            put("route", "구미역→김천")
            put("web", "https://timetable.example/")
            put("departures", arr)
        }.toString() }

        /** 학교 확정 → 즉시 위젯 재생성. 모르는 학교 종류는 HIGH 로 받는다. */
        @JavascriptInterface
        fun saveSchool(officeCode: String, schoolCode: String, schoolName: String, kindName: String) = safe(Unit) {
            // An unknown or empty kindName is stored as HIGH rather than rejected.
            val kind = SchoolKind.entries.find { it.name == kindName } ?: SchoolKind.HIGH
            AppSettings.setSchool(
                this@MainActivity,
                SchoolInfo(officeCode, "", schoolCode, schoolName, kind)
            )
            WidgetUpdater.refreshAll(this@MainActivity)
        }

        /** 계열/학년/반 저장 → 즉시 위젯 재생성. */
        @JavascriptInterface
        fun saveClassInfo(department: String, grade: Int, classNum: Int) = safe(Unit) {
            AppSettings.setClassInfo(this@MainActivity, department, grade, classNum)
            WidgetUpdater.refreshAll(this@MainActivity)
        }

        /**
         * 홈 위젯 배경 저장 → 즉시 재도색.
         * 값 해석은 [com.meltavo.mealwidget.data.WidgetBg.fromName] 이 맡는다.
         */
        @JavascriptInterface
        fun saveWidgetBg(bgName: String) = safe(Unit) {
            val bg = com.meltavo.mealwidget.data.WidgetBg.fromName(bgName)
            AppSettings.setWidgetBg(this@MainActivity, bg)
            WidgetUpdater.refreshAll(this@MainActivity)
        }

        /** 시간표 JSON 저장 → 즉시 위젯 재생성. */
        @JavascriptInterface
        fun saveTimetable(dateYmd: String, jsonStr: String) = safe(Unit) {
            TimetableRepository.saveCachedData(this@MainActivity, dateYmd, jsonStr)
            WidgetUpdater.refreshAll(this@MainActivity)
        }

        /** 웹이 만든 익명 id 를 푸시 쪽에 저장. */
        @JavascriptInterface
        fun setAnonId(anon: String) = safe(Unit) {
            com.meltavo.mealwidget.notice.NoticePush.setAnonId(this@MainActivity, anon)
        }

        /** 고른 급식 알림 키워드 저장. */
        @JavascriptInterface
        fun saveMealFavorites(keywordsJson: String) = safe(Unit) {
            com.meltavo.mealwidget.notice.NoticePush.saveFavorites(this@MainActivity, keywordsJson)
        }

        /** 지금 공지를 받을 수 있는 상태인가 — 푸시 설정 + 알림 권한. */
        @JavascriptInterface
        fun canReceiveNotice(): Boolean = safe(false) {
            NoticePush.isConfigured(this@MainActivity) && NoticePush.canNotify(this@MainActivity)
        }

        /**
         * 업데이트 확인. 네트워크라 백그라운드 스레드에서 돌리고, 결과를
         * window.onUpdateResult 에 JSON 문자열로 넘겨 알린다. 새 버전이 없어도
         * `available:false` 결과를 돌려준다.
         */
        @JavascriptInterface
        fun checkUpdate(force: Boolean) = safe(Unit) {
            // @JavascriptInterface calls arrive on a WebView background thread, but the network
            // check still gets its own thread so the JS call returns immediately.
            Thread {
                try {
                    val info = com.meltavo.mealwidget.data.UpdateChecker.check(this@MainActivity, force)
                    val json = JSONObject().apply {
                        put("force", force)
                        // A null result is reported as available:false, so the page always
                        // receives exactly one callback unless an exception is thrown. An
                        // exception is only logged, so the page gets no callback.
                        if (info != null) {
                            put("available", info.available)
                            put("currentName", info.currentName)
                            put("latestName", info.latestName)
                            put("latestCode", info.latestCode)
                            put("apkUrl", info.apkUrl)
                            put("notes", info.notes)
                        } else {
                            put("available", false)
                        }
                    }.toString()
                    // evaluateJavascript must run on the UI thread. JSONObject.quote turns the
                    // JSON into a JS string literal, so the page receives a string and has to
                    // parse it.
                    runOnUiThread {
                        webView.evaluateJavascript(
                            "window.onUpdateResult && onUpdateResult(${JSONObject.quote(json)});",
                            null
                        )
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "update check failed", e)
                }
            }.start()
        }

        /** "이 버전 건너뛰기" — 숫자가 아닌 값은 무시한다. */
        @JavascriptInterface
        fun skipUpdate(versionCode: String) = safe(Unit) {
            // Example: "105" skips version 105, while "1.0.5" or "" does nothing.
            versionCode.toLongOrNull()?.let {
                com.meltavo.mealwidget.data.UpdateChecker.skip(this@MainActivity, it)
            }
        }

        /**
         * 바깥 주소 열기. https:// 만 받고, 다른 스킴(intent·file 등)은 조용히 버린다.
         */
        @JavascriptInterface
        fun openUrl(url: String) = safe(Unit) {
            if (!url.startsWith("https://")) return@safe
            runOnUiThread {
                try {
                    // Starting an activity is done on the UI thread, while the bridge call itself
                    // runs off it.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: android.content.ActivityNotFoundException) {
                    Log.w(TAG, "no browser", e)
                }
            }
        }

    }

    private inner class Client : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            BootTrace.mark(this@MainActivity, "ready")
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // 렌더러 종료를 크래시 로그에 남긴다.
            CrashLog.note(this@MainActivity,
                "웹뷰 렌더러가 종료됐어요 (didCrash=${detail.didCrash()}, 우선순위=${detail.rendererPriorityAtExit()})")
            // 죽은 WebView 를 떼어내 파기하고 Activity 를 다시 만든다.
            (view.parent as? android.view.ViewGroup)?.removeView(view)
            view.destroy()
            // recreate() runs onCreate again, so any pending crash log, including the note above,
            // may be shown as a report first.
            recreate()
            // true — 렌더러 종료를 처리했으니 앱 프로세스는 죽지 않는다.
            return true
        }
    }
}
