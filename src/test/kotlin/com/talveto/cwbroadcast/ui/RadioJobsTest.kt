package com.talveto.cwbroadcast.ui

import android.os.SystemClock
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import com.talveto.cwbroadcast.keyer.KeyTimeline
import com.talveto.cwbroadcast.stubs.CwKeyStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Jobs 9 to 12 and 15 of JOBS.md, run from MainActivity with the CW Key stand-in. */
class RadioJobsTest : AppHarness() {

    private fun connected(latinText: String = "") {
        start()
        CwKeyStandIn.plug()
        // The key was plugged without a broadcast, so only this click can connect it.
        click("连接电台")
        waitFor { vm.deviceOk }
        if (latinText.isNotEmpty()) {
            click("标准码")
            type(latinText)
        }
    }

    @Test
    fun job9_connect() {
        connected()
        shown("电台：已连接")
        assertTrue(vm.deviceOk)
    }

    @Test
    fun job9_connectFailures() {
        start()
        click("连接电台")
        // Nothing is plugged yet, so connecting fails.
        shown("电台：未连接")
        // The permission request is now answered with a denial.
        CwKeyStandIn.grantOnRequest = false
        CwKeyStandIn.plug()
        click("连接电台")
        waitFor { vm.deviceText == "电台：授权未通过" }
        // A key whose INFO reply fails parseInfo is closed and left unconnected.
        CwKeyStandIn.grantOnRequest = true
        CwKeyStandIn.firmware = 1
        click("连接电台")
        waitFor { vm.deviceText == "电台：未连接" }
        assertFalse(vm.deviceOk)
    }

    @Test
    fun job10_sendFollowsTheTimeline() {
        connected("TEST")
        // On the app's clock, the same clock as Edge.appMs.
        val clickedAt = SystemClock.uptimeMillis()
        click("发到电台")
        waitFor { vm.txProgress > 0 }
        assertTrue(TxProgressFraction(vm)() > 0f)
        waitFor { vm.txMsg == "发送完毕，电键已松开。" }
        assertFalse(CwKeyStandIn.keyDown)
        // The first key-down must come at least pttLeadMs after the click.
        assertTrue("PTT lead", keyedAsTheTimeline()[0].appMs - clickedAt >= vm.pttLeadMs)
    }

    /** The stand-in's key edges follow KeyTimeline.events of the message, from its start. */
    private fun keyedAsTheTimeline(): List<CwKeyStandIn.Edge> {
        val want = KeyTimeline.events(vm.segments)
        val got = CwKeyStandIn.edges
        assertEquals(want.map { it.on }, got.map { it.on })
        // Times are compared relative to the first edge, within 40 ms. Example: wanted 0, 60, 120
        // against got 1000, 1062, 1118 passes. The earlier assertEquals already made both lists
        // the same length.
        want.zip(got).forEach { (w, g) -> assertEquals(w.atMs, g.atMs - got[0].atMs, 40.0) }
        return got
    }

    @Test
    fun job10_pauseContinueStop() {
        connected("TTTTTTTTTT")
        click("发到电台")
        // Three edges (down, up, down) puts the send partway through the message.
        waitFor { CwKeyStandIn.edges.size >= 3 }
        click("暂停")
        waitFor { vm.txPaused && vm.txMsg.startsWith("已暂停") }
        assertFalse(CwKeyStandIn.keyDown)
        // The resume point is the start of a whole character.
        val at = vm.txResumeFromMs
        // The resume point must be the startMs of a plan item that is not a gap.
        assertTrue(vm.marks.indices.any { vm.marks[it].startMs == at && vm.plan.items[it].kind != "gap" })
        val before = CwKeyStandIn.edges.size
        click("继续发送")
        waitFor { vm.txRunning && CwKeyStandIn.edges.size > before && CwKeyStandIn.keyDown }
        click("停止")
        waitFor { !CwKeyStandIn.keyDown && !vm.txRunning }
        shown("已停止，电键已松开。")
    }

    @Test
    fun job10_localPreviewThenTheTxCardSendsTheWholeMessage() {
        connected("TTTTTTTT")
        click("仅本地试听")
        click("播报")
        waitFor { vm.positionMs > 300 }
        assertTrue(vm.playing)
        // Local preview plays the sound but never keys the radio.
        assertTrue(CwKeyStandIn.edges.isEmpty())
        click("发送")
        waitFor { !vm.txRunning }
        assertEquals("发送完毕，电键已松开。", vm.txMsg)
        // Comparing from the first edge shows the send began at the message's start, not at the
        // preview's position.
        keyedAsTheTimeline()
    }

    @Test
    fun job11_hotPlug() {
        connected("TTTTTTTTTT")
        click("发到电台")
        waitFor { CwKeyStandIn.edges.size >= 2 }
        // Pulling the key drops its line and broadcasts the detach; the app must stop sending.
        CwKeyStandIn.unplug()
        waitFor { vm.deviceText == "电台：已拔出" }
        assertFalse(vm.txRunning)
        assertFalse(CwKeyStandIn.keyDown)
        // This time the attach broadcast goes out, so the app must reconnect without the connect
        // button being pressed.
        CwKeyStandIn.plug(broadcast = true)
        waitFor { vm.deviceText == "电台：已连接" }
    }

    @Test
    fun job12_straightKey() {
        start()
        val idle = rule.onNodeWithText("直键（未连接电台）")
        idle.performTouchInput { down(center) }
        rule.waitForIdle()
        // With no radio connected, holding the key does nothing.
        assertFalse(vm.straightDown)
        idle.performTouchInput { up() }
        CwKeyStandIn.plug()
        click("连接电台")
        waitFor { vm.deviceOk }
        click("仅本地试听")
        click("标准码")
        click("示例")
        click("播报")
        assertTrue(vm.playing)
        val key = rule.onNodeWithText("直键（按住发报）")
        key.performTouchInput { down(center) }
        waitFor { CwKeyStandIn.keyDown }
        // Pressing the straight key during playback stops playback.
        assertFalse(vm.playing)
        key.performTouchInput { up() }
        waitFor { !CwKeyStandIn.keyDown }
        // Held while the app goes to the background: released.
        key.performTouchInput { down(center) }
        waitFor { CwKeyStandIn.keyDown }
        controller.pause().stop()
        waitFor { !CwKeyStandIn.keyDown }
        // Brought back to the foreground so that finish can close a live activity.
        controller.start().resume()
    }

    @Test
    fun job15_usbDiagnosis() {
        start()
        CwKeyStandIn.plug()
        click("USB 诊断")
        // The toast must list the key's VID:PID in hex.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1A86:FE17 CW Key（CW Key）"))
    }
}
