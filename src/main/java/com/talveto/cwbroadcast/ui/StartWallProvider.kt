package com.talveto.cwbroadcast.ui

/** 提供播放器的墙钟起点，用于对齐电键时间轴。 */
internal fun CwViewModel.startWallProvider(): () -> Double = { player.startWallMs }
