package com.talveto.cwbroadcast.ui

// 把播放位置（毫秒）推进到 ViewModel。
internal fun CwViewModel.tickPositionNow(ms: Double) = tickPosition(ms)
