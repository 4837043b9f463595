/*
 * Finishes one playback run: plays the segments on the IO dispatcher, then, back in the caller's
 * context, records a transmit pause, a local pause or an end, unless a newer run or stop() already
 * owns the state.
 */
package com.talveto.cwbroadcast.ui

import com.talveto.cwbroadcast.core.CwCore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 播放线程收尾：按成功/暂停/停止落状态（保留 seq 防串线）。 */
internal suspend fun CwViewModel.finishPlayback(
    mySeq: Int, segs: List<CwCore.Segment>, f: Double, g: Double, fromMs: Double,
) {
    // Playback blocks until it ends, so it runs on the IO dispatcher; the state below is set only
    // after it returns.
    val ok = withContext(Dispatchers.IO) { playSegments(segs, f, g, fromMs) }
    // 若期间已开始新的播放（seq 已变）或已被 stop() 接管 → 放弃收尾，避免覆盖新状态
    if (mySeq != playSeq || !playing) return
    playing = false
    val at = player.stoppedAtMs
    // getAndSet clears the transmit pause request in one step, so it cannot leak into a later
    // playback.
    if (txPauseFlag.getAndSet(false)) {                     // 发射中停止：保留对齐断点
        paused = false; curIdx = -1
        if (txPaused) {
            val tpos = alignToCharStart(at)                 // 断点=当前字符起点，续发不重复
            txResumeFromMs = tpos; positionMs = tpos; tickPosition(tpos)
            txMsg = if (tpos <= 0.0) "已暂停（电键已松开），点「继续发送」从头发。"
                    else "已暂停在 ${fmt(tpos)}（电键已松开），点「继续发送」从整字续发。"
        } else positionMs = at
    } else if (pauseFlag.get()) {
        paused = true; positionMs = at; tickPosition(at)
        resultMsg = "已暂停在 ${fmt(at)}，点「继续」接着播。"
    } else {
        // A finished or stopped run rewinds to the start; ok tells a complete run from an
        // interrupted one.
        paused = false; curIdx = -1; positionMs = 0.0
        resultMsg = if (ok) "播报完毕。" else "已停止。"
    }
}
