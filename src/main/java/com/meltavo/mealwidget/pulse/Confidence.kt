package com.meltavo.mealwidget.pulse

/**
 * Per-metric confidence level.
 */
enum class Confidence {
    /**
     * Ordered from strongest to weakest confidence, followed by the no-data case.
     */
    HIGH,
    MEDIUM,
    LOW,
    /** No data at all — distinct from "we measured and got zero". */
    INSUFFICIENT_DATA,
}
