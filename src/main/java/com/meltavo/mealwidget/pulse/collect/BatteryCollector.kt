/*
 * Builds one BatterySnapshot from the sticky ACTION_BATTERY_CHANGED broadcast plus BatteryManager
 * long properties, turning missing or sentinel readings into null rather than zero.
 * captureAndStore runs capture and then writes the result through PulseDb, storing nothing when
 * capture fails. The remaining functions read charge-time and screen state on their own, or map
 * platform integer codes to Korean display labels.
 */
package com.meltavo.mealwidget.pulse.collect

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

import com.meltavo.mealwidget.pulse.BatterySnapshot
import com.meltavo.mealwidget.pulse.PulseDb
import com.meltavo.mealwidget.pulse.SnapshotSource

/**
 * 현재 배터리 상태로 스냅샷 1건을 만든다.
 * 인자로 받은 now 가 곧 ts 가 된다.
 */
object BatteryCollector {

    /**
     * Returns null when there is no sticky battery intent or when level and scale are unusable, so
     * callers must handle a missing snapshot.
     */
    fun capture(context: Context, source: SnapshotSource, now: Long = System.currentTimeMillis()): BatterySnapshot? {
        // receiver=null : sticky Intent 를 읽기 전용으로 받는다.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null

        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Rejecting scale <= 0 keeps the percent division below from dividing by zero.
        if (level < 0 || scale <= 0) return null

        // Integer math truncates: level 45 with scale 50 gives 4500 / 50 = 90, and level 1 with
        // scale 3 gives 33; coerceIn clamps the result if level ever exceeds scale.
        val percent = (level * 100 / scale).coerceIn(0, 100)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        // Any nonzero plug type counts as charging even when status reports discharging, and FULL
        // also counts as charging.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL ||
            plugged != 0
        val tempRaw = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        // The extra is in tenths of a degree, so 315 becomes 31.5; integer division by 10 would
        // drop the .5.
        val tempC = if (tempRaw == Int.MIN_VALUE) null else tempRaw / 10.0   // 절삭 금지
        val volt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, Int.MIN_VALUE)
            .let { if (it != Int.MIN_VALUE && it > 0) it else null }
        val healthRaw = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN)
        // UNKNOWN health becomes null, which healthLabel also maps to null.
        val health = if (healthRaw == BatteryManager.BATTERY_HEALTH_UNKNOWN) null else healthRaw

        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // Each of these three values is null when the service is unavailable, access throws
        // SecurityException, or the device returns a sentinel.
        val counterUah = bm?.longProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
        val currentUa = bm?.longProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        val currentAvgUa = bm?.longProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)

        return BatterySnapshot(
            ts = now,
            percent = percent,
            level = level,
            scale = scale,
            isCharging = charging,
            status = status,
            plug = plugged,
            temperatureC = tempC,
            voltageMv = volt,
            chargeCounterUah = counterUah,
            currentNowUa = currentUa,
            currentAverageUa = currentAvgUa,
            health = health,
            screenOn = isInteractive(context),
            source = source,
        )
    }

    fun captureAndStore(context: Context, source: SnapshotSource): BatterySnapshot? {
        // When capture returns null, nothing is inserted and the caller gets null.
        val snapshot = capture(context, source) ?: return null
        PulseDb.get(context).insertSnapshot(snapshot)
        return snapshot
    }

    /**
     * Converts a SecurityException or an unsupported-property sentinel into null, so one
     * unreadable property never fails the whole snapshot.
     */
    private fun BatteryManager.longProperty(id: Int): Long? {
        val value = try {
            getLongProperty(id)
        } catch (e: SecurityException) {
            return null
        }
        // Long.MIN_VALUE 와 INT_MIN 센티널은 "이 기기가 지원 안 함"이다.
        return if (value == Long.MIN_VALUE || value == Int.MIN_VALUE.toLong()) null else value
    }

    /** 시스템이 추정한 남은 충전 시간. API 28 미만이거나 값이 0 이하면 null. */
    fun platformChargeTimeRemainingMs(context: Context): Long? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return null
        val ms = bm.computeChargeTimeRemaining()
        return if (ms > 0) ms else null
    }

    /**
     * Returns null only when PowerManager cannot be obtained; otherwise it returns the current
     * interactive state.
     */
    fun isInteractive(context: Context): Boolean? {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return null
        return pm.isInteractive
    }

    /**
     * 0 means unplugged; any other unlisted nonzero value falls through to the generic label.
     */
    fun plugLabel(plugType: Int): String = when (plugType) {
        BatteryManager.BATTERY_PLUGGED_AC -> "AC 어댑터"
        BatteryManager.BATTERY_PLUGGED_USB -> "USB"
        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "무선"
        0 -> "연결 안 됨"
        else -> "기타"
    }

    /**
     * A null input and any unlisted code, including UNKNOWN, return null, so the UI can omit the
     * health line.
     */
    fun healthLabel(health: Int?): String? = when (health) {
        BatteryManager.BATTERY_HEALTH_GOOD -> "양호"
        BatteryManager.BATTERY_HEALTH_OVERHEAT -> "과열"
        BatteryManager.BATTERY_HEALTH_DEAD -> "수명 종료"
        BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "과전압"
        BatteryManager.BATTERY_HEALTH_COLD -> "저온"
        BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "이상"
        else -> null
    }
}
