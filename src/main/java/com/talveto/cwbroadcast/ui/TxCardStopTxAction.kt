/*
 * Callable that asks the view model to stop transmitting.
 */
package com.talveto.cwbroadcast.ui

class TxCardStopTxAction(private val vm: CwViewModel) : () -> Unit {
    override fun invoke() {
        vm.stopTx()
    }
}
