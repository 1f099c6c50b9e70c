/*
 * Takes one snapshot tagged as coming from the worker, then redraws the widget.
 */
package com.meltavo.mealwidget.pulse.work

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.meltavo.mealwidget.pulse.PulseRepository
import com.meltavo.mealwidget.pulse.SnapshotSource
import com.meltavo.mealwidget.pulse.widget.PulseWidgetProvider

class PulseCollectWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        return try {
            PulseRepository.collect(applicationContext, SnapshotSource.WORKER)
            // Runs only after collect returns, so the widget shows the new snapshot. If collect
            // throws, no refresh happens.
            PulseWidgetProvider.refresh(applicationContext)
            Result.success()
        } catch (e: SecurityException) {
            // Permission lost: report success so the periodic work stays scheduled
            // without retrying.
            Log.w(TAG, "permission lost", e)
            Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "collect failed", e)
            // Other failures retry with the exponential backoff from ten minutes that
            // PulseScheduler sets.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "PulseWorker"
    }
}
