/*
 * Builds the styled, multi-line text that the widget shows for a meal list and for a timetable,
 * colored from a Palette picked by background. Each line is a bold number, two spaces, then a bold
 * name cut by shorten, which counts any char at or above 0x2E80 as two columns. Timetable names
 * pass through cleanSubject, SubjectAlias and then the fixed Monday/Wednesday overrides before
 * shortening. The day comes from Calendar unless the caller gives one.
 */
package com.meltavo.mealwidget.widget

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.meltavo.mealwidget.data.SubjectAlias
import com.meltavo.mealwidget.data.WidgetBg
import java.util.Calendar

/**
 * 위젯 표시용 텍스트(급식·시간표)를 만드는 로직.
 */
object WidgetContent {

    data class Palette(
        val text: Int,
        val sub: Int,
        val accent: Int,
        /** 반투명(glass) 배경? → 글자에 그림자 + 불투명 배경에선 끄기 */
        val shadow: Boolean,
    )

    /**
     * Only TRANSPARENT turns shadow on; the other four backgrounds are opaque.
     */
    fun palette(bg: WidgetBg): Palette = when (bg) {
        WidgetBg.LIGHT -> Palette(0xFF0E0E0C.toInt(), 0xFF6B6B66.toInt(), 0xFF1D6EF5.toInt(), false)
        WidgetBg.DARK -> Palette(0xFFF2F2EE.toInt(), 0xFF9A9A92.toInt(), 0xFF7DA9FF.toInt(), false)
        WidgetBg.BEIGE -> Palette(0xFF3B3428.toInt(), 0xFF8A7F6A.toInt(), 0xFF9C6B1F.toInt(), false)
        WidgetBg.BLUE -> Palette(0xFFFFFFFF.toInt(), 0xFFB9CDF5.toInt(), 0xFFFFD75E.toInt(), false)
        WidgetBg.TRANSPARENT -> Palette(0xFFFFFFFF.toInt(), 0xFFE8E8E8.toInt(), 0xFF8FB6FF.toInt(), true)
    }

    /**
     * Caps meal output at seven lines and bounds which period numbers the timetable counts or
     * draws.
     */
    private const val MAX_LINES = 7
    private const val TT_SUBJECT_CHARS = 7
    private const val MEAL_ITEM_CHARS = 7

    // ─── 급식 ────────────────────────────────────────────────────────────────

    /** 표시 글자수 기준 너비: 한글·한자 등 CJK는 2칸, 나머지는 1칸 */
    private fun width(s: String): Int = s.sumOf { if (it.code >= 0x2E80) 2 else 1 }

    /** CJK 폭 기준 maxKoreanChars 글자까지 자르고 말줄임표를 붙인다. 단어 경계를 최대한 살린다. */
    fun shorten(subject: String, maxKoreanChars: Int): String {
        // Budget in columns: maxKoreanChars 7 gives 14, so seven Hangul or fourteen ASCII chars; 0
        // or less (subjectAt's default) never cuts.
        val limit = maxKoreanChars * 2
        if (limit <= 0 || width(subject) <= limit) return subject
        val sb = StringBuilder()
        // Keeps whole words while the space-joined width fits, e.g. "가나다 라마바 사아자" with limit 14:
        // "가나다" is 6 and "가나다 라마바" is 13, but adding "사아자" makes 20, so the result is "가나다 라마바…".
        for (word in subject.split(' ')) {
            val next = if (sb.isEmpty()) word else "$sb $word"
            if (width(next) > limit) break
            sb.setLength(0); sb.append(next)
        }
        // Falls back to a per-char cut only when even the first word is too wide; the trim drops a
        // trailing space before the ellipsis.
        if (sb.isEmpty()) for (ch in subject) { if (width("$sb$ch") > limit) break; sb.append(ch) }
        return sb.toString().trim() + "…"
    }

    fun buildMealText(items: List<String>, palette: Palette): CharSequence {
        if (items.isEmpty()) return "정보 없음"
        // With 8 dishes, 6 are shown and the 7th line reads "외 2개"; with exactly 7 dishes all 7
        // are shown and no summary line is added.
        val shown = if (items.size > MAX_LINES) items.take(MAX_LINES - 1) else items
        val hidden = items.size - shown.size
        return SpannableStringBuilder().apply {
            shown.forEachIndexed { idx, rawDish ->
                if (idx > 0) append("\n")
                // 번호 — 굵게 + 포인트 컬러
                val numStart = length
                append("${idx + 1}")
                // Exclusive spans keep later appends from inheriting this number's color and bold
                // style.
                setSpan(ForegroundColorSpan(palette.accent), numStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), numStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("  ")
                // 메뉴명 — 굵게
                val nameStart = length
                val dish = shorten(rawDish, MEAL_ITEM_CHARS)
                append(dish)
                setSpan(ForegroundColorSpan(palette.text), nameStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), nameStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (hidden > 0) {
                append("\n")
                val s = length
                append("외 ${hidden}개")
                setSpan(ForegroundColorSpan(palette.sub), s, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    // ─── 시간표 ──────────────────────────────────────────────────────────────

    /** 한글·영문·숫자·로마숫자(Ⅰ~Ⅴ)·공백 이외의 문자를 공백으로 바꾼 뒤 공백을 정리한다. */
    private fun cleanSubject(raw: String): String =
        raw.replace(Regex("[^가-힣a-zA-Z0-9ⅠⅡⅢⅣⅤ ]"), " ")
            .replace(Regex(" +"), " ")
            .trim()

    /** period 교시의 과목명(별칭·고정 오버라이드 적용 후 줄임). 없으면 "-". */
    fun subjectAt(periods: List<Pair<Int, String>>, period: Int, dayOfWeek: Int, maxKoreanChars: Int = 0): String {
        // Only the first entry for a period is used, so duplicate period numbers are ignored here.
        val raw = periods.firstOrNull { it.first == period }?.second?.let(::cleanSubject)
        // A subject that cleans or aliases to empty shows as "-", and the override step still runs
        // afterwards, so Monday period 1 reads "자습" even with no data.
        val base = raw?.let(SubjectAlias::apply)?.takeIf { it.isNotEmpty() } ?: "-"
        return shorten(applyFixedOverride(period, base, dayOfWeek), maxKoreanChars)
    }

    /** 월요일 1교시 = 자습. 수요일 6·7교시 = 창체(창의적 체험 활동). 오버라이드. */
    private fun applyFixedOverride(period: Int, subject: String, dayOfWeek: Int): String {
        val isMon = dayOfWeek == Calendar.MONDAY
        val isWed = dayOfWeek == Calendar.WEDNESDAY
        return when {
            isMon && period == 1 -> "자습"
            isWed && (period == 6 || period == 7) -> "창체"
            else -> subject
        }
    }

    fun buildTimetableText(
        periods: List<Pair<Int, String>>,
        currentPeriod: Int?,
        palette: Palette,
        dayOfWeek: Int = Calendar.getInstance().get(Calendar.DAY_OF_WEEK),
    ): CharSequence {
        // Unlike subjectAt, a later duplicate period overwrites an earlier one; this map only
        // feeds the emptiness check.
        val cleaned = LinkedHashMap<Int, String>()
        for ((p, raw) in periods) cleaned[p] = cleanSubject(raw)

        val isMon = dayOfWeek == Calendar.MONDAY
        val isWed = dayOfWeek == Calendar.WEDNESDAY
        // Monday and Wednesday always pass, since their overrides guarantee some text.
        val hasAny = (1..MAX_LINES).any { cleaned[it]?.isNotEmpty() == true } || isMon || isWed
        if (!hasAny) return "시간표가 없습니다."

        // 1교시~마지막 교시를 빠짐없이(공강 포함) 표기. 실제 데이터 범위 + 수요일이면 7교시까지.
        val realMax = periods.map { it.first }.filter { it in 1..MAX_LINES }.maxOrNull() ?: 7
        // On Wednesday, data ending at period 5 still draws rows 6 and 7 so "창체" appears.
        val endPeriod = if (isWed) {
            maxOf(realMax, 7)
        } else {
            realMax
        }

        return SpannableStringBuilder().apply {
            for (p in 1..endPeriod) {
                if (p > 1) append("\n")
                // A null currentPeriod matches no row, so nothing is highlighted.
                val isCurrent = p == currentPeriod
                // 교시 — 굵게 (현재 교시는 포인트 컬러)
                val numStart = length
                append("$p")
                setSpan(
                    ForegroundColorSpan(if (isCurrent) palette.accent else palette.sub),
                    numStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                setSpan(StyleSpan(Typeface.BOLD), numStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("  ")
                // 과목명 — 굵게 (현재 교시는 포인트 컬러, 교시 색과 동일)
                val nameStart = length
                append(subjectAt(periods, p, dayOfWeek, TT_SUBJECT_CHARS))
                setSpan(
                    ForegroundColorSpan(if (isCurrent) palette.accent else palette.text),
                    nameStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                setSpan(StyleSpan(Typeface.BOLD), nameStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
}
