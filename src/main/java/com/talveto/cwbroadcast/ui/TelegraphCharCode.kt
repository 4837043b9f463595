package com.talveto.cwbroadcast.ui

import com.talveto.cwbroadcast.core.TelegraphCode

// 经 TelegraphCode 查出单个字符的编码。
internal fun telegraphCharCode(c: Char): String? = TelegraphCode.charToCode(c)
