/*
 * Pairs each meal code string with its label; fromCode returns LUNCH for unknown codes.
 */
package com.meltavo.mealwidget.data

enum class MealCode(val code: String, val label: String) {
    BREAKFAST("1", "조식"),
    LUNCH("2", "중식"),
    DINNER("3", "석식");

    companion object {
        fun fromCode(code: String): MealCode = entries.firstOrNull { it.code == code } ?: LUNCH
    }
}
