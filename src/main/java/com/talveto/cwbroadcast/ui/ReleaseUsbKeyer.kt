package com.talveto.cwbroadcast.ui

import com.talveto.cwbroadcast.keyer.UsbKeyer

// 尽力释放 UsbKeyer，释放时抛出的异常被吞掉。
internal fun releaseUsbKeyer(keyer: UsbKeyer?) = runCatching { keyer?.release() }
