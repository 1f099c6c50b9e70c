/*
 * Outcome of a meal fetch: slots on success, no data, or an error message.
 */
package com.meltavo.mealwidget.data

sealed class MealFetchResult {
    data class Success(val slots: List<MealSlot>) : MealFetchResult()
    data object Empty : MealFetchResult()
    data class Error(val message: String) : MealFetchResult()
}
