package com.talveto.cwbroadcast.ui

import com.talveto.cwbroadcast.core.CwCore

// 阻塞播放各段；播放器的位置回调经 tickFromPlayer 在 viewModelScope 中推进进度。
internal fun CwViewModel.playSegments(segs: List<CwCore.Segment>, f: Double, g: Double, fromMs: Double): Boolean =
    player.playBlocking(segs, f, g, fromMs, ::tickFromPlayer)
