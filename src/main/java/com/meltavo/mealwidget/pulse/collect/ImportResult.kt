package com.meltavo.mealwidget.pulse.collect

/** 가져오기 결과 */
data class ImportResult(
    val permitted: Boolean,
    val fetched: Int,         // 가져온 건수
    val inserted: Int,        // 새로 저장된 건수
    val from: Long,
    val to: Long,
    val gapDetected: Boolean,
)
