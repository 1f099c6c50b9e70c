package com.meltavo.mealwidget.pulse

/**
 * An estimate of an app's battery contribution.
 */
data class DrainEstimate(
    val pkg: String,
    val usageMs: Long,
    /** Estimated battery drain in percentage points, or null when not estimated. */
    val estimatedDrainPercent: Double?,
    /** Estimated drain per hour of this app's own usage, or null when not estimated. */
    val ratePerHour: Double?,
    val confidence: Confidence,
    val method: String,
)
