package com.meltavo.mealwidget.pulse

/**
 * Captured battery reading. The nullable readings are null when unavailable; percent is stored
 * alongside the raw level and scale. Example: level 45 at scale 50 is 90 percent. Status, plug and
 * health keep BatteryManager constant values.
 */
data class BatterySnapshot(
    val id: Long = 0,
    val ts: Long,
    val percent: Int,
    val level: Int,                     // raw BatteryManager level
    val scale: Int,                     // raw scale
    val isCharging: Boolean,
    val status: Int,                    // BatteryManager.BATTERY_STATUS_*
    val plug: Int,                      // BatteryManager.BATTERY_PLUGGED_*
    val temperatureC: Double?,
    val voltageMv: Int?,
    val currentNowUa: Long?,
    val currentAverageUa: Long?,
    val chargeCounterUah: Long?,
    val health: Int?,                   // BatteryManager.BATTERY_HEALTH_*
    /** Screen state at capture time. Null means unknown. */
    val screenOn: Boolean?,
    val source: SnapshotSource,
)
