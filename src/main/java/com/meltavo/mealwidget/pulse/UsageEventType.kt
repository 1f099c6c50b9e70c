/*
 * Gathers UsageEvents eventType codes as plain Int constants, so raw event values can be compared
 * directly without any mapping step.
 */
package com.meltavo.mealwidget.pulse

/**
 * UsageEvents 의 eventType 값.
 */
object UsageEventType {
    const val ACTIVITY_RESUMED = 1
    const val ACTIVITY_PAUSED = 2
    const val ACTIVITY_STOPPED = 23
    const val SCREEN_INTERACTIVE = 15
    const val SCREEN_NON_INTERACTIVE = 16
    const val KEYGUARD_SHOWN = 17
    const val KEYGUARD_HIDDEN = 18
    const val DEVICE_STARTUP = 27
    const val DEVICE_SHUTDOWN = 26
}
