/*
 * Opens a UsbTransport channel to the given device using the ViewModel's app; the result may be
 * null.
 */
package com.talveto.cwbroadcast.ui

import android.hardware.usb.UsbDevice
import com.talveto.cwbroadcast.keyer.UsbTransport

internal fun CwViewModel.openUsbChannel(dev: UsbDevice): UsbTransport.Channel? = UsbTransport.open(app, dev)
