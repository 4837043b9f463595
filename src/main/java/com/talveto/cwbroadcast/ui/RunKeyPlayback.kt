/*
 * Runs a key playback and returns the Boolean result of run.
 */
package com.talveto.cwbroadcast.ui

import com.talveto.cwbroadcast.keyer.KeyPlayback

/** 执行电键回放并返回结果。 */
internal fun runKeyPlayback(pb: KeyPlayback): Boolean {
    return pb.run()
}
