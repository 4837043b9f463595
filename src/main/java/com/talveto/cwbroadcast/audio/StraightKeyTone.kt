/*
 * Holds straight-key sidetone settings in volatile fields so a write on one thread is seen on
 * others; shutdown does nothing.
 */
package com.talveto.cwbroadcast.audio

import com.talveto.cwbroadcast.core.Version

/**
 * 直键的侧音参数（静音、频率、音量）。直键不出侧音（说明第七节），所以这里没有播放方法。
 */
class StraightKeyTone(val sampleRate: Int) {
    @Volatile var muted: Boolean = false
    @Volatile var freq: Int = Version.DEFAULT_FREQ
    @Volatile var gain: Double = Version.DEFAULT_GAIN

    fun shutdown() {}
}
