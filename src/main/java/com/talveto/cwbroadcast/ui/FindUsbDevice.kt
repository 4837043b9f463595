/*
 * Looks up a USB device through UsbTransport using the ViewModel's app.
 */
package com.talveto.cwbroadcast.ui

import android.hardware.usb.UsbDevice
import com.talveto.cwbroadcast.keyer.UsbTransport

internal fun CwViewModel.findUsbDevice(): UsbDevice? = UsbTransport.findDevice(app)
