/*
 * Holds one rule action as a type string with an optional number and text, converts it to and from
 * JSON, and renders a one-line label; an unknown type survives the JSON round trip and is shown as
 * its raw string.
 */
package com.meltavo.mealwidget.pulse.automation

import org.json.JSONObject

/**
 * 규칙의 액션.
 * - SET_MEDIA_VOLUME : [intValue] = 퍼센트(0~100)
 * - RECORD_TIMELINE  : [text] = 기록 제목
 * - SHOW_NOTIFICATION: [text] = 메시지
 */
data class Action(
    val type: String,
    val intValue: Int? = null,
    val text: String? = null,
) {

    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type)
        // Null fields are left out, so the has() check in fromJson reads them back as null.
        intValue?.let { put("intValue", it) }
        text?.let { put("text", it) }
    }

    /** 한 줄 설명 (예: "미디어 볼륨 30%"). */
    fun describe(): String = when (type) {
        SET_MEDIA_VOLUME -> "미디어 볼륨 ${intValue ?: 0}%"
        RECORD_TIMELINE -> "타임라인 기록" + (text?.let { ": $it" } ?: "")
        SHOW_NOTIFICATION -> "알림 표시" + (text?.let { ": $it" } ?: "")
        else -> type
    }

    companion object {
        const val SET_MEDIA_VOLUME = "SET_MEDIA_VOLUME"
        const val RECORD_TIMELINE = "RECORD_TIMELINE"
        const val SHOW_NOTIFICATION = "SHOW_NOTIFICATION"

        fun fromJson(o: JSONObject): Action = Action(
            type = o.getString("type"),
            intValue = if (o.has("intValue")) o.getInt("intValue") else null,
            text = o.optString("text").ifBlank { null },
        )
    }
}
