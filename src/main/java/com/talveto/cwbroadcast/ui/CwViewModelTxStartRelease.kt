/*
 * Releases the USB keyer; any exception from release propagates to the caller.
 */
package com.talveto.cwbroadcast.ui

import com.talveto.cwbroadcast.keyer.UsbKeyer

/** 释放 USB 电键。 */
internal fun txStartRelease(keyer: UsbKeyer) {
    keyer.release()
}
