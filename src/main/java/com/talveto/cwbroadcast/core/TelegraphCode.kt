/*
 * Parses the codebook asset once into a map from character to four-digit code; lookups return null
 * until loading has succeeded.
 */
package com.talveto.cwbroadcast.core

import android.content.Context

/**
 * 电码本：汉字 -> 4 位中文电码（标准电码本，来自 Unihan 的 kMainlandTelegraph，构建时放进 assets）。
 * load 在后台线程调用；并发的第二次调用等第一次完成后返回。
 */
object TelegraphCode {
    private const val ASSET = "kMainlandTelegraph.txt"

    @Volatile private var table: Map<Char, String>? = null

    /** 读失败时保持未就绪（onCodebookReady 会提示）。 */
    @Synchronized
    fun load(ctx: Context) {
        if (table != null) return
        // Any exception, including a code point that is not hex, leaves table null, so isReady
        // stays false and a later load tries again.
        table = runCatching {
            ctx.assets.open(ASSET).bufferedReader().useLines { lines ->
                // 每行形如 "U+4E00<TAB>kMainlandTelegraph<TAB>0001"
                lines.map { it.split('\t') }.filter { it.size >= 3 }
                    .associate { it[0].removePrefix("U+").toInt(16).toChar() to it[2] }
            }
        }.getOrNull()
    }

    fun isReady(): Boolean = table != null

    fun charToCode(c: Char): String? = table?.get(c)
}
