/*
 * Pins down the shared rules: plan timing in units at 20 WPM, digit tables, how the key timeline
 * drops repeated states, how KeyPlayback resumes, aborts and fails on a fake clock, which INFO
 * reports parseInfo refuses, and TrialGuard's day arithmetic and tamper check. Robolectric
 * supplies the Context the trial test needs.
 */
package com.talveto.cwbroadcast.core

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.talveto.cwbroadcast.keyer.KeyPlayback
import com.talveto.cwbroadcast.keyer.KeySink
import com.talveto.cwbroadcast.keyer.KeyTimeline
import com.talveto.cwbroadcast.keyer.KeyTimeline.KeyEvent
import com.talveto.cwbroadcast.keyer.KeyerProto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: timing and code tables, key timeline and playback, INFO, trial. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    /**
     * Only 中 has a code, 0022, so every other character is missing from this codebook.
     */
    private val lookup: (Char) -> String? = { if (it == '中') "0022" else null }

    /** Duration in units at 20 WPM (60 ms a unit). */
    private fun units(p: CwCore.Plan) = CwCore.segmentsDurationMs(CwCore.articleSegments(p.items, 20, 1.0).first) / 60.0

    @Test
    fun chinesePageTiming() {
        // 0022 standard: ----- ----- ..--- ..---, 19 + 19 + 15 + 15 units, digits 3 apart.
        assertEquals(77.0, units(CwCore.articlePlan("中", "standard", lookup)), 1e-9)
        // Short: - - ..- ..- = 3 + 3 + 7 + 7, digits 3 apart.
        assertEquals(29.0, units(CwCore.articlePlan("中", "short", lookup)), 1e-9)
        // Characters 7 apart; punctuation pauses 7, newline 14.
        assertEquals(29.0 + 7 + 29, units(CwCore.articlePlan("中中", "short", lookup)), 1e-9)
        // A comma is a pause that replaces the 7-unit gap, so the total matches two characters
        // side by side.
        assertEquals(29.0 + 7 + 29, units(CwCore.articlePlan("中，中", "short", lookup)), 1e-9)
        assertEquals(29.0 + 14 + 29, units(CwCore.articlePlan("中\n中", "short", lookup)), 1e-9)
        // Digits follow the code mode, letters are Morse.
        assertEquals(5.0, units(CwCore.articlePlan("1", "short", lookup)), 1e-9)
        // Standard 1 is .----: one dot, four dashes of 3 and four 1-unit gaps make 17; cut 1 is
        // .-, 1 + 1 + 3 = 5.
        assertEquals(17.0, units(CwCore.articlePlan("1", "standard", lookup)), 1e-9)
        // a is .- (5), then the 7-unit character gap, then T is - (3); letters ignore the code
        // mode.
        assertEquals(5.0 + 7 + 3, units(CwCore.articlePlan("aT", "short", lookup)), 1e-9)
        // A character the codebook lacks only pauses and is listed.
        val p = CwCore.articlePlan("中㐀a", "short", lookup)
        assertEquals(CwCore.PlanStats(1, 1, listOf("㐀")), p.stats)
        assertEquals(listOf("hanzi", "gap", "morse"), p.items.map { it.kind })
        assertEquals(29.0 + 7 + 5, units(p), 1e-9)
        val marks = CwCore.articleSegments(p.items, 20, 1.0).second
        // The gap item's mark sits exactly between the two voiced marks, since it replaces their
        // gap.
        assertEquals(listOf(0.0 to 29.0, 29.0 to 36.0, 36.0 to 41.0), marks.map { it.startMs / 60 to it.endMs / 60 })
    }

    @Test
    fun latinPageAndCodeTables() {
        // E, word gap 7, 1 always standard (17), 3 between characters, ? (15).
        val p = CwCore.latinPlan("E 1?")
        // ? is ..--..: four dots, two dashes of 3 and five gaps make 4 + 6 + 5 = 15; the space's 7
        // replaces a character gap.
        assertEquals(1.0 + 7 + 17 + 3 + 15, units(p), 1e-9)
        assertEquals(3, p.stats.morse)
        assertEquals(listOf("中"), CwCore.latinPlan("中").stats.unknown)
        for (d in 3..7) assertEquals(CwCore.STD_HINT["$d"], CwCore.SHORT_HINT["$d"])
        assertEquals("-", CwCore.hintTable("short")["0"])
        assertEquals("-----", CwCore.hintTable("standard")["0"])
    }

    @Test
    fun keyTimelineKeepsOnlyChanges() {
        // States change at 0, 60, 120 and 300: the zero-length off joins the off before it, the
        // two on segments (100 + 80) merge, and the end at 320 is no event.
        val segs = listOf(true to 60.0, false to 60.0, false to 0.0, true to 100.0, true to 80.0, false to 20.0)
            .map { CwCore.Segment(it.first, it.second) }
        assertEquals(listOf(KeyEvent(0.0, true), KeyEvent(60.0, false), KeyEvent(120.0, true), KeyEvent(300.0, false)),
            KeyTimeline.events(segs))
    }

    private val events = listOf(KeyEvent(0.0, true), KeyEvent(60.0, false), KeyEvent(120.0, true), KeyEvent(300.0, false))

    /** Runs a playback on a fake clock; abortAt / failAt act on the n-th write. */
    private fun play(startAt: Double = 0.0, abortAt: Int = -1, failAt: Int = -1): Pair<Boolean, List<Pair<Double, Boolean>>> {
        var now = 0.0
        val writes = ArrayList<Pair<Double, Boolean>>()
        lateinit var pb: KeyPlayback
        val sink = object : KeySink {
            override fun setKey(on: Boolean): Boolean {
                // Each write is logged with the fake clock's time; only the two lambdas that add
                // to now advance it.
                writes += now to on
                if (writes.size == abortAt) pb.abort()
                return writes.size != failAt
            }
        }
        pb = KeyPlayback(sink, events, { 10.0 }, 0.0, startAt, { now }, { now += it }, { now += 0.25 })
        return pb.run() to writes
    }

    @Test
    fun keyPlaybackResumeAbortAndFailure() {
        val (ok, writes) = play()
        assertTrue(ok)
        assertEquals(events.map { it.on }, writes.map { it.second })
        // Each write lands about 10 ms after its event, matching the 10.0 the third argument
        // returns.
        writes.zip(events).forEach { (w, e) -> assertEquals(e.atMs, w.first - 10.0, 1.0) }
        // Resuming at 100 ms skips the edges before it.
        val (ok2, resumed) = play(startAt = 100.0)
        assertTrue(ok2)
        // Events at 0 and 60 lie before 100 ms and are skipped.
        assertEquals(listOf(true, false), resumed.map { it.second })
        // An abort or a failed write stops, and the key ends up.
        val (ok3, aborted) = play(abortAt = 1)
        assertFalse(ok3)
        assertEquals(listOf(true, false), aborted.map { it.second })
        val (ok4, failed) = play(failAt = 4)
        assertFalse(ok4)
        // The fourth write, the up edge at 300, reports failure; one more up write follows, making
        // five.
        assertEquals(listOf(true, false, true, false, false), failed.map { it.second })
    }

    private fun info(cmd: Int = KeyerProto.CMD_INFO, fw: Int = 2, serial: Long = 0x1234, xorFix: Int = 0, len: Int = 8): ByteArray {
        // Byte 0 is 3, then the command, firmware, the serial in four little-endian bytes and a
        // check byte.
        val b = byteArrayOf(3, cmd.toByte(), fw.toByte(), serial.toByte(), (serial shr 8).toByte(), (serial shr 16).toByte(), (serial shr 24).toByte(), 0)
        // The check byte XORs INFO_XOR_SEED with bytes 1 to 6; a non-zero xorFix makes it
        // disagree.
        b[7] = ((1..6).fold(KeyerProto.INFO_XOR_SEED) { a, i -> a xor (b[i].toInt() and 0xff) } xor xorFix).toByte()
        return b.copyOf(len)
    }

    @Test
    fun parseInfoRefusals() {
        assertEquals(KeyerProto.DeviceInfo(2, 0x1234), KeyerProto.parseInfo(info()))
        // A serial just below all ones is accepted, while 0 and all ones are refused.
        assertNotNull(KeyerProto.parseInfo(info(serial = 0xFFFFFFFEL)))
        assertNull(KeyerProto.parseInfo(null))
        assertNull(KeyerProto.parseInfo(info(len = 7)))
        assertNull(KeyerProto.parseInfo(info(cmd = KeyerProto.CMD_STATUS)))
        assertNull(KeyerProto.parseInfo(info(xorFix = 1)))
        assertNull(KeyerProto.parseInfo(info(fw = 1)))
        assertNull(KeyerProto.parseInfo(info(serial = 0)))
        assertNull(KeyerProto.parseInfo(info(serial = 0xFFFFFFFFL)))
    }

    @Test
    fun trialDateMathsAndTampering() {
        // Day numbers count whole days from the epoch: 59 days of milliseconds give day 59.
        assertEquals(59, TrialGuard.daysSinceEpoch(java.util.Date(59L * 86_400_000)))
        assertEquals("1970-03-01", TrialGuard.fmtDate(59))
        // The century leap rule holds: the year divisible by 400 has a leap day, the one divisible
        // only by 100 does not.
        assertEquals(2, TrialGuard.dateToDays("2000-03-01")!! - TrialGuard.dateToDays("2000-02-28")!!)
        assertEquals(1, TrialGuard.dateToDays("2100-03-01")!! - TrialGuard.dateToDays("2100-02-28")!!)
        assertEquals("2026-10-31", Version.expireIso())
        assertNull(TrialGuard.dateToDays("2026-13-01"))
        assertNull(TrialGuard.dateToDays("2026-10"))
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val prefs = ctx.getSharedPreferences("cw_broadcast_trial", Context.MODE_PRIVATE)
        // commit() writes synchronously, so check reads each of these stored anchors, and every
        // one must give TAMPERED.
        for (anchor in listOf("2026-12-16|0123456789abcdef", "2026-12-16", "|x")) {
            prefs.edit().putString("trial_anchor", anchor).commit()
            assertEquals(TrialGuard.Reason.TAMPERED, TrialGuard.check(ctx, "2026-12-01", 30).reason)
        }
    }
}
