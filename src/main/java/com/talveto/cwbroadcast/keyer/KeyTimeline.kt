/*
 * Turns timed on/off segments into the times where the key state changes, for playback.
 */
package com.talveto.cwbroadcast.keyer

import com.talveto.cwbroadcast.core.CwCore

object KeyTimeline {
    data class KeyEvent(val atMs: Double, val on: Boolean)

    fun events(segments: List<CwCore.Segment>): List<KeyEvent> {
        val out = ArrayList<KeyEvent>(segments.size + 1)
        var t = 0.0
        var cur = false
        for (s in segments) {
            if (s.durMs <= 0) continue
            // Equal-state runs merge into one edge, e.g. on 50, on 30, off 20 gives edges at 0 and
            // 80.
            if (s.on != cur) {
                out += KeyEvent(t, s.on)
                cur = s.on
            }
            t += s.durMs
        }
        if (cur) out += KeyEvent(t, false)
        return out
    }

    fun endMs(events: List<KeyEvent>): Double = events.lastOrNull()?.atMs ?: 0.0
}
