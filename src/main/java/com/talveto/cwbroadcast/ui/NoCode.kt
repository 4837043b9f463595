package com.talveto.cwbroadcast.ui

// 对任何字符都不给出编码的映射。
internal val NO_CODE: (Char) -> String? = { null }
