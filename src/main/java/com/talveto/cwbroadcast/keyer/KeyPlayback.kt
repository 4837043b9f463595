/*
 * Replays key edges in real time, calling the sink when each edge's timeline offset arrives
 * relative to the audio start. run first polls startWallMs until it turns positive, giving up
 * after PLAY_WAIT_MS. It then loops, firing every due edge and sleeping or yielding until the
 * next. It ends on abort, a failed write, the last edge, or GIVE_UP_MS past the final edge. abort
 * may come from another thread, and a finally block unkeys the sink if it was left down.
 */
package com.talveto.cwbroadcast.keyer

import java.util.concurrent.atomic.AtomicBoolean

class KeyPlayback(
    private val sink: KeySink,
    private val events: List<KeyTimeline.KeyEvent>,
    private val startWallMs: () -> Double,
    private val lagMs: Double = 0.0,
    private val startAtMs: Double = 0.0,
    private val clockMs: () -> Double = { System.nanoTime() / 1_000_000.0 },
    private val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    private val yielder: () -> Unit = {},
) {
    private val stopFlag = AtomicBoolean(false)
    fun abort() = stopFlag.set(true)

    fun run(onTick: ((nowMs: Double) -> Unit)? = null): Boolean {
        if (events.isEmpty()) return true
        // Wait for the audio start time to become known
        val waitDeadline = clockMs() + PLAY_WAIT_MS
        while (startWallMs() <= 0.0) {
            if (stopFlag.get()) return false
            if (clockMs() > waitDeadline) return false
            sleeper(2)
        }
        if (stopFlag.get()) return false
        val t0 = startWallMs()
        val endAt = events.last().atMs
        var i = 0
        if (startAtMs > 0.0) {
            // EDGE_EPS admits an edge up to 0.5 ms before startAtMs, e.g. 99.6 for a start of 100;
            // if none qualify, nothing is left to play.
            i = events.indexOfFirst { it.atMs >= startAtMs - EDGE_EPS }
            if (i < 0) i = events.size
        }
        var keyDown = false
        var lead = 0.0
        try {
            while (!stopFlag.get()) {
                // Elapsed wall time plus the resume offset, minus lagMs so edges fire lagMs later.
                val el = (clockMs() - t0) + startAtMs - lagMs
                while (i < events.size && events[i].atMs <= el + lead) {
                    val w0 = clockMs()
                    val ok = sink.setKey(events[i].on)
                    val writeMs = clockMs() - w0
                    // Smoothed write latency, used to fire edges slightly early
                    if (writeMs in 0.0..MAX_LEAD_MS) lead = 0.6 * lead + 0.4 * writeMs
                    if (!ok) return false
                    keyDown = events[i].on
                    i++
                    onTick?.invoke(el)
                }
                if (i >= events.size || el > endAt + GIVE_UP_MS) break
                val dt = events[i].atMs - el
                // Nap when the next edge is far off, otherwise just yield
                if (dt > SPIN_WINDOW_MS) sleeper((dt - SPIN_WINDOW_MS).toLong().coerceIn(1, MAX_NAP_MS))
                else yielder()
            }
        } finally {
            if (keyDown) runCatching { sink.setKey(false) }
        }
        return !stopFlag.get() && i >= events.size
    }

    companion object {
        const val PLAY_WAIT_MS = 3_000.0
        const val MAX_LEAD_MS = 6.0
        const val EDGE_EPS = 0.5
        const val SPIN_WINDOW_MS = 1.5
        const val MAX_NAP_MS = 5L
        const val GIVE_UP_MS = 3_000.0
    }
}
