/*
 * Turns a raw value into a lag in seconds, 0.05 per 50.
 */
package com.talveto.cwbroadcast.ui

import kotlin.math.roundToInt

class TxLagChangeAction(private val vm: CwViewModel) : (Float) -> Unit {
    override fun invoke(raw: Float) {
        // 按 50 取整步数，每步换算为 0.05
        val steps   = (raw / 50).roundToInt()
        // Raw 130 gives 3 steps, then 0.15 s.
        val lagSec  = steps / 20.0                 // 0.00, 0.05, 0.10 …
        vm.onTxLagChange(lagSec)
    }
}
