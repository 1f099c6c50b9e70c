package com.meltavo.mealwidget.pulse.analysis

/**
 * 화면 켜짐 시간 집계 결과. [available]가 false면 화면 이벤트가 없어 알 수 없음(0과 구분).
 */
data class ScreenTimeResult(
    val interactiveMs: Long,
    val available: Boolean,
    val ranges: List<LongRange>,
)
