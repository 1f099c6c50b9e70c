package com.meltavo.mealwidget.pulse

/**
 * A derived segment of "the battery behaved like X over this interval".
 */
data class BatterySegment(
    val startTs: Long,
    val endTs: Long,
    val startPercent: Int,
    val endPercent: Int,
    /** Charging state at the start of the segment. */
    val charging: Boolean,
    /** Screen state at the start. Null when unknown. */
    val screenOn: Boolean?,
) {
    /**
     * Negative when endTs precedes startTs; ratePerHour treats zero or negative duration as no
     * rate.
     */
    val durationMs: Long get() = endTs - startTs
    /**
     * Positive means the level fell. Example: 80 to 70 gives 10, and over 30 minutes ratePerHour
     * is 20.
     */
    val dropPercent: Int get() = startPercent - endPercent
    /** Percent dropped per hour; negative when the level rose. */
    val ratePerHour: Double?
        get() = if (durationMs <= 0) null
                else (dropPercent.toDouble() * 3_600_000.0) / durationMs.toDouble()
}
