/*
 * Lists the device and timer events that RuleEvaluator compares against conditions.
 */
package com.meltavo.mealwidget.pulse.automation

enum class TriggerEvent { BT_CONNECTED, BT_DISCONNECTED, BATTERY_CHANGED, CHARGING_STARTED, CHARGING_STOPPED, PERIODIC }
