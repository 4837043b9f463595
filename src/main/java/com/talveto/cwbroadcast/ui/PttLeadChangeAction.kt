/*
 * Rounds the raw value to the nearest multiple of 50 and forwards it.
 */
package com.talveto.cwbroadcast.ui

import kotlin.math.roundToInt

class PttLeadChangeAction(private val vm: CwViewModel) : (Float) -> Unit {
    override fun invoke(raw: Float) {
        val snapped = (raw / 50f).roundToInt() * 50   // 步进 50
        vm.onPttLeadChange(snapped)
    }
}
