/*
 * Callable that asks the view model to connect the device.
 */
package com.talveto.cwbroadcast.ui

class TxCardConnectAction(private val vm: CwViewModel) : () -> Unit {
    override fun invoke() {
        vm.connectDevice()
    }
}
