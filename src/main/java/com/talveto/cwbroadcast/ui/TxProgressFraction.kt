/*
 * Reports transmit progress as a fraction clamped between 0 and 1.
 */
package com.talveto.cwbroadcast.ui

class TxProgressFraction(private val vm: CwViewModel) : () -> Float {
    override fun invoke(): Float =
        (vm.txProgress.toFloat() / vm.txTotal).coerceIn(0f, 1f)
}
