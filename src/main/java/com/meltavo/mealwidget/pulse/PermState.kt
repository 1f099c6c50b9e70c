package com.meltavo.mealwidget.pulse

/** Unified permission state. */
enum class PermState { GRANTED, DENIED, NOT_REQUESTED, PERMANENTLY_DENIED, NOT_REQUIRED, UNAVAILABLE }
