package com.meltavo.mealwidget

import android.content.Context
import android.util.Log
import com.meltavo.mealwidget.data.BootTrace
import com.meltavo.mealwidget.data.DeviceInfo
import com.meltavo.mealwidget.data.NoticeEndpoint
import com.meltavo.mealwidget.data.UpdateChecker
import java.io.File
import org.json.JSONObject

/**
 * 크래시 내용을 [FILE]에 남겨 둔다.
 *
 *  - JVM 예외는 기본 예외 핸들러가 잡아 파일에 적는다.
 *  - 스택 없이 죽은 경우는 다음 실행에서 [BootTrace]의 직전 단계로 판단한다.
 *
 * 통계 동의(stats_consent)를 한 사용자라면 [autoReport]가 익명 ID와 함께 /chat 으로 접수한다.
 */
object CrashLog {
  private const val FILE = "last_crash.txt"
  private const val TAG = "CrashLog"

  /** 접수할 때 본문에 붙이는 리포트 최대 길이. */
  private const val SEND_MAX = 760

  // === 1) JVM 예외 자동 포착 ===

  fun install(context: Context) {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      try {
        // Runs on the dying thread, so the write is synchronous; the previous handler is chained
        // afterwards so the system still terminates the process.
        File(context.filesDir, FILE).writeText(describe(context, thread, error))
      } catch (t: Throwable) {
        Log.w(TAG, "could not save crash", t)
      }
      previous?.uncaughtException(thread, error)
    }
  }

  fun take(context: Context): String? {
    val file = File(context.filesDir, FILE)
    if (!file.exists()) return null
    val text = runCatching { file.readText() }.getOrNull()
    // The file is deleted even when reading fails, so a corrupt file is consumed once and not
    // retried.
    file.delete()
    return text?.takeIf { it.isNotBlank() }
  }

  private fun consented(context: Context): Boolean = try {
    context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("stats_consent", false)
  } catch (_: Throwable) {
    false
  }

  private fun describe(context: Context, thread: Thread, error: Throwable): String = buildString {
    append(header(context))
    appendLine("thread=${thread.name}")
    appendLine()
    append(error.stackTraceToString())
  }

  // === 2) 스택 없는 종료 사후 신고 (다음 실행 시) ===

  /** 예외 스택 없이 끝난 직전 실행에 대한 리포트. 마지막 부팅 단계 이름을 함께 적는다. */
  fun describeStageless(context: Context, stage: String?): String = buildString {
    append(header(context))
    appendLine("스택 없이 종료됐어요 (마지막 단계=$stage)")
    appendLine("화면이 뜨기 전에 프로세스가 사라졌다는 뜻이에요 — 자바 예외가 아니라")
    appendLine("웹뷰 렌더러 사망·시스템 강제 종료·네이티브 크래시 쪽입니다.")
  }

  fun send(context: Context, report: String): Boolean {
    val anon = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
      .getString("push_anon", "").orEmpty()
    // Without an anonymous ID of at least 8 characters nothing is posted and false is returned,
    // which keeps the crash file for a later attempt.
    if (anon.length < 8) return false
    // Only the first 760 report characters are sent; the prefix is added on top of that.
    val text = "[자동] 앱이 죽었어요\n" + report.take(SEND_MAX)
    val json = JSONObject()
      .put("anon", anon)
      .put("text", text)
      .toString()
    return NoticeEndpoint.post("/chat", json)
  }

  /**
   * 동의한 사용자이고, 남은 크래시 파일이 있거나 직전 실행이 이상 종료였다면
   * 별도 스레드에서 접수한다. 접수에 성공하면 크래시 파일을 지운다.
   */
  fun autoReport(context: Context, previousStage: String?) {
    // Nothing leaves the device without stats_consent, which defaults to false when unset or
    // unreadable.
    if (!consented(context)) return
    val stageless = BootTrace.abnormal(previousStage)
    val hasCrash = File(context.filesDir, FILE).exists()
    if (!hasCrash && !stageless) return
    // Posting is network work, so it runs off the main thread; onCreate does not wait for it.
    Thread {
      try {
        val file = File(context.filesDir, FILE)
        // A saved stack trace takes priority over the stageless summary when both apply.
        val report = if (file.exists()) file.readText()
        else describeStageless(context, previousStage)
        // The file is deleted only after a successful post; a failed send leaves it for the next
        // launch.
        if (send(context, report) && file.exists()) file.delete()
      } catch (t: Throwable) {
        Log.w(TAG, "auto report failed", t)
      }
    }.start()
  }

  // === 3) 직접 남기는 기록 ===

  /** 헤더와 함께 주어진 텍스트를 크래시 파일에 적어 둔다. */
  fun note(context: Context, text: String) {
    try {
      // Overwrites any crash already saved, since the same file name is used.
      File(context.filesDir, FILE).writeText(header(context) + text)
    } catch (t: Throwable) {
      Log.w(TAG, "could not save note", t)
    }
  }

  private fun header(context: Context): String = buildString {
    appendLine("v${safeVersion(context)} / ${DeviceInfo.model()} / Android ${android.os.Build.VERSION.RELEASE}")
    appendLine("webview=${webViewVersion()} / ${memory(context)}")
  }

  /** 현재 웹뷰 패키지 이름과 버전. */
  private fun webViewVersion(): String = runCatching {
    val pkg = android.webkit.WebView.getCurrentWebViewPackage()
    if (pkg != null) "${pkg.packageName} ${pkg.versionName}" else "없음"
  }.getOrDefault("?")

  private fun memory(context: Context): String = runCatching {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
    val mi = android.app.ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
    "여유메모리=${mi.availMem / 1048576}MB, low=${mi.lowMemory}"
  }.getOrDefault("메모리=?")

  private fun safeVersion(context: Context): String =
    runCatching { UpdateChecker.currentVersionName(context) }.getOrDefault("?")
}
