package com.meltavo.mealwidget.data

/** 홈 위젯 바탕. 설정에는 [name] 으로 저장된다. */
enum class WidgetBg {
    /**
     * Stored by constant name. Renaming a constant makes saved values fall back to LIGHT.
     */
    LIGHT, DARK, BEIGE, BLUE, TRANSPARENT;

    companion object {
        /** 저장된 이름 → 바탕. null 이거나 모르는 이름이면 LIGHT. */
        fun fromName(name: String?): WidgetBg = entries.firstOrNull { it.name == name } ?: LIGHT
    }
}
