package com.meltavo.mealwidget.pulse.collect

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.meltavo.mealwidget.pulse.PermState
import com.meltavo.mealwidget.pulse.PulseConfig
import com.meltavo.mealwidget.pulse.PulseDb
import com.meltavo.mealwidget.pulse.PulsePermissions
import com.meltavo.mealwidget.pulse.RawUsageEvent
import com.meltavo.mealwidget.pulse.analysis.PulseTime
import com.meltavo.mealwidget.pulse.analysis.SessionBuilder
import kotlin.math.abs

/**
 * Imports UsageEvents since the last high-water mark, deduped. Gaps over 3h
 * are recorded as coverage gaps, and the sessions of the affected days are rebuilt.
 */
object UsageCollector {

    private const val TAG = "PulseUsage"
    private const val GAP_THRESHOLD_MS = 3 * 60 * 60 * 1000L // 3 hours

    /** Returns an [ImportResult]; `permitted` is false when usage access is unavailable. */
    fun import(context: Context, now: Long = System.currentTimeMillis()): ImportResult {
        if (PulsePermissions.usageAccess(context) != PermState.GRANTED) {
            // Without usage access nothing is read, and the high-water mark stays put, so the next
            // granted run resumes from the same point.
            return ImportResult(false, 0, 0, now, now, false)
        }
        val db = PulseDb.get(context)
        val last = db.metaLong(KEY_LAST_IMPORT)
        val windowStart = now - PulseConfig.MAX_IMPORT_WINDOW_MS
        // First run / long gap: start at the 7-day horizon.
        // The last run's query excluded its end, so this one starts at that mark; the fingerprint
        // dedups the overlap.
        val from = if (last == null || last > now) windowStart else maxOf(last, windowStart)
        // This only happens if the stored mark equals now, leaving an empty range.
        if (from >= now) return ImportResult(true, 0, 0, from, now, false)

        // Record the coverage gap when more than 3h went unobserved.
        val hadGap = last != null && (from - last) > GAP_THRESHOLD_MS
        if (hadGap) {
            // The gap is recorded before querying, so it stays recorded even if the query below
            // fails.
            db.insertGap(last!!, from, "usage import gap")
        }

        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            ?: return ImportResult(false, 0, 0, from, now, hadGap)

        val buffer = ArrayList<RawUsageEvent>()
        try {
            val events = usm.queryEvents(from, now)
            val ev = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(ev)
                // Events without a package name cannot be fingerprinted or attributed, so they are
                // dropped.
                val pkg = ev.packageName ?: continue
                val type = ev.eventType
                val className = ev.className
                buffer.add(RawUsageEvent(
                    ts = ev.timeStamp,
                    pkg = pkg,
                    eventType = type,
                    cls = className,
                    fingerprint = RawUsageEvent.fingerprintOf(ev.timeStamp, pkg, type, className)
                ))
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "usage access revoked", e)
            return ImportResult(false, 0, 0, from, now, hadGap)
        }

        // Deduplication relies on the fingerprint. Re-reading an overlapping range inserts only
        // new rows, so inserted can be less than buffer.size.
        val inserted = db.insertUsageEvents(buffer)
        // The mark advances only after a successful insert. A failed query returns earlier and
        // keeps the old mark.
        db.putMeta(KEY_LAST_IMPORT, now.toString())
        recordClock(db, now)
        if (inserted > 0) {
            val oldest = buffer.minOf { it.ts }
            // Only the days touched by newly inserted events are rebuilt, starting at the oldest
            // timestamp in the batch.
            rebuildSessions(context, oldest, now)
        }
        return ImportResult(true, buffer.size, inserted, from, now, hadGap)
    }

    /** Rebuild sessions from the start of changedFrom's day up to now from raw events. */
    fun rebuildSessions(context: Context, changedFrom: Long, now: Long) {
        val db = PulseDb.get(context)
        val dayStart = PulseTime.startOfDay(changedFrom)
        // Read a margin so a session crossing dayStart is fully reconstituted.
        val readFrom = dayStart - 6 * 60 * 60 * 1000L
        val events = db.usageEvents(readFrom, now + 1)
        val sessions = SessionBuilder.splitAtMidnight(SessionBuilder.build(events, now))
            .filter { it.startTs >= dayStart }
        // The +1 makes the end inclusive of events stamped exactly now. It mirrors the read range
        // above.
        db.replaceSessions(dayStart, now + 1, sessions)
    }

    /** Clock-jump detection: wall-clock delta vs elapsed-realtime delta. */
    fun clockJumped(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        val db = PulseDb.get(context)
        val lastWall = db.metaLong(KEY_LAST_WALL) ?: return false
        val lastElapsed = db.metaLong(KEY_LAST_ELAPSED) ?: return false
        val nowElapsed = SystemClock.elapsedRealtime()
        // If elapsed realtime has gone backwards, the device rebooted and the stored pair is no
        // longer comparable.
        if (nowElapsed < lastElapsed) return false // reboot reset elapsed; can't compare
        val wallDelta = now - lastWall
        val elapsedDelta = nowElapsed - lastElapsed
        // Example: wall time advanced 20 min while elapsed advanced 10 min, a 10 min difference,
        // so this counts as a jump. The tolerance is 5 min.
        return abs(wallDelta - elapsedDelta) > 5 * 60 * 1000L
    }

    private fun recordClock(db: PulseDb, now: Long) {
        db.putMeta(KEY_LAST_WALL, now.toString())
        db.putMeta(KEY_LAST_ELAPSED, SystemClock.elapsedRealtime().toString())
    }

    private const val KEY_LAST_IMPORT = "lastUsageImportTimestamp"
    private const val KEY_LAST_WALL = "lastObservedWallClock"
    private const val KEY_LAST_ELAPSED = "lastObservedElapsedRealtime"
}
