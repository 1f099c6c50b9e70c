package com.meltavo.mealwidget.pulse.automation

/** 액션 1건 실행 결과. */
data class ActionResult(
    val ok: Boolean,
    val summary: String,
    val failure: String? = null,
)
