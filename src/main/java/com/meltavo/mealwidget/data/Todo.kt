package com.meltavo.mealwidget.data

/** One to-do item. [date] is "yyyyMMdd"; [done] items sort after open ones
 * in [TodoStore.week]. */
data class Todo(
    val id: String,
    val date: String,
    val text: String,
    val done: Boolean
)
