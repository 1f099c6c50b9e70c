package com.meltavo.mealwidget.data

/** 교시 하나의 항목 */
data class PeriodEntry(val period: Int, val subject: String)
