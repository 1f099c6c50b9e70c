/*
 * Runs as a WorkManager job that reads the retention period from the pulse database's meta table,
 * refreshes the two previous days' summaries, prunes older data and records when it ran. Any
 * exception asks WorkManager to retry.
 */
package com.meltavo.mealwidget.pulse.work

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.meltavo.mealwidget.pulse.PulseConfig
import com.meltavo.mealwidget.pulse.PulseDb
import com.meltavo.mealwidget.pulse.PulseRepository
import com.meltavo.mealwidget.pulse.analysis.PulseTime

/** Refreshes recent daily summaries and deletes data older than the retention period. */
class PulseCleanupWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        return try {
            val db = PulseDb.get(applicationContext)
            // The stored value wins; when the key is absent the config default applies.
            val days = db.metaLong("retentionDays")?.toInt() ?: PulseConfig.DEFAULT_RETENTION_DAYS
            // Zero or negative retention skips the summaries and the pruning, yet still reports
            // success.
            if (days > 0) {
                val now = System.currentTimeMillis()
                // Update the summaries of the last two completed days before pruning.
                for (i in 1..2) {
                    PulseRepository.updateDailySummary(applicationContext, PulseTime.plusDays(now, -i))
                }
                // The cutoff is `days` days before now, for example 30 days back when retention is
                // 30.
                db.deleteOlderThan(PulseTime.plusDays(now, -days))
                // Saved as the millisecond timestamp in decimal text.
                db.putMeta("lastCleanupTimestamp", now.toString())
            }
            Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "cleanup failed", e)
            // Retries follow the exponential backoff from one hour that PulseScheduler sets.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "PulseCleanup"
    }
}
