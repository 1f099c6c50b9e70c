/*
 * Gathers the string constants used as keys for stored meta values, one compile-time const per
 * setting or timestamp.
 */
package com.meltavo.mealwidget.pulse

/** Meta table keys. */
object MetaKey {
    const val LAST_COLLECT_TS = "lastCollectTimestamp"
    /**
     * Wall-clock and elapsed-realtime readings get separate keys, so both are stored side by side.
     */
    const val LAST_WALL_CLOCK = "lastObservedWallClock"
    const val LAST_ELAPSED_REALTIME = "lastObservedElapsedRealtime"
    const val LAST_USAGE_IMPORT_TS = "lastUsageImportTimestamp"
    const val PRECISION_SEC = "precisionIntervalSec"
    const val RETENTION_DAYS = "retentionDays"
    const val ENABLED = "pulseEnabled"
    const val LAST_CLEANUP_TS = "lastCleanupTimestamp"
}
