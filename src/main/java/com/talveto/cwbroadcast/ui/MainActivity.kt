package com.talveto.cwbroadcast.ui

/** 从 URI 读取文本文件（兼容编码），返回 (文本|null, 文件名, 错误信息) */
fun readTextFile(ctx: android.content.Context, uri: android.net.Uri): Triple<String?, String, String> {
    var name = "文件"
    try {
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (i >= 0) name = c.getString(i) ?: name
            }
        }
    } catch (e: Exception) {
        return Triple(null, name, "读取失败：${e.message}")
    }
    val raw = try { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (e: Exception) {
        return Triple(null, name, "读取失败：${e.message}")
    } ?: return Triple(null, name, "读取失败：无法打开")
    // 编码回落：UTF-8 失败则按 GBK → GB18030 → BIG5 尝试
    val encodings = listOf("UTF-8", "GBK", "GB18030", "BIG5")
    var text: String? = null
    try {
        // A U+FFFD replacement character means some bytes did not decode, so another encoding is
        // tried.
        val s = String(raw, Charsets.UTF_8); if (!s.contains('\uFFFD')) text = s
    } catch (_: Exception) {}
    if (text == null) {
        // drop(1) skips UTF-8, which was already tried above.
        for (enc in encodings.drop(1)) {
            try {
                val s = String(raw, java.nio.charset.Charset.forName(enc))
                if (!s.contains('\uFFFD')) { text = s; break }
            } catch (_: Exception) {}
        }
    }
    // If every encoding produced replacement characters, keep the lossy UTF-8 text rather than
    // report an error.
    if (text == null) text = String(raw, Charsets.UTF_8)
    return Triple(text!!.removePrefix("\uFEFF"), name, "")  // 去 BOM
}
