/*
 * Holds one automation condition as a type tag plus optional parameters that different types read:
 * a Bluetooth device id, an app package, an integer threshold, or start and end minutes. fromJson
 * and toJson round-trip it as a JSON object, and describe turns it into UI text.
 */
package com.meltavo.mealwidget.pulse.automation

import org.json.JSONObject

data class Condition(
    val type: String,
    val deviceId: String? = null,
    val pkg: String? = null,
    val intValue: Int? = null,
    val fromMin: Int? = null,
    val toMin: Int? = null,
) {
    companion object {
        const val TIME_RANGE = "TIME_RANGE"
        const val BATTERY_BELOW = "BATTERY_BELOW"
        const val BATTERY_ABOVE = "BATTERY_ABOVE"
        const val CHARGING_STARTED = "CHARGING_STARTED"
        const val CHARGING_STOPPED = "CHARGING_STOPPED"
        const val BT_CONNECTED = "BT_CONNECTED"
        const val BT_DISCONNECTED = "BT_DISCONNECTED"
        const val APP_USAGE_ABOVE = "APP_USAGE_ABOVE"

        /**
         * "type" is required, so getString throws JSONException if it is missing. optString yields
         * an empty string for an absent key, so blank ids become null. The number fields are read
         * only when their key exists.
         */
        fun fromJson(o: JSONObject): Condition = Condition(
            type = o.getString("type"),
            deviceId = o.optString("deviceId").takeIf { it.isNotBlank() },
            pkg = o.optString("pkg").takeIf { it.isNotBlank() },
            intValue = if (o.has("intValue")) o.getInt("intValue") else null,
            fromMin = if (o.has("fromMin")) o.getInt("fromMin") else null,
            toMin = if (o.has("toMin")) o.getInt("toMin") else null,
        )
    }

    /**
     * Null fields are left out, so fromJson reads them back as null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type)
        deviceId?.let { put("deviceId", it) }
        pkg?.let { put("pkg", it) }
        intValue?.let { put("intValue", it) }
        fromMin?.let { put("fromMin", it) }
        toMin?.let { put("toMin", it) }
    }

    /** Human-readable (Korean) description for UI. */
    fun describe(deviceLabel: (String) -> String?, appLabel: (String) -> String?): String = when (type) {
        // A missing number shows as 0 and a missing label falls back to a generic word; an unknown
        // type shows its raw string.
        TIME_RANGE -> "${minLabel(fromMin)} ~ ${minLabel(toMin)}"
        BATTERY_BELOW -> "배터리 ${intValue ?: 0}% 이하"
        BATTERY_ABOVE -> "배터리 ${intValue ?: 0}% 이상"
        CHARGING_STARTED -> "충전 시작"
        CHARGING_STOPPED -> "충전 종료"
        BT_CONNECTED -> "${deviceId?.let(deviceLabel) ?: "블루투스 기기"} 연결됨"
        BT_DISCONNECTED -> "${deviceId?.let(deviceLabel) ?: "블루투스 기기"} 연결 해제됨"
        APP_USAGE_ABOVE -> "${pkg?.let(appLabel) ?: "앱"} 오늘 ${intValue ?: 0}분 이상"
        else -> type
    }

    /**
     * Formats minutes since midnight as HH:MM, e.g. 615 gives 10:15 and null gives 00:00.
     */
    private fun minLabel(m: Int?): String {
        val v = m ?: 0
        return "%02d:%02d".format(v / 60, v % 60)
    }
}
