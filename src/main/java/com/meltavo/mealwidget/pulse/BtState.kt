/*
 * Enumerates eight Bluetooth states, including permission-blocked and transitional connecting or
 * disconnecting states.
 */
package com.meltavo.mealwidget.pulse

/**
 * Top-level Bluetooth state.
 */
enum class BtState {
    UNAVAILABLE,

    DISABLED,

    PERMISSION_REQUIRED,

    DISCONNECTED,

    CONNECTING,

    CONNECTED,

    DISCONNECTING,

    UNKNOWN,
}
