/*
 * Turns message text into a plan of items, then expands a plan into key-on and key-off segments
 * plus each item's start and end on the timeline. articlePlan and latinPlan only choose a kind and
 * codes per character; articleSegments alone applies timing, so both pages share one expander.
 * Marks match plan items by index, so a time can be mapped back to an item.
 */
package com.talveto.cwbroadcast.core

/**
 * 发码规则（说明第二、三、八节）：单位 = 1200 / WPM ms；点 1、划 3，元素之间 1 个单位。
 *
 *  - 中文电码页：汉字发电码本的 4 位数字（按码制），位与位之间 3 个单位；数字按码制、字母按国际摩斯；
 *    字与字之间 7 个单位。标点与空格只停顿 7 个单位，换行 14；电码本未收录的字只停顿，并列进预检。
 *  - 标准码页：字母、数字（恒为 5 元素标准码）与符号按国际摩斯，字符之间 3 个单位，空格为 7 单位词间隔。
 *  - 停顿项替代两字之间的间隔。
 */
object CwCore {

    data class Segment(val on: Boolean, val durMs: Double)

    /** 一项在时间轴上的起止（ms），下标与 Plan.items 对应。 */
    data class Mark(val startMs: Double, val endMs: Double)

    /**
     * kind: "hanzi" / "morse" / "gap"。codes 是依次发出的点划串；gap 项只有 pauseUnits。
     * codeGap 是 codes 之间的单位数（汉字的 4 位数字之间为 3），charGap 是与下一个发声项之间的单位数。
     */
    data class Item(
        val text: String, val kind: String, val codes: List<String> = emptyList(),
        val pauseUnits: Int = 0, val codeGap: Int = 3, val charGap: Int = 7,
    )

    /** hanzi + morse = 发声字符数；unknown = 电码本未收录的字（预检列出）。 */
    data class PlanStats(val hanzi: Int = 0, val morse: Int = 0, val unknown: List<String> = emptyList())

    data class Plan(val items: List<Item>, val stats: PlanStats)

    val STD_HINT: Map<String, String> = mapOf(
        "0" to "-----", "1" to ".----", "2" to "..---", "3" to "...--", "4" to "....-",
        "5" to ".....", "6" to "-....", "7" to "--...", "8" to "---..", "9" to "----.",
    )

    /** 短码（cut numbers）：3、4、5、6、7 与标准码同形。 */
    val SHORT_HINT: Map<String, String> = STD_HINT + mapOf(
        "0" to "-", "1" to ".-", "2" to "..-", "8" to "-..", "9" to "-.",
    )

    /**
     * Only the exact string "standard" picks five-element digits; any other mode, including an
     * unknown one, gets cut numbers.
     */
    fun hintTable(codeMode: String): Map<String, String> = if (codeMode == "standard") STD_HINT else SHORT_HINT

    private val MORSE: Map<Char, String> = mapOf(
        'A' to ".-", 'B' to "-...", 'C' to "-.-.", 'D' to "-..", 'E' to ".", 'F' to "..-.",
        'G' to "--.", 'H' to "....", 'I' to "..", 'J' to ".---", 'K' to "-.-", 'L' to ".-..",
        'M' to "--", 'N' to "-.", 'O' to "---", 'P' to ".--.", 'Q' to "--.-", 'R' to ".-.",
        'S' to "...", 'T' to "-", 'U' to "..-", 'V' to "...-", 'W' to ".--", 'X' to "-..-",
        'Y' to "-.--", 'Z' to "--..",
        '.' to ".-.-.-", ',' to "--..--", '?' to "..--..", '/' to "-..-.", '=' to "-...-",
        ':' to "---...", ';' to "-.-.-.", '-' to "-....-", '_' to "..--.-", '(' to "-.--.",
        ')' to "-.--.-", '+' to ".-.-.", '@' to ".--.-.", '\'' to ".----.", '!' to "-.-.--",
        '"' to ".-..-.", '&' to ".-...", '$' to "...-..-",
    )

    private fun isAsciiLetter(c: Char) = c in 'A'..'Z' || c in 'a'..'z'

    /**
     * Pauses are 7 units for any character and 14 for a newline; articleSegments scales them by
     * farnsworth.
     */
    private fun pause(c: Char) = Item(c.toString(), "gap", pauseUnits = if (c == '\n') 14 else 7)

    /** 中文电码页的编排；lookup 查电码本（查不到为 null）。 */
    fun articlePlan(text: String, codeMode: String, lookup: (Char) -> String?): Plan {
        val digits = hintTable(codeMode)
        val items = ArrayList<Item>()
        val unknown = LinkedHashSet<String>()
        var hanzi = 0; var morse = 0
        for (c in text) {
            // Dropping carriage returns makes a CRLF line break a single 14-unit pause, the same
            // as LF.
            if (c == '\r') continue
            // The codebook is consulted only for characters that are not ASCII digits or letters,
            // so those never reach lookup.
            val code = if (c in '0'..'9' || isAsciiLetter(c)) null else lookup(c)
            when {
                c in '0'..'9' -> { items += Item(c.toString(), "morse", listOf(digits.getValue(c.toString()))); morse++ }
                isAsciiLetter(c) -> { items += Item(c.toString(), "morse", listOf(MORSE.getValue(c.uppercaseChar()))); morse++ }
                // Each codebook digit goes through the active digit table; getValue throws if a
                // code holds a character the table lacks.
                code != null -> { items += Item(c.toString(), "hanzi", code.map { digits.getValue(it.toString()) }); hanzi++ }
                // Letters the codebook lacks pause and are listed once each, in first-seen order;
                // punctuation, spaces and other non-letters pause unlisted.
                Character.isLetter(c) -> { items += pause(c); unknown += c.toString() }
                else -> items += pause(c)
            }
        }
        return Plan(items, PlanStats(hanzi, morse, unknown.toList()))
    }

    /** 标准码页的编排：数字恒为 5 元素标准码。 */
    fun latinPlan(text: String): Plan {
        val items = ArrayList<Item>()
        val unknown = LinkedHashSet<String>()
        var morse = 0
        for (c in text) {
            if (c == '\r') continue
            // STD_HINT is tried first, so digits here never use cut numbers; letters match
            // case-insensitively through uppercase.
            val code = STD_HINT[c.toString()] ?: MORSE[c.uppercaseChar()]
            when {
                // charGap 3 separates characters inside a word; anything without a code becomes a
                // 7-unit gap, and only non-whitespace ones are reported as unknown.
                code != null -> { items += Item(c.toString(), "morse", listOf(code), charGap = 3); morse++ }
                else -> { items += Item(c.toString(), "gap", pauseUnits = 7); if (!c.isWhitespace()) unknown += c.toString() }
            }
        }
        return Plan(items, PlanStats(0, morse, unknown.toList()))
    }

    /** 把编排展开成通断段与每项的起止；farnsworth 拉长字间与停顿。 */
    fun articleSegments(items: List<Item>, wpm: Int, farnsworth: Double): Pair<List<Segment>, List<Mark>> {
        val unit = 1200.0 / wpm
        val segs = ArrayList<Segment>()
        val marks = ArrayList<Mark>(items.size)
        var t = 0.0
        fun add(on: Boolean, ms: Double) { segs += Segment(on, ms); t += ms }
        var pendingGap = 0.0   // 上一个发声项之后、下一个发声项之前的字间隔
        for (item in items) {
            if (item.kind == "gap") {
                // Clearing the pending gap makes a pause replace the gap between characters
                // instead of adding to it: "中，中" in short mode totals 29 + 7 + 29 units.
                pendingGap = 0.0
                val start = t
                add(false, item.pauseUnits * unit * farnsworth)
                marks += Mark(start, t)
                continue
            }
            // The first voiced item starts at once and no gap follows the last one; farnsworth
            // stretches only these gaps and pauses, never element or code gaps.
            if (pendingGap > 0) add(false, pendingGap)
            val start = t
            item.codes.forEachIndexed { ci, code ->
                if (ci > 0) add(false, item.codeGap * unit)
                // Elements are one unit apart, so cut number "..-" lasts 1 + 1 + 1 + 1 + 3 = 7
                // units at one unit per dot and three per dash.
                code.forEachIndexed { ei, e ->
                    if (ei > 0) add(false, unit)
                    add(true, if (e == '-') 3 * unit else unit)
                }
            }
            // The mark covers the sound only; the gap after it belongs to no item.
            marks += Mark(start, t)
            pendingGap = item.charGap * unit * farnsworth
        }
        return segs to marks
    }

    fun segmentsDurationMs(segments: List<Segment>): Double = segments.sumOf { it.durMs }
}
