/*
 * Drives the app's jobs through its visible labels, with the app launched by AppHarness. Each test
 * clicks and types as a user would, then checks on-screen text, CwViewModel fields, toasts, or the
 * PCM that PacedAudioTrack recorded. Waits run through waitFor, so playback advances only as the
 * harness moves the clock on.
 */
package com.talveto.cwbroadcast.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.talveto.cwbroadcast.core.CwCore
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1 to 8, 13 and 14 of JOBS.md, run from MainActivity. */
class AppJobsTest : AppHarness() {

    @Test
    fun job1_trialGateStopsASecondStart() {
        start()
        controller.pause().stop().destroy()
        // The first activity is fully destroyed before the second launch. The second controller is
        // not kept, so finish sees the destroyed first one and returns at once.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.waitForIdle()
        shown("试用期已于 2026-10-31 到期")
        rule.onNodeWithText("播报").assertDoesNotExist()
    }

    @Test
    fun job2_chinesePagePreCheck() {
        start()
        type("一a。㐀")
        // 0001 in short code: - - - .- (23 units), 7 apart, a (5), the full stop and 㐀 pause 7 each.
        shown("预检：发声 2 字 · 时长 ${"%.1f".format((23 + 7 + 5 + 14) * 0.06)} 秒 · 短码")
        shown("未收录（只停顿）：㐀")
        assertEquals(CwCore.PlanStats(1, 1, listOf("㐀")), vm.plan.stats)
    }

    @Test
    fun job3_latinPagePreCheck() {
        start()
        click("标准码")
        type("E 1?")
        // E, word gap 7, 1 as ----- five elements (17), 3, ? (15).
        shown("预检：发声 3 字 · 时长 ${"%.1f".format((1 + 7 + 17 + 3 + 15) * 0.06)} 秒 · 国际摩斯")
        assertEquals("E 1?", vm.latinText)
    }

    @Test
    fun job4_openTxtInGbkLoadSampleAndClear() {
        start()
        val uri = Uri.parse("content://files/msg.txt")
        // The file bytes are GBK, not UTF-8, so vm.text matches only if the app decodes them as
        // GBK.
        shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver)
            .registerInputStream(uri, "中国电报".toByteArray(charset("GBK")).inputStream())
        click("打开 txt")
        // Fails if clicking did not start an activity for result.
        val asked = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        // Hands the uri back as if the document picker had returned it.
        shadowOf(controller.get()).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
        assertEquals("中国电报", vm.text)
        shown("已载入 文件（4 字符）")
        click("示例")
        assertEquals(CwViewModel.SAMPLE_ARTICLE, vm.text)
        click("清空")
        assertEquals("", vm.text)
    }

    @Test
    fun job5_playPauseContinueStopAndTone() {
        start()
        click("标准码")
        type("TTTTTT")
        click("播报")
        waitFor { vm.positionMs > 300 }
        shown("当前：T")
        click("暂停")
        waitFor { vm.paused }
        shown("已暂停在")
        // Taken while paused; continuing must move positionMs at least 100 ms past it.
        val at = vm.positionMs
        click("继续播报")
        waitFor { vm.playing && vm.positionMs > at + 100 }
        click("停止")
        shown("已停止。")
        // Played again at once, while the stopped run still fades out: a whole run, tone where
        // the segments are on, silence between.
        click("播报")
        waitFor { !vm.playing }
        assertEquals("播报完毕。", vm.resultMsg)
        // pcm was cleared by the second play(), so it starts at this run's first sample.
        val pcm = synchronized(PacedAudioTrack.pcm) { PacedAudioTrack.pcm.toList() }
        var t = 0.0
        for (s in vm.segments) {
            // At 44.1 samples a ms, each segment is checked without its first and last 8 ms.
            // Example: a segment at t = 120 lasting 60 ms checks samples 5644 to 7585.
            val from = ((t + 8) * 44.1).toInt(); val to = ((t + s.durMs - 8) * 44.1).toInt()
            val peak = (from until to).maxOf { abs(pcm[it].toInt()) }
            // Tone must peak above 10 000; silence must be exactly zero.
            if (s.on) assertTrue("tone at $t ms", peak > 10_000) else assertEquals("silence at $t ms", 0, peak)
            t += s.durMs
        }
    }

    @Test
    fun job6_longTextGuard() {
        start()
        click("标准码")
        click("播报")
        shown("没有可播的内容")
        // 301 sounding characters brings up a confirmation; 2001 at 239 is refused outright.
        type("E".repeat(301))
        click("播报")
        shown("内容较长")
        click("取消")
        shown("已取消播报")
        click("播报")
        click("确定播报")
        assertTrue(vm.playing)
        click("停止")
        // The stop pressed right after the start stops that run, well before its 72 s end.
        waitFor { !vm.player.isRunning() }
        type("E".repeat(2001))
        click("播报")
        shown("内容太长：2001 个发声字符")
        assertFalse(vm.playing)
    }

    @Test
    fun job7_settingsPersist() {
        start()
        click("静音")
        click("仅本地试听")
        click("设置")
        click("标准码")
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Sliders are set in screen order. The test expects 1234 to be shown as 1250 ms and 130 as
        // 0.15 s.
        for ((i, v) in listOf(30f, 800f, 0.8f, 1234f, 130f).withIndex()) {
            sliders[i].performSemanticsAction(SemanticsActions.SetProgress) { it(v) }
        }
        rule.waitForIdle()
        shown("起发延时 1250 ms")
        shown("发报延时 0.15 秒")
        // A new CwViewModel on the same application reads the settings back, so this checks what
        // was saved, not what is held in memory.
        val again = CwViewModel(controller.get().application as CwApp)
        assertEquals(listOf("standard", 30, 800, 1250, true, true),
            listOf(again.codeMode, again.wpm, again.freq, again.pttLeadMs, again.muted, again.localPreviewOnly))
        assertEquals(0.8, again.gain, 1e-6)
        assertEquals(0.15, again.txLagS, 1e-6)
    }

    @Test
    fun job8_quickPhrases() {
        start()
        click("设置")
        type("呼叫台站甲")
        type("中国", index = 1)
        click("返回")
        click("快捷2")
        // Phrase 2 was never filled in, so pressing it only shows a toast.
        assertEquals("「快捷2」这条语句是空的，请先到「设置」里编辑。", ShadowToast.getTextOfLatestToast())
        type("一一一一一一")
        click("播报")
        waitFor { vm.positionMs > 300 }
        val mark = vm.positionMs
        // Loading a phrase stops the playback and keeps the message, so it can be taken up again
        // from mark.
        click("呼叫台站")
        assertEquals("中国", vm.text)
        assertFalse(vm.playing)
        shown("已载入「呼叫台站」（2 字）")
        click("回到原报文接着播")
        assertEquals("一一一一一一", vm.text)
        // Ends either when playback has stopped or when it has moved 200 ms past mark; assertTrue
        // then fails the first case.
        waitFor { !vm.playing || vm.positionMs > mark + 200 }
        assertTrue(vm.playing)
    }

    @Test
    fun job13_help() {
        start()
        click("帮助")
        shown("使用说明")
        shown("有效期至 2026-10-31")
        shown("短码（cut numbers）", substring = false)
        click("明白了")
        rule.onNodeWithText("使用说明").assertDoesNotExist()
    }

    @Test
    fun job14_toastIsShownAndCleared() {
        start()
        click("静音")
        assertEquals("已静音：立刻没声，播报与发送照常走。", ShadowToast.getTextOfLatestToast())
        // The toast reached the system and the field that carried it has been emptied.
        assertNull(vm.toast)
    }
}
