package com.meltavo.mealwidget.pulse

/** Tunable Pulse configuration. */
object PulseConfig {
    const val PRECISION_DEFAULT_SEC = 60
    val PRECISION_INTERVALS_SEC = listOf(30, 60, 300)
    const val COLLECT_INTERVAL_MIN = 15L

    /** Default retention in days; user may change. */
    const val DEFAULT_RETENTION_DAYS = 90
    /**
     * Zero sits among the retention choices as a distinct option; its meaning is decided by
     * whatever reads it.
     */
    val RETENTION_OPTIONS = listOf(30, 90, 180, 365, 0)

    /** Longest UsageStats import window. */
    const val MAX_IMPORT_WINDOW_MS = 7L * 24 * 60 * 60 * 1000

    /** Trend analysis thresholds. */
    const val MIN_DAYS_FOR_WEEKLY_INSIGHT = 4

    /** App automation defaults. */
    const val AUTOMATION_DEFAULT_COOLDOWN_MS = 5L * 60 * 1000   // 5 min
    /**
     * Margin used when re-arming an automation after it fires, alongside the cooldown above.
     */
    const val AUTOMATION_REARM_MARGIN = 5

    /** Usage-based battery estimation. */
    const val ESTIMATION_LOOKBACK_MS = 6L * 60 * 60 * 1000
    /**
     * Estimation windows shorter than 30 minutes are below this floor.
     */
    const val MIN_ESTIMATION_WINDOW_MS = 30L * 60 * 1000
    const val MIN_DROP_FOR_ATTRIBUTION = 1                       // % points
    const val MIN_SEGMENTS_FOR_RATE_INSIGHT = 6

    // Analysis limits.
    /** Longest gap allowed between two snapshots for a drain segment to be analyzable at all. */
    const val MAX_ANALYSIS_GAP_MS = 2L * 60L * 60 * 1000            // 2 hours
    /** Longest plausible unclosed foreground app session before it is treated as stale. */
    const val MAX_OPEN_SESSION_DURATION_MS = 6L * 60L * 60 * 1000   // 6 hours
    /** Shortest foreground duration worth recording as an app session. */
    const val MIN_SESSION_DURATION_MS = 1_000L
    /** Minimum drop, in percent points, for a drain segment to be worth attributing. */
    const val MIN_BATTERY_DROP_PERCENT = 2
    /**
     * Readings outside these voltage, current and temperature bounds are treated as implausible.
     */
    const val MIN_REASONABLE_VOLTAGE_MV = 1000
    const val MAX_REASONABLE_VOLTAGE_MV = 20000
    /**
     * 20,000,000 microamps is 20 amps.
     */
    const val MAX_REASONABLE_CURRENT_UA = 20_000_000L
    const val MIN_REASONABLE_TEMP_C = -30.0
    const val MAX_REASONABLE_TEMP_C = 100.0
}
