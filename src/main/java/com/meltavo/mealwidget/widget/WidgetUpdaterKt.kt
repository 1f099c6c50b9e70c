package com.meltavo.mealwidget.widget

import android.content.BroadcastReceiver
import android.util.Log
import java.util.concurrent.Executor

fun BroadcastReceiver.drawAllAsync(executor: Executor, ids: IntArray, draw: (appWidgetId: Int) -> Unit) {
    // goAsync keeps the broadcast alive past onReceive. finish must always run, so it sits in
    // finally.
    val pending = goAsync()
    val tag = this::class.java.simpleName
    executor.execute {
        try {
            // Each widget draws in its own runCatching, so one failure does not skip the remaining
            // ids.
            for (id in ids) runCatching { draw(id) }.onFailure { Log.e(tag, "widget $id update failed", it) }
        } finally {
            pending?.finish()
        }
    }
}
