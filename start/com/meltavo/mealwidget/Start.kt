package com.meltavo.mealwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.meltavo.mealwidget.pulse.widget.PulseWidgetProvider
import com.meltavo.mealwidget.widget.BusWidgetProvider
import com.meltavo.mealwidget.widget.CalendarWidgetProvider
import com.meltavo.mealwidget.widget.MealWidgetProvider
import com.meltavo.mealwidget.widget.PeriodWidgetProvider
import com.meltavo.mealwidget.widget.TodoWidgetProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.nio.file.Paths

/**
 * The app's start under Robolectric, its host: Robolectric creates App, this opens the activity behind the
 * launcher alias and places the six widgets on the shadow AppWidgetManager (the home screen), with the stand-in
 * servers running, and prints what each shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val server = StubServer.start(Paths.get(System.getProperty("stubs.data", "stubs/data.json")), Paths.get(System.getProperty("stubs.keystore")))
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val alias = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
            println("launcher: ${alias.name} -> ${alias.targetActivity}")
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            val web = activity.findViewById<WebView>(R.id.web_view)
            println("screen: MainActivity WebView at ${shadowOf(web).lastLoadedUrl}")

            val home = shadowOf(AppWidgetManager.getInstance(app))
            val placed = listOf<Pair<Class<out AppWidgetProvider>, Int>>(
                MealWidgetProvider::class.java to R.layout.widget_meal,
                PeriodWidgetProvider::class.java to R.layout.widget_period,
                BusWidgetProvider::class.java to R.layout.widget_bus,
                TodoWidgetProvider::class.java to R.layout.widget_todo,
                CalendarWidgetProvider::class.java to R.layout.widget_calendar,
                PulseWidgetProvider::class.java to R.layout.widget_pulse,
            ).map { (cls, layout) -> cls to home.createWidget(cls, layout) }
            // The providers draw on their own threads; give them time to fetch from the stand-ins.
            Thread.sleep(4000)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            for ((cls, id) in placed) println("widget ${cls.simpleName}: ${texts(home.getViewFor(id)).joinToString(" | ")}")
        } finally {
            server.stop()
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString().replace('\n', ' ')).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
