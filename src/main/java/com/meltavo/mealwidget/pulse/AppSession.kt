package com.meltavo.mealwidget.pulse

/**
 * One completed per-app session.
 */
data class AppSession(
    val id: Long = 0,
    val pkg: String,
    /** Epoch ms when the session started. */
    val startTs: Long,
    /** Epoch ms when the session ended. */
    val endTs: Long,
    val durationMs: Long,
    /** True if the start time was estimated. */
    val truncated: Boolean = false,
)
