/*
 * Keys down on press and up on release, doing nothing when disabled.
 */
package com.talveto.cwbroadcast.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

class StraightKeyPress(
    private val enabled: Boolean,
    private val vm: CwViewModel,
) {
    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        if (!enabled) return
        vm.straightKeyDown()
        // The finally block sends key-up even if awaiting the release is cancelled.
        try {
            scope.tryAwaitRelease()
        } finally {
            vm.straightKeyUp()
        }
    }
}
