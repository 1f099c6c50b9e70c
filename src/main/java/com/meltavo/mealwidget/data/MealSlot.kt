/*
 * Holds one meal of a day: its meal code and dish names.
 */
package com.meltavo.mealwidget.data

data class MealSlot(val code: MealCode, val items: List<String>)
