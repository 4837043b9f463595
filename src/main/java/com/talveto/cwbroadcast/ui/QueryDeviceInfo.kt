/*
 * Asks the keyer for its device info, which may be null.
 */
package com.talveto.cwbroadcast.ui

import com.talveto.cwbroadcast.keyer.KeyerProto
import com.talveto.cwbroadcast.keyer.UsbKeyer

internal fun queryDeviceInfo(keyer: UsbKeyer): KeyerProto.DeviceInfo? = keyer.info()
