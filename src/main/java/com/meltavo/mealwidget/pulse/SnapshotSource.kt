package com.meltavo.mealwidget.pulse

/** What triggered a battery snapshot. */
enum class SnapshotSource { APP_OPEN, WORKER, BATTERY_EVENT, BLUETOOTH_EVENT, PRECISION, OTHER }
