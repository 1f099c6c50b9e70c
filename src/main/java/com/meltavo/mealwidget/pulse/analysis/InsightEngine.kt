/*
 * Turns today's daily summary, earlier summary rows and recent battery segments into one-line
 * Korean insights, each with an optional detail line. Each insight is added only when its own
 * PulseConfig threshold is met, so the result can be empty. When present, they always come in this
 * order: screen time, top app, battery rate. The caller's label function turns the top app's
 * package name into display text.
 */
package com.meltavo.mealwidget.pulse.analysis

import com.meltavo.mealwidget.pulse.BatterySegment
import com.meltavo.mealwidget.pulse.DailySummaryRow
import com.meltavo.mealwidget.pulse.PulseConfig
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 오늘 요약을 이전 날들과, 최근 배터리 구간을 비교해 짧은 한 줄 인사이트를 만든다.
 * 데이터가 기준에 못 미치면 그 인사이트는 건너뛴다.
 */
object InsightEngine {

    data class Insight(val text: String, val detail: String? = null)

    fun build(
        today: DailySummaryRow?,
        history: List<DailySummaryRow>,
        recentSegments: List<BatterySegment>,
        label: (String) -> String,
    ): List<Insight> {
        val out = mutableListOf<Insight>()

        // 화면 사용: 오늘 vs 최근 7일 평균. 화면 기록이 없는 날(0)은 평균에서 뺀다.
        val days = history.take(7).filter { it.screenTimeMs > 0 }
        if (today != null && today.screenTimeMs > 0 && days.size >= PulseConfig.MIN_DAYS_FOR_WEEKLY_INSIGHT) {
            // avg is a positive integer mean because only rows with screen time above zero are
            // kept, so the division below cannot be by zero. Example: an average of 90 minutes and
            // 99 minutes today give (99 − 90) × 100 / 90 = 10, which is not under 10 and reads as
            // "10% more".
            val avg = days.sumOf { it.screenTimeMs } / days.size
            val diff = ((today.screenTimeMs - avg) * 100.0 / avg).roundToInt()
            val text = when {
                abs(diff) < 10 -> "오늘 화면 사용은 평소와 비슷해요"
                diff > 0 -> "오늘 화면 사용이 평소보다 $diff% 많아요"
                else -> "오늘 화면 사용이 평소보다 ${-diff}% 적어요"
            }
            out += Insight(text, "오늘 ${PulseTime.humanDuration(today.screenTimeMs)} · 최근 ${days.size}일 평균 ${PulseTime.humanDuration(avg)}")
        }

        today?.topPkg?.let { pkg ->
            out += Insight("오늘 가장 많이 쓴 앱은 ${label(pkg)}", "앱 사용 합계 ${PulseTime.humanDuration(today.foregroundMs)}")
        }

        // 배터리: 방전 구간이 충분할 때만 시간당 소모 중앙값.
        val discharge = BatteryAnalyzer.dischargeSegments(recentSegments)
        if (discharge.size >= PulseConfig.MIN_SEGMENTS_FOR_RATE_INSIGHT) {
            BatteryAnalyzer.medianRatePerHour(discharge)?.let { rate ->
                val on = BatteryAnalyzer.screenOnRate(recentSegments)
                val off = BatteryAnalyzer.screenOffRate(recentSegments)
                val detail = if (on != null && off != null) "화면 켜짐 시간당 ${fmt(on)}%, 꺼짐 ${fmt(off)}%"
                else "방전 구간 ${discharge.size}개 기준"
                out += Insight("배터리는 보통 시간당 약 ${fmt(rate)}% 닳아요", detail)
            }
        }
        return out
    }

    private fun fmt(v: Double): String = "%.1f".format(v)
}
