/*
 * Releases the USB keyer on stop, swallowing any exception it throws.
 */
package com.talveto.cwbroadcast.ui

import com.talveto.cwbroadcast.keyer.UsbKeyer

/** 停止发射时松开 USB 电键（忽略异常）。 */
internal fun stopTx(keyer: UsbKeyer) {
    runCatching { keyer.release() }
}
