package com.meltavo.mealwidget.data

import android.os.Build

/**
 * 기기 모델명. MANUFACTURER가 모델명에 이미 포함돼 있으면 그대로 쓰고,
 * 아니면 "제조사 모델명"으로 붙여 준다.
 */
object DeviceInfo {
    /** 모델명이 비어 있으면 제조사만. */
    fun model(): String {
        val maker = (Build.MANUFACTURER ?: "").trim()
        val model = (Build.MODEL ?: "").trim()
        return when {
            model.isEmpty() -> maker
            // The prefix check ignores case, so maker "samsung" with model "Samsung X" is returned
            // unchanged as "Samsung X".
            maker.isNotEmpty() && !model.startsWith(maker, ignoreCase = true) -> "$maker $model"
            else -> model
        }
    }
}
