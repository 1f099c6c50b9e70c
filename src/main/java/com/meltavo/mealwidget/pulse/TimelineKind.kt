/*
 * Lists the event categories a TimelineItem can carry, including app sessions, device state
 * changes and data gaps.
 */
package com.meltavo.mealwidget.pulse

enum class TimelineKind {

    APP_SESSION,
    SCREEN_ON,
    SCREEN_OFF,
    BATTERY_SNAPSHOT,
    CHARGING_START,
    CHARGING_END,
    BLUETOOTH_CONNECTED,
    BLUETOOTH_DISCONNECTED,
    AUTOMATION_TRIGGERED,
    SYSTEM_REBOOT,
    DATA_GAP,
}
