/*
 * Sets up crash capture before onCreate, then reads the previous run's boot stage and passes it to
 * the automatic crash report.
 */
package com.meltavo.mealwidget

import android.app.Application
import android.content.Context
import android.util.Log
import com.meltavo.mealwidget.data.BootTrace

class App : Application() {
  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(base)
    CrashLog.install(base)
  }

  override fun onCreate() {
    super.onCreate()
    val previous = try {
      BootTrace.begin(this)
    } catch (_: Throwable) {
      // A failed stage read becomes null, which autoReport does not count as an abnormal exit.
      null
    }
    try {
      // 직전 실행이 정상 종료되지 않았으면 동의한 사용자에 한해 자동으로 접수한다.
      CrashLog.autoReport(this, previous)
    } catch (t: Throwable) {
      Log.w("App", "auto report", t)
    }
  }
}
