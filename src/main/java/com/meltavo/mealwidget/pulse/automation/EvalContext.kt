package com.meltavo.mealwidget.pulse.automation

/**
 * Read-only snapshot used when evaluating a rule: the trigger event, the
 * current time and the current device state.
 */
data class EvalContext(
    val now: Long,
    val event: TriggerEvent,
    val batteryPercent: Int?,
    val previousBatteryPercent: Int?,
    val charging: Boolean?,
    val eventDeviceId: String?,
    /** Bluetooth connection state, or null if unknown. */
    val btConnected: Boolean?,
    /** App package -> minutes used today. */
    val todayUsageMinutes: Map<String, Long>,
)
