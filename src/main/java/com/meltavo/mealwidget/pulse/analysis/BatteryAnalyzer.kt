package com.meltavo.mealwidget.pulse.analysis

import com.meltavo.mealwidget.pulse.BatterySegment
import com.meltavo.mealwidget.pulse.BatterySnapshot
import com.meltavo.mealwidget.pulse.PulseConfig
import kotlin.math.abs

/**
 * 배터리 스냅샷 → 구간, 소모 속도, 잔여 시간 추정. 테스트 가능한 순수 함수.
 */
object BatteryAnalyzer {

    fun segments(snapshots: List<BatterySnapshot>): List<BatterySegment> {
        val sorted = snapshots.sortedBy { it.ts }
        val out = ArrayList<BatterySegment>()
        // Pairs only neighbouring snapshots after sorting by time, so fewer than two snapshots
        // yield no segments.
        for (i in 0 until sorted.size - 1) {
            val a = sorted[i]; val b = sorted[i + 1]
            val dur = b.ts - a.ts
            // 2시간 초과 공백은 신뢰 불가로 건너뜀. 충전 상태가 바뀐 구간도 제외.
            // 화면 상태는 양 끝이 같을 때만 기록하고, 다르면 null.
            if (dur <= 0 || dur > PulseConfig.MAX_ANALYSIS_GAP_MS) continue
            if (a.isCharging != b.isCharging) continue
            out += BatterySegment(a.ts, b.ts, a.percent, b.percent, a.isCharging,
                screenOn = if (a.screenOn != null && a.screenOn == b.screenOn) a.screenOn else null)
        }
        return out
    }

    /**
     * Keeps only non-charging segments whose percent actually fell; flat or rising segments are
     * dropped.
     */
    fun dischargeSegments(segments: List<BatterySegment>) =
        segments.filter { !it.charging && it.dropPercent > 0 }

    /**
     * Charging segments count only when the percent rose, which shows as a negative drop.
     */
    fun chargeSegments(segments: List<BatterySegment>) =
        segments.filter { it.charging && it.dropPercent < 0 }

    /** 구간들의 시간당 `%` 중앙값. 유한하지 않은 값은 제외. */
    fun medianRatePerHour(segments: List<BatterySegment>): Double? {
        val rates = segments.mapNotNull { it.ratePerHour }
            .filter { it.isFinite() }
            .sorted()
        if (rates.isEmpty()) return null
        val mid = rates.size / 2
        // With an even count the two middle rates are averaged, e.g. 2, 4, 6, 8 gives 5.
        return if (rates.size % 2 == 1) rates[mid] else (rates[mid - 1] + rates[mid]) / 2.0
    }

    /** 화면 켜짐 상태 방전 구간의 시간당 `%` 중앙값. */
    fun screenOnRate(segments: List<BatterySegment>): Double? =
        medianRatePerHour(dischargeSegments(segments).filter { it.screenOn == true })

    /** 화면 꺼짐 상태 방전 구간의 시간당 `%` 중앙값. */
    fun screenOffRate(segments: List<BatterySegment>): Double? =
        medianRatePerHour(dischargeSegments(segments).filter { it.screenOn == false })

    /**
     * 잔여 시간 추정(밀리초, null 가능): `(현재 %) / (시간당 소비 중앙값)`.
     * 표시 가드:
     *   - 방전 구간들의 총 관측 구간 ≥ 30분
     *   - 총 하강 ≥ 2%
     *   - 속도나 결과가 0 이하이거나 유한하지 않으면 null
     */
    fun estimateRemainingMs(currentPercent: Int, segments: List<BatterySegment>): Long? {
        val discharge = dischargeSegments(segments)
        if (discharge.isEmpty()) return null
        // 방전 구간 길이의 합.
        val windowMs = discharge.sumOf { it.durationMs }
        val totalDrop = discharge.sumOf { it.dropPercent }
        // Both guards are checked before the median so a short or tiny sample never yields a time.
        if (windowMs < MIN_OBSERVATION_MS) return null
        if (totalDrop < MIN_DROP_PERCENT) return null
        val rate = medianRatePerHour(discharge) ?: return null
        if (!rate.isFinite() || rate <= 0.0) return null
        val remainingHours = currentPercent.toDouble() / rate
        if (!remainingHours.isFinite() || remainingHours <= 0) return null
        // E.g. 50% at a median of 10% per hour gives 5 hours, 18,000,000 ms.
        return (remainingHours * 3_600_000.0).toLong()
    }

    /**
     * 완충 시간 추정(밀리초, null 가능). 플랫폼 값이 있으면 그대로 쓰고,
     * 없으면 관측한 충전 구간으로 외삽. 관측이 부족하면 null.
     */
    fun estimateChargeFullMs(currentPercent: Int, platformValueMs: Long?, segments: List<BatterySegment>): Long? {
        // 1차: 플랫폼이 직접 제공한 값 신뢰.
        if (platformValueMs != null && platformValueMs > 0) return platformValueMs
        // 2차: 이 앱이 관측한 충전 속도로 100% 까지 시간 외삽.
        val charge = chargeSegments(segments)
        if (charge.isEmpty()) return null
        val windowMs = charge.sumOf { it.durationMs }
        if (windowMs < MIN_OBSERVATION_MS) return null
        // 충전 구간의 속도는 음수이므로 부호를 바꾼다.
        val chargeRate = -(medianRatePerHour(charge) ?: return null)
        if (!chargeRate.isFinite() || chargeRate <= 0.0) return null
        // A percent above 100 is treated as already full and returns zero.
        val remaining = (100 - currentPercent).coerceAtLeast(0)
        if (remaining == 0) return 0L
        val hours = remaining.toDouble() / chargeRate
        if (!hours.isFinite() || hours <= 0) return null
        return (hours * 3_600_000.0).toLong()
    }

    /** 방전 구간들의 총 관측 % 감소. 빈 리스트면 0. */
    fun observedDrain(segments: List<BatterySegment>): Int =
        dischargeSegments(segments).sumOf { it.dropPercent }

    /** μA → mA 변환. */
    fun uaToMa(ua: Long): Double = ua / 1000.0

    /** 전류 값(μA)이 믿을 만한지 판단. != 0L && != Long.MIN_VALUE && != Int.MIN_VALUE && 절대값 <= 20 A.
     *  null 도 신뢰불가. */
    fun isPlausibleCurrentUa(ua: Long?): Boolean {
        if (ua == null) return false
        if (ua == 0L) return false
        if (ua == Long.MIN_VALUE) return false
        // Long.MIN_VALUE and Int.MIN_VALUE are rejected as sentinel readings rather than real
        // currents.
        if (ua == Int.MIN_VALUE.toLong()) return false
        // Twenty amps is 20,000,000 µA; the sign is ignored so charge and discharge both pass.
        return abs(ua) <= PulseConfig.MAX_REASONABLE_CURRENT_UA
    }

    /** 전압이 그럴듯한지 판단. 1000~20000 mV (1 V ~ 20 V).
     *  < 1 V 또는 >20 V 는 오탐으로 간주. null·0 도 신뢰불가. */
    fun isPlausibleVoltageMv(mv: Int?): Boolean {
        if (mv == null) return false
        if (mv !in PulseConfig.MIN_REASONABLE_VOLTAGE_MV..PulseConfig.MAX_REASONABLE_VOLTAGE_MV) return false
        return true
    }

    /** 온도가 합리적인 범위(-30 °C ~ 100 °C)인지 판단. null 은 신뢰불가. */
    fun isPlausibleTempC(c: Double?): Boolean {
        if (c == null) return false
        return c >= PulseConfig.MIN_REASONABLE_TEMP_C && c <= PulseConfig.MAX_REASONABLE_TEMP_C
    }

    /** 두 충전 카운터 샘플(μAh) 사이에 사용한 양(mAh).
     *  둘 중 하나라도 null 이거나 카운터가 감소하지 않았으면 null. */
    fun usedChargeMah(beforeUah: Long?, afterUah: Long?): Double? {
        if (beforeUah == null || afterUah == null) return null
        val diff = beforeUah - afterUah
        // The counter must fall between samples; an equal or rising counter gives null.
        if (diff <= 0) return null
        return diff / 1000.0 // μAh → mAh
    }

    /**
     * Thirty minutes of summed segment time is required for both remaining and charge-full
     * estimates.
     */
    private const val MIN_OBSERVATION_MS = 30 * 60_000L
    private const val MIN_DROP_PERCENT = 2
}
