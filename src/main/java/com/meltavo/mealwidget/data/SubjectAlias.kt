/*
 * Maps timetable subject names to short aliases: apply normalizes the name with key, tries an
 * exact ALIASES lookup, then the first CONTAINS needle found in the key, and otherwise returns the
 * original unnormalized subject.
 */
package com.meltavo.mealwidget.data

/**
 * Normalizes timetable subject names to short Korean aliases by exact key match,
 * then by substring match.
 */
object SubjectAlias {
    val ALIASES: Map<String, String> = mapOf(
        "조립도면작성" to "도면",
        "공통국어2" to "국어",
        "스포츠생활2" to "체육",
        "진로활동" to "진로",
        "PLC제어특수모듈프로그램개발" to "PLC",
        "하드웨어회로설계" to "하드웨어",
        "영어I" to "영어",
        "유압제어" to "유압",
        "자율자치활동" to "창제",
        "전기전자장치조립" to "조립",
        "전지전자장치조립" to "조립",
    )

    val CONTAINS: List<Pair<String, String>> = listOf(
        "역학" to "역학",
    )

    val AB_BASE: Map<String, String> = mapOf(
        "국A" to "국어", "국B" to "국어",
        "영A" to "영어", "영B" to "영어",
        "사A" to "사회", "사B" to "사회",
        "과A" to "과학", "과B" to "과학",
        "체A" to "체육", "체B" to "체육",
    )

    /**
     * Roman numeral characters become Latin letters before everything except Hangul, ASCII letters
     * and digits is stripped, so "영어 Ⅰ" and "영어I" both yield "영어I".
     */
    fun key(raw: String): String =
        raw.replace("Ⅰ", "I").replace("Ⅱ", "II").replace("Ⅲ", "III")
            .replace("Ⅳ", "IV").replace("Ⅴ", "V")
            .replace(Regex("[^가-힣A-Za-z0-9]"), "")

    fun apply(subject: String): String {
        val k = key(subject)
        ALIASES[k]?.let { return it }
        for ((needle, repl) in CONTAINS) if (needle in k) return repl
        return subject
    }
}
