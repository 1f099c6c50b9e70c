/*
 * Two modes, ALL and ANY, stored as each Rule's matchMode.
 */
package com.meltavo.mealwidget.pulse.automation

enum class MatchMode { ALL, ANY }
