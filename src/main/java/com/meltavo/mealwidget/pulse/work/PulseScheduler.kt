/*
 * The "pulseEnabled" meta flag in PulseDb decides whether two uniquely named periodic jobs exist.
 * setEnabled writes the flag and then schedules or cancels. ensureScheduled rechecks the flag, so
 * it can be called repeatedly.
 */
package com.meltavo.mealwidget.pulse.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.meltavo.mealwidget.pulse.PulseConfig
import com.meltavo.mealwidget.pulse.PulseDb
import java.util.concurrent.TimeUnit

/**
 * Schedules periodic collection and cleanup work while pulse is enabled,
 * and cancels it otherwise.
 */
object PulseScheduler {
    /**
     * The unique names link enqueueing and cancelling. Renaming them would leave work that is
     * already scheduled uncancellable through this object.
     */
    private const val WORK_COLLECT = "pulse_data_collection"
    private const val WORK_CLEANUP = "pulse_cleanup"

    fun ensureScheduled(context: Context) {
        if (!isEnabled(context)) {
            cancel(context)
            return
        }
        val collect = PeriodicWorkRequestBuilder<PulseCollectWorker>(PulseConfig.COLLECT_INTERVAL_MIN, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.MINUTES)
            .build()
        val cleanup = PeriodicWorkRequestBuilder<PulseCleanupWorker>(1, TimeUnit.DAYS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.HOURS)
            .build()
        WorkManager.getInstance(context).apply {
            // KEEP leaves existing work untouched, so repeated calls do not reset its period.
            // Changed intervals or backoff only take effect after a cancel.
            enqueueUniquePeriodicWork(WORK_COLLECT, ExistingPeriodicWorkPolicy.KEEP, collect)
            enqueueUniquePeriodicWork(WORK_CLEANUP, ExistingPeriodicWorkPolicy.KEEP, cleanup)
        }
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).apply {
            cancelUniqueWork(WORK_COLLECT)
            cancelUniqueWork(WORK_CLEANUP)
        }
    }

    fun isEnabled(context: Context): Boolean =
        PulseDb.get(context).metaString("pulseEnabled") == "1"

    fun setEnabled(context: Context, enabled: Boolean) {
        PulseDb.get(context).putMeta("pulseEnabled", if (enabled) "1" else "0")
        // The flag is written first because ensureScheduled reads it again.
        if (enabled) ensureScheduled(context) else cancel(context)
    }
}
