/*
 * Departments carrying an API name, a label and the top class number, looked up by name.
 */
package com.meltavo.mealwidget.data

enum class Department(
    val apiName: String,
    val label: String,
    val maxClass: Int,
) {
    ELECTRONIC("전자과", "전자과", 8),
    MECHATRONICS("메카트로닉스과", "메카트로닉스과", 6);

    companion object {
        fun fromName(name: String?): Department {
            // Null or unmatched names, apiName values included, yield ELECTRONIC.
            return entries.firstOrNull { it.name == name } ?: ELECTRONIC
        }
    }
}
