package com.talveto.cwbroadcast.ui

import com.talveto.cwbroadcast.keyer.UsbKeyer

// 尽力关闭 UsbKeyer，关闭时抛出的异常被吞掉。
internal fun closeUsbKeyer(keyer: UsbKeyer?) = runCatching { keyer?.close() }
