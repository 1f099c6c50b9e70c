/*
 * Runs widget redraws on a background executor and maps each background to its root drawable.
 * drawAllAsync keeps the broadcast alive with goAsync, draws every id in turn, and logs each
 * failure without stopping the others.
 */
package com.meltavo.mealwidget.widget

import android.content.BroadcastReceiver
import android.util.Log
import com.meltavo.mealwidget.R
import com.meltavo.mealwidget.data.WidgetBg
import java.util.concurrent.Executor

fun BroadcastReceiver.drawAllAsync(executor: Executor, ids: IntArray, draw: (appWidgetId: Int) -> Unit) {
    val pending = goAsync()
    val tag = this::class.java.simpleName
    executor.execute {
        try {
            for (id in ids) runCatching { draw(id) }.onFailure { Log.e(tag, "widget $id update failed", it) }
        } finally {
            // Finishes the pending result once, after every id has been tried; skipped when
            // goAsync returned null.
            pending?.finish()
        }
    }
}

/** The widget root's background drawable for [bg]; 0 clears the background, leaving the root see-through. */
fun backgroundResource(bg: WidgetBg): Int = when (bg) {
    WidgetBg.LIGHT -> R.drawable.widget_bg_light
    WidgetBg.DARK -> R.drawable.widget_bg_dark
    WidgetBg.BEIGE -> R.drawable.widget_bg_beige
    WidgetBg.BLUE -> R.drawable.widget_bg_blue
    WidgetBg.TRANSPARENT -> 0
}
