/*
 * Holds one raw usage event plus a fingerprint string built from its timestamp, package, event
 * type and class.
 */
package com.meltavo.mealwidget.pulse

data class RawUsageEvent(
    val ts: Long,
    val pkg: String,
    val eventType: Int,
    val cls: String?,
    val fingerprint: String,
) {
    /**
     * Fields are joined with | in order, and a null cls adds nothing, so ts 5, pkg p, type 1 gives
     * 5|p|1|.
     */
    companion object {
        /** Dedup fingerprint for overlapping UsageStats events. */
        fun fingerprintOf(ts: Long, pkg: String, type: Int, cls: String?): String =
            "$ts|$pkg|$type|${cls.orEmpty()}"
    }
}
