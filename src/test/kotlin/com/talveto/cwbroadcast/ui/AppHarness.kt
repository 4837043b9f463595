/*
 * Runs the app under Robolectric for UI tests, with sound and the USB key replaced by shadows.
 * PacedAudioTrack records every short[] sample the app writes into one shared pcm list, and holds
 * each write back until the app's clock has reached it, as a sound card would. AppHarness launches
 * MainActivity after resetting CwKeyStandIn, and waitFor advances the main looper's clock step by
 * step so that the players and UI can move on. finish closes the activity and waits for the player
 * to stop, so a later test's pcm and key edges come only from its own run.
 */
package com.talveto.cwbroadcast.ui

import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.talveto.cwbroadcast.core.TelegraphCode
import com.talveto.cwbroadcast.stubs.CwKeyConnection
import com.talveto.cwbroadcast.stubs.CwKeyStandIn
import com.talveto.cwbroadcast.stubs.CwKeyUsbManager
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * AudioTrack's short[] write as a sound card would take it: recorded, and paced by the host's
 * clock (Robolectric 4.18.1 shadows only the byte writes).
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    /**
     * The real AudioTrack being shadowed, read only for its sampleRate.
     */
    @RealObject private lateinit var track: AudioTrack
    /**
     * Shorts written since the last play(); with startedAt this drives both the pacing and the
     * playback head.
     */
    private var frames = 0L
    private var startedAt = 0L

    @Implementation
    override fun play() {
        super.play()
        // Restarts the clock and the count on every play(), and empties pcm so that it holds only
        // the latest run.
        startedAt = SystemClock.uptimeMillis(); frames = 0
        synchronized(pcm) { pcm.clear() }
    }

    @Implementation
    fun native_write_short(data: ShortArray, off: Int, size: Int, format: Int, blocking: Boolean): Int {
        // Taken under the pcm lock because the app writes from its own thread while a test copies
        // pcm under the same lock.
        synchronized(pcm) { for (i in off until off + size) pcm += data[i] }
        frames += size
        // The card holds about 100 ms ahead of what is heard.
        while (SystemClock.uptimeMillis() < startedAt + frames * 1000 / track.sampleRate - 100) Thread.sleep(1)
        return size
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int =
        minOf(frames, (SystemClock.uptimeMillis() - startedAt) * track.sampleRate / 1000).toInt()

    /**
     * One list shared by every track and every test; take its lock when reading it.
     */
    companion object { val pcm = ArrayList<Short>() }
}

/** Starts MainActivity as the app does, with the CW Key stand-in at hand. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class, CwKeyUsbManager::class, CwKeyConnection::class])
abstract class AppHarness {
    /**
     * Empty because Robolectric's controller launches the activity, not the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var controller: ActivityController<MainActivity>
    /**
     * Looked up through the activity each time, so it returns the same instance the screen uses.
     */
    val vm: CwViewModel get() = ViewModelProvider(controller.get())[CwViewModel::class.java]

    fun start() {
        // Cleared before launch so that grant, firmware and plug state from an earlier test do not
        // carry over.
        CwKeyStandIn.reset()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { TelegraphCode.isReady() }
    }

    /** Closes the app, and lets its player wind down so that nothing runs on into the next test. */
    @After
    fun finish() {
        // Returns at once when start was never called or the test has already destroyed the
        // activity.
        if (!::controller.isInitialized || controller.get().isDestroyed) return
        // Taken before destroy: after that the activity's ViewModel store is cleared, and vm would
        // return a new CwViewModel whose player never ran.
        val player = vm.player
        controller.pause().stop().destroy()
        waitFor { !player.isRunning() }
    }

    /** Runs the main looper and the host's clock on, 10 ms a step, until cond holds. */
    fun waitFor(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advances Robolectric's clock by 10 ms for every 5 ms of real sleep, which is also
            // what releases PacedAudioTrack's paced writes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        rule.waitForIdle()
    }

    /** Replaces the text of the index-th text field on the screen. */
    fun type(text: String, index: Int = 0) {
        // index counts editable nodes in tree order, so index 1 is the second text field on the
        // screen.
        rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
        rule.waitForIdle()
    }

    /** Scrolls the node into view where it sits in a scrolling page, then clicks it. */
    fun click(text: String, index: Int = 0) {
        val node = rule.onAllNodesWithText(text)[index]
        // performScrollTo fails for nodes outside a scrolling container; the click goes ahead
        // anyway.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    /**
     * onNodeWithText also fails when more than one node matches, not only when none does.
     */
    fun shown(text: String, substring: Boolean = true) = rule.onNodeWithText(text, substring).assertExists()
}
