package com.meltavo.mealwidget.pulse

/**
 * One connected period for a single device.
 */
data class BtSession(
    val id: Long = 0,
    /** Stable key per device. */
    val deviceId: String,
    val name: String?,
    val startTs: Long,
    /** Null = session not closed. */
    val endTs: Long?,
    val durationMs: Long?,
    /** True if the start was reconstructed rather than observed. */
    val recovered: Boolean,
)
