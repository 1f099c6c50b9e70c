package com.meltavo.mealwidget.pulse

/** 한 줄짜리 타임라인 항목. 사건이 시간 축 위에 어떻게 놓이는지를 표현. */
data class TimelineItem(
    val ts: Long,
    val endTs: Long? = null,
    val kind: TimelineKind,
    val title: String,
    val subtitle: String? = null,
    val pkg: String? = null,
)
