package com.meltavo.mealwidget.pulse

/** A daily summary row. */
data class DailySummaryRow(
    val dayKey: String,
    val screenTimeMs: Long,
    val foregroundMs: Long,
    val battStart: Int?,
    val battEnd: Int?,
    val battDrain: Int?,
    val chargingMs: Long,
    val btMs: Long,
    val topPkg: String?,
)
