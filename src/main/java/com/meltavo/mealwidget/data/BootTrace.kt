package com.meltavo.mealwidget.data

import android.content.Context

/**
 * 부팅 단계 기록 — 진행 중인 단계를 SharedPreferences에 남겨 두고, 다음 실행이 시작될 때
 * 직전 실행의 마지막 단계를 읽는다. 마지막 단계가 [CREATE]나 [WEB]이면 이상 종료로 본다.
 */
object BootTrace {
  /**
   * Shares the app_settings file with the other settings, so KEY must not clash with their keys.
   */
  private const val PREFS = "app_settings"
  private const val KEY = "boot_stage"

  const val APP = "app"

  const val CREATE = "create"

  const val WEB = "web"

  const val BG = "bg"

  const val READY = "ready"

  /** [begin]이 읽어 둔 직전 실행의 마지막 단계(메모리에만 둔다). */
  @Volatile
  var previous: String? = null
    private set

  /** 직전 실행이 [CREATE]나 [WEB] 단계에서 끝났으면 이상 종료로 본다. */
  fun abnormal(previous: String?): Boolean =
    previous == CREATE || previous == WEB

  /** [begin]이 읽어 둔 값을 가져가고 비운다. */
  fun takePrevious(): String? {
    val v = previous
    previous = null
    return v
  }

  /**
   * 디스크에 남아 있던 직전 실행의 단계를 읽어 두고, 이번 실행을 [APP] 단계로 적는다.
   * 읽기에 실패하면 직전 단계는 없는 것으로 본다.
   */
  fun begin(context: Context): String? {
    // previous must be read before mark overwrites the same key with APP.
    previous = try {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
    } catch (e: Throwable) {
      null
    }
    mark(context, APP)
    return previous
  }

  /** 현재 단계를 적는다. 실패는 삼킨다. */
  fun mark(context: Context, stage: String) {
    try {
      // apply is asynchronous; if the process dies first, the stage written before it stays on
      // disk, which is how abnormal exits are detected.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, stage).apply()
    } catch (e: Throwable) {
      // 진단용 값일 뿐이다.
    }
  }
}
