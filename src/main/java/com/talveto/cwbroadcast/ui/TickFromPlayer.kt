/*
 * Receives player position callbacks and applies each position by launching in viewModelScope.
 */
package com.talveto.cwbroadcast.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun CwViewModel.tickFromPlayer(ms: Double) {
    viewModelScope.launch { tickPositionNow(ms) }
}
