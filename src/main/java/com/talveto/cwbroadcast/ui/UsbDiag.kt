/*
 * Runs UsbTransport's USB diagnostics against the ViewModel's app, returning nothing.
 */
package com.talveto.cwbroadcast.ui

import com.talveto.cwbroadcast.keyer.UsbTransport

internal fun CwViewModel.diagConnectedUsb() {
    UsbTransport.diagUsb(app)
}
