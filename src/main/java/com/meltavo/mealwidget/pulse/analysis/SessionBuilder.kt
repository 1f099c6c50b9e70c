package com.meltavo.mealwidget.pulse.analysis

import android.app.usage.UsageEvents
import com.meltavo.mealwidget.pulse.AppSession
import com.meltavo.mealwidget.pulse.PulseConfig
import com.meltavo.mealwidget.pulse.RawUsageEvent
import java.util.TimeZone
import kotlin.math.min

/**
 * Stitches the raw MOVE_TO_FOREGROUND / BACKGROUND stream into app sessions.
 * A re-resume of the already open app keeps the open session instead of
 * double counting, and every session is capped in length; an open left at
 * the end is closed at `now` and flagged as truncated.
 */
object SessionBuilder {

    private const val MAX_SESSION_MS = 6 * 60 * 60_000L // 6h cap per session

    private data class Open(val pkg: String, val startTs: Long, val cls: String?)

    fun build(events: List<RawUsageEvent>, now: Long): List<AppSession> {
        val out = mutableListOf<AppSession>()
        var open: Open? = null

        fun close(endTsRaw: Long, truncated: Boolean) {
            val o = open ?: return
            // A close stamped before the open start (out-of-order timestamps) drops the open
            // session rather than recording a negative span.
            if (endTsRaw < o.startTs) {
                open = null
                return
            }
            var endTs = endTsRaw
            var trunc = truncated
            // Example: open at 0, close at 8h → end clamped to 6h and flagged truncated even when
            // the close itself was normal.
            if (endTs - o.startTs > MAX_SESSION_MS) {
                endTs = o.startTs + MAX_SESSION_MS
                trunc = true
            }
            val dur = endTs - o.startTs
            // Spans under one second are dropped, but the open state is still cleared below.
            if (dur >= PulseConfig.MIN_SESSION_DURATION_MS) {
                out += AppSession(
                    pkg = o.pkg, startTs = o.startTs, endTs = endTs,
                    durationMs = dur, truncated = trunc,
                )
            }
            open = null
        }

        /**
         * Sorting by timestamp first makes the open/close pairing independent of input order.
         */
        for (e in events.sortedBy { it.ts }) {
            when (e.eventType) {
                UsageEvents.Event.MOVE_TO_FOREGROUND, UsageEvents.Event.ACTIVITY_RESUMED -> {
                    val o = open
                    // Same package resuming while already open keeps the original start; no split
                    // or double count. The resumed activity is remembered for the stop below.
                    if (o != null && o.pkg == e.pkg) { open = o.copy(cls = e.cls); continue } // re-resume: keep started
                    close(e.ts, false) // new app came forward → previous one closed
                    open = Open(e.pkg, e.ts, e.cls)
                }
                UsageEvents.Event.MOVE_TO_BACKGROUND, UsageEvents.Event.ACTIVITY_STOPPED -> {
                    val o = open
                    // A background event for a different package, or for an activity of the same app
                    // other than the last resumed one, is ignored so it cannot end the app in front.
                    if (o != null && o.pkg == e.pkg && o.cls == e.cls) close(e.ts, false)
                }
                // Screen off / lock / shutdown ends the foreground app too — without this
                // a session would swallow the whole sleep gap.
                UsageEvents.Event.SCREEN_NON_INTERACTIVE,
                UsageEvents.Event.DEVICE_SHUTDOWN,
                UsageEvents.Event.KEYGUARD_SHOWN, -> close(e.ts, false)
            }
        }
        // Unbalanced open (no close yet) → now, flagged.
        if (open != null) close(now, true)
        return out.sortedBy { it.startTs }
    }

    /**
     * Split every session at each local-midnight boundary it crosses, so each
     * segment falls into the correct daily bucket.
     */
    fun splitAtMidnight(sessions: List<AppSession>, tz: TimeZone = TimeZone.getDefault()): List<AppSession> {
        val out = mutableListOf<AppSession>()
        for (s in sessions) {
            var cur = s.startTs
            while (true) {
                val nextBoundary = PulseTime.startOfNextDay(cur, tz)
                // Using <= means a session ending exactly at midnight stays whole instead of
                // producing an empty next-day piece.
                if (s.endTs <= nextBoundary) {
                    out += s.copy(startTs = cur, endTs = s.endTs, durationMs = s.endTs - cur)
                    break
                }
                // Every piece except the last gets id 0, so only the final segment keeps the
                // stored id.
                out += s.copy(id = 0L, startTs = cur, endTs = nextBoundary, durationMs = nextBoundary - cur)
                cur = nextBoundary
            }
        }
        // Zero-length pieces (e.g. a session starting exactly on a boundary with equal end) are
        // removed.
        return out.filter { it.durationMs > 0 }
    }

    /**
     * Compute screen-on ranges from SCREEN_INTERACTIVE(15) / OFF(16).
     * Unbalanced "on" (screen still on at the end) extends to the earlier of `now` and `to`.
     * When no screen events fall in the window, [initiallyOn] decides whether
     * the whole window counts as screen-on; without it the result is unknown.
     */
    fun screenTime(
        events: List<RawUsageEvent>,
        from: Long,
        to: Long,
        now: Long,
        initiallyOn: Boolean? = null,
    ): ScreenTimeResult {
        val scr = events.filter {
            it.eventType == UsageEvents.Event.SCREEN_INTERACTIVE ||
                it.eventType == UsageEvents.Event.SCREEN_NON_INTERACTIVE
        }.sortedBy { it.ts }

        if (scr.isEmpty()) {
            // The false flag marks the result as unknown, distinct from a known zero.
            if (initiallyOn == null) return ScreenTimeResult(0L, false, emptyList())
            val end = min(to, now)
            return if (initiallyOn && end > from) {
                ScreenTimeResult(end - from, true, listOf(from..end))
            } else {
                ScreenTimeResult(0L, true, emptyList())
            }
        }

        val ranges = mutableListOf<LongRange>()
        // With no hint, a first event of screen-off implies the screen was on from the window
        // start.
        var onSince: Long? = if (
            initiallyOn == true ||
            (initiallyOn == null && scr.first().eventType == UsageEvents.Event.SCREEN_NON_INTERACTIVE)
        ) from else null

        for (e in scr) {
            when (e.eventType) {
                // A repeated screen-on while already on keeps the earlier start.
                UsageEvents.Event.SCREEN_INTERACTIVE -> if (onSince == null) onSince = e.ts
                UsageEvents.Event.SCREEN_NON_INTERACTIVE -> {
                    val s = onSince
                    if (s != null) {
                        if (e.ts > s) ranges += s..e.ts
                        onSince = null
                    }
                }
            }
        }
        onSince?.let { s ->
            val end = min(to, now)
            if (end > s) ranges += s..end
        }
        // Durations use last - first, so a range 10..25 counts 15 ms, not the 16 elements of the
        // LongRange.
        return ScreenTimeResult(ranges.sumOf { it.last - it.first }, true, ranges)
    }

    /** Group sessions by package → summed total, largest first. */
    fun perAppTotals(sessions: List<AppSession>): List<Pair<String, Long>> =
        sessions.groupBy { it.pkg }
            .map { (pkg, ss) -> pkg to ss.sumOf { it.durationMs } }
            .sortedByDescending { it.second }
}
