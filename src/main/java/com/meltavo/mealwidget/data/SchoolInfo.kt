package com.meltavo.mealwidget.data

/** Stored education office and selected school. */
data class SchoolInfo(
    val officeCode: String,
    val officeName: String,
    val schoolCode: String,
    val schoolName: String,
    val kind: SchoolKind,
)
