/*
 * Splits observed battery drain across apps. Each discharge segment's percent drop is shared among
 * packages in proportion to how long their sessions overlap that segment, and the shares are then
 * summed per package. estimate drives the flow: it takes discharge segments from BatteryAnalyzer,
 * calls overlapMs for each session-segment pair, and calls confidenceOf for each result. range
 * widens a drain value into a band whose width depends on the confidence.
 */
package com.meltavo.mealwidget.pulse.analysis

import com.meltavo.mealwidget.pulse.AppSession
import com.meltavo.mealwidget.pulse.BatterySegment
import com.meltavo.mealwidget.pulse.Confidence
import com.meltavo.mealwidget.pulse.DrainEstimate
import com.meltavo.mealwidget.pulse.PulseConfig

/**
 * 추정 약한 모델(WEAK MODEL): 배터리 하강 구간과 사용 세션의 시간 겹침 비율로
 * 소비를 분할. 테스트 가능한 순수 함수.
 */
object Attribution {

    /**
     * Tag attached to every DrainEstimate so consumers can tell which attribution rule produced
     * it.
     */
    private const val METHOD = "구간 겹침 비율 배분 (overlap ratio)"

    /**
     * @param segments 배터리 구간 목록
     * @param sessions 앱 사용 세션 목록
     * @return 패키지별 소비 추정(사용시간 내림차순)
     */
    fun estimate(
        segments: List<BatterySegment>,
        sessions: List<AppSession>,
    ): List<DrainEstimate> {
        val discharge = BatteryAnalyzer.dischargeSegments(segments)
        val drainByPkg = HashMap<String, Double>()
        val usageByPkg = HashMap<String, Long>()
        var attributedSegments = 0
        var totalOverlapRatio = 0.0

        for (seg in discharge) {
            // Skips segments whose drop is below the attribution threshold or that have no
            // duration, since the share step divides by durationMs.
            if (seg.dropPercent < PulseConfig.MIN_DROP_FOR_ATTRIBUTION || seg.durationMs <= 0) continue
            val perPkg = HashMap<String, Long>()
            var segOverlap = 0L
            for (s in sessions) {
                val ov = overlapMs(s.startTs, s.endTs, seg.startTs, seg.endTs)
                if (ov > 0) {
                    perPkg[s.pkg] = (perPkg[s.pkg] ?: 0L) + ov
                    segOverlap += ov
                }
            }
            if (perPkg.isNotEmpty()) {
                // Overlaps are summed per segment, so concurrent sessions can add up to more than
                // the segment's length. For that reason coverage is capped at 1.0 per segment.
                attributedSegments++
                totalOverlapRatio += (segOverlap.toDouble() / seg.durationMs)
                    .coerceAtMost(1.0)
                for ((pkg, ov) in perPkg) {
                    // Example: a 10% drop over 60 min, with an app overlapping 30 min, gives 30/60
                    // × 10 = 5%. Concurrent sessions can make the shares add up to more than the
                    // segment's drop.
                    val share = ov.toDouble() / seg.durationMs * seg.dropPercent
                    drainByPkg[pkg] = (drainByPkg[pkg] ?: 0.0) + share
                }
            }
        }

        // Usage counts every session, not only those overlapping a qualifying segment. A package
        // can therefore appear with a null drain.
        for (s in sessions) usageByPkg[s.pkg] = (usageByPkg[s.pkg] ?: 0L) + s.durationMs

        val avgCoverage = if (attributedSegments == 0) 0.0
        else totalOverlapRatio / attributedSegments

        return usageByPkg.entries.sortedByDescending { it.value }.map { (pkg, usageMs) ->
            val drain = drainByPkg[pkg]
            // Converts drain into percent per hour of use; for example, 5% over 30 min of use
            // gives 10%/h.
            val ratePerHour = drain?.let { if (usageMs > 0) it * 3_600_000.0 / usageMs else null }
            val conf = confidenceOf(drain, usageMs, attributedSegments, avgCoverage)
            DrainEstimate(pkg, usageMs, drain, ratePerHour?.takeIf { it.isFinite() }, conf, METHOD)
        }
    }

    fun confidenceOf(
        drainPercent: Double?,
        usageMs: Long,
        segmentCount: Int,
        avgCoverage: Double,
    ): Confidence = when {
        // segmentCount is the count of attributed segments across all packages, not per package,
        // so confidence partly reflects the whole window.
        drainPercent == null || segmentCount == 0 -> Confidence.INSUFFICIENT_DATA
        usageMs < 5 * 60_000L -> Confidence.INSUFFICIENT_DATA
        segmentCount >= 8 && avgCoverage >= 0.7 && usageMs >= 30 * 60_000L -> Confidence.HIGH
        segmentCount >= 4 && avgCoverage >= 0.4 -> Confidence.MEDIUM
        else -> Confidence.LOW
    }

    /** 신뢰도에 따른 범위. 낮을수록 넓음. null 가능.
     *  LOW ±50%, MEDIUM ±30%, HIGH ±15%, INSUFFICIENT_DATA null. */
    fun range(drainPercent: Double?, confidence: Confidence): Pair<Double, Double>? {
        if (drainPercent == null) return null
        val m = when (confidence) {
            Confidence.HIGH -> 0.15
            Confidence.MEDIUM -> 0.30
            Confidence.LOW -> 0.50
            Confidence.INSUFFICIENT_DATA -> return null
        }
        val lo = drainPercent * (1.0 - m)
        val hi = drainPercent * (1.0 + m)
        // Example: 10% at MEDIUM gives the pair 7.0 to 13.0. Only the lower bound is clamped at
        // zero.
        return (lo.coerceAtLeast(0.0)) to hi
    }

    /**
     * Length of the intersection of two intervals. Disjoint or merely touching intervals yield 0
     * rather than a negative value.
     */
    fun overlapMs(aStart: Long, aEnd: Long, bStart: Long, bEnd: Long): Long =
        (minOf(aEnd, bEnd) - maxOf(aStart, bStart)).coerceAtLeast(0L)
}
