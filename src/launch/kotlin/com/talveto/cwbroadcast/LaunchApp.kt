/*
 * Starts MainActivity under Robolectric with native graphics and a fixed phone-sized screen, with
 * CwKeyUsbManager and CwKeyConnection registered as shadows, then draws the decor view into a
 * bitmap and writes it as a PNG. CwKeyStandIn.plug() runs before the activity is built, and
 * drawing waits until the loop below has let the app settle.
 */
package com.talveto.cwbroadcast

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.talveto.cwbroadcast.stubs.CwKeyConnection
import com.talveto.cwbroadcast.stubs.CwKeyStandIn
import com.talveto.cwbroadcast.stubs.CwKeyUsbManager
import com.talveto.cwbroadcast.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the app in its host, Robolectric, with the CW Key stand-in
 * plugged in, lets it settle and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CwKeyUsbManager::class, CwKeyConnection::class], qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchApp {
    @Test
    fun start() {
        CwKeyStandIn.plug()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each pass moves the paused main-looper clock 100 ms and also sleeps 50 ms of real time,
        // so 20 passes give the app 2 s of looper time and other threads about 1 s to post back.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshot.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("CW 电码播报台 started; screenshot: ${out.absolutePath}")
    }
}
