/*
 * Renders a list of Morse on/off segments as 16-bit mono sine PCM, shaping each tone with a
 * raised-cosine attack and release, and streams it through a new AudioTrack on each playBlocking
 * call. playBlocking first computes where each segment starts, then writes chunks of about 20 ms
 * and advances positionMs and onTick as it goes. stop() sets a latch that the loop turns into a
 * fade-out. supersede() bumps an epoch, and an older call then exits muted at its next loop top.
 * After the loop the player writes a silence pad, drains until the playback head passes the
 * written frames, and then releases the track.
 */
package com.talveto.cwbroadcast.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.talveto.cwbroadcast.core.CwCore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 侧音播放器：把 Morse 段序列渲染为带升余弦包络（ATTACK/RELEASE）的正弦音，经 AudioTrack 流式播放。
 *
 *  - 每次写入约 20 ms 的 PCM；有 onTick 时至多每 40 ms 回调一次当前位置（ms）
 *  - stop() 置停播闩锁，播放循环以 [STOP_FADE_MS] 淡出后停播；supersede() 递增 [epoch]，旧任务静音退出
 *  - 停播前补写静音垫并 [drain] 等待播放头到达，避免尾音被裁切
 *
 * 振幅：gain 限制在 0..1，映射到 26000（16 位 PCM 满幅 32767）。
 */
class SidetonePlayer(private val sampleRate: Int = 44100) {

    /**
     * Holds the current call's track so that setMuted can reach it. The finally block clears it
     * only if it still holds the same instance, so a newer call's track is kept.
     */
    @Volatile private var track: AudioTrack? = null

    /** 静音开关（数字音量）：经 AudioTrack.setVolume 实时生效。 */
    @Volatile private var muted: Boolean = false

    /**
     * If no track exists yet, the flag still takes effect, because playBlocking calls applyVolume
     * right after it builds the track.
     */
    fun setMuted(on: Boolean) {
        muted = on
        applyVolume()
    }

    private fun applyVolume() {
        val t = track ?: return
        runCatching { t.setVolume(if (muted) 0f else 1f) }
    }

    /** 播放位置（ms），由播放循环在回调 onTick 时推进。 */
    @Volatile var positionMs: Double = 0.0
        private set

    /** 起播时刻（System.nanoTime 换算的 ms），未起播为 0。 */
    @Volatile var startWallMs: Double = 0.0
        private set

    /**
     * Audio-axis position where playback ended: the start offset at first, then the fade start on
     * stop, the last written position on supersede, or total on a natural end.
     */
    @Volatile var stoppedAtMs: Double = 0.0
        private set
    @Volatile var totalMs: Double = 0.0
        private set
    @Volatile private var running = false
    /**
     * Stop latch. If stop() is called while nothing plays, it stays set, and the next playBlocking
     * that has content returns false without playing.
     */
    private val stopped = AtomicBoolean(false)
    private val epoch = AtomicInteger(0)

    /** 播放循环是否在走。 */
    fun isRunning(): Boolean = running

    /**
     * Only zeroes startWallMs; playBlocking also zeroes it on entry and sets it just before
     * play().
     */
    fun resetStartClock() {
        startWallMs = 0.0
    }

    fun durationMs(segments: List<CwCore.Segment>): Double = CwCore.segmentsDurationMs(segments)

    /** 阻塞播放：自然播完返回 true；被停止、被取代或出错返回 false；无可播内容返回 true。 */
    @JvmOverloads
    fun playBlocking(
        segments: List<CwCore.Segment>,
        freqHz: Double,
        gain: Double,
        startOffsetMs: Double = 0.0,
        onTick: ((Double) -> Unit)? = null,
    ): Boolean {
        startWallMs = 0.0
        val starts = DoubleArray(segments.size)
        val onFlags = BooleanArray(segments.size)
        var acc = 0.0
        // starts[i] is the running sum of earlier durations, e.g. durations 60, 60, 180 give
        // starts 0, 60, 120 and a total of 300.
        for (i in segments.indices) { starts[i] = acc; onFlags[i] = segments[i].on; acc += segments[i].durMs }
        val total = acc
        totalMs = total
        // The offset is clamped, e.g. -5 becomes 0 and 500 becomes 300 when total is 300. At
        // startAt == total the loop exits at once and the call counts as a natural end.
        val startAt = startOffsetMs.coerceIn(0.0, total)
        positionMs = startAt
        stoppedAtMs = startAt
        running = true

        // An empty or zero-length sequence returns true and also discards any pending stop latch.
        if (total <= 0 || segments.isEmpty()) {
            running = false
            stopped.set(false)
            return true
        }

        // 停播闩锁已被置位 → 不起播
        if (stopped.get()) {
            running = false
            stopped.set(false)
            return false
        }

        // 新播放任务登记，旧任务在其下一次循环顶部发现 epoch 变化即退出
        val myEpoch = epoch.incrementAndGet()

        // 缓冲取最小缓冲与 sampleRate/2 字节中的较大者
        val minBuf = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // At 44100 Hz, sampleRate/2 is 22050 bytes, about 250 ms of mono 16-bit audio. If
        // getMinBufferSize reports an error (≤ 0), the fallback sampleRate*2 bytes is 1 s.
        val bufBytes = maxOf(if (minBuf > 0) minBuf else sampleRate * 2, sampleRate / 2)
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val fmt = AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
        @Suppress("DEPRECATION")
        val t = try { AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(fmt).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(bufBytes).build() }
        catch (e: Exception) { running = false; stopped.set(false); return false }
        track = t
        applyVolume()

        // For example, gain 0.5 gives 13000 and gain 1.5 is clamped to 26000.
        val amp = (gain.coerceIn(0.0, 1.0) * 26000).roundToInt()
        // Radians per frame, e.g. 600 Hz at 44100 Hz gives about 0.0855.
        val phaseInc = 2.0 * Math.PI * freqHz / sampleRate
        var phase = 0.0
        val samplesPerMs = sampleRate / 1000.0

        // 6 ms at 44100 Hz gives 265 frames. This fade applies only to the first frames of the
        // call and multiplies the segment envelope.
        val fadeInPts = maxOf(1, (sampleRate * ENV_MS / 1000.0).roundToInt())
        var fadeInLeft = fadeInPts
        val stopFadePts = maxOf(1, (sampleRate * STOP_FADE_MS / 1000.0).roundToInt())
        var fadeOutLeft = 0

        var idx = 0; val chunkMs = 20.0
        // Skips to the segment that contains startAt. idx never passes the last index, so
        // segments[idx] stays valid.
        while (idx < segments.size - 1 && starts[idx] + segments[idx].durMs <= startAt) idx++

        var lastTickWall = 0L
        var framesWritten = 0L
        var stopping = false
        // Counts written frames rather than heard ones, so it runs ahead of the audible position
        // by whatever is buffered.
        var playPositionMs = startAt  // 已写入的音频轴位置（ms）

        try {
            // 起播时刻
            startWallMs = System.nanoTime() / 1_000_000.0
            t.play()

            while (true) {
                // 检查：是否被 supersede（epoch 已变）或被主动停止（stopped 置位）
                if (myEpoch != epoch.get()) {
                    stoppedAtMs = playPositionMs
                    break
                }

                if (stopped.get() && !stopping) {
                    stopping = true
                    fadeOutLeft = stopFadePts
                    stoppedAtMs = playPositionMs   // 淡出起始音频轴位置
                }

                if (!stopping && playPositionMs >= total) break
                if (stopping && fadeOutLeft <= 0) break

                // The last chunk is shorter, e.g. position 300 of total 310 gives 10 ms, which is
                // 441 frames.
                val chunkEnd = if (stopping) playPositionMs else minOf(playPositionMs + chunkMs, total)
                val durMs = chunkEnd - playPositionMs
                // Frames per chunk: 20 ms at 44100 Hz gives 882 frames; the chunk's end frame is the
                // next chunk's first. While stopping, the chunk is exactly the remaining fade-out
                // frames, e.g. 25 ms gives 1103.
                val numFrames = if (stopping) fadeOutLeft else maxOf((durMs * samplesPerMs).roundToInt(), 1)
                val out = ShortArray(numFrames)
                for (i in 0 until numFrames) {
                    val at = playPositionMs + i / samplesPerMs
                    // idx only moves forward. A frame exactly on a boundary belongs to the next
                    // segment, because the test is <=.
                    while (idx < segments.size - 1 && starts[idx] + segments[idx].durMs <= at) idx++
                    val seg = segments[idx]; val segStart = starts[idx]; val localMs = at - segStart
                    // The localMs bounds turn frames past the end of the last segment into
                    // silence.
                    val on = onFlags[idx] && localMs >= 0 && localMs < seg.durMs
                    val envD = if (on) segEnvelope(localMs, seg.durMs, ATTACK_MS, RELEASE_MS) else 0.0
                    var fade = 1.0
                    if (fadeInLeft > 0) {
                        val k = (fadeInPts - fadeInLeft).toDouble()
                        // k runs from 0 to fadeInPts-1, so the factor rises from 0 toward 1.
                        fade = 0.5 - 0.5 * cos(k * Math.PI / fadeInPts)
                        fadeInLeft--
                    }
                    if (stopping) {
                        val k = (stopFadePts - fadeOutLeft).toDouble()
                        // The factor falls from 1 toward 0. Because numFrames equals fadeOutLeft,
                        // a single stopping chunk uses up the whole fade.
                        fade *= 0.5 * cos(Math.PI * k / stopFadePts) + 0.5
                        fadeOutLeft--
                    }
                    // 间隙输出静音，相位持续推进
                    val sample = if (on) sin(phase) * amp * envD * fade else 0.0
                    phase += phaseInc
                    // Bounds the sample to the signed 16-bit range before conversion.
                    out[i] = (if (sample >= 0) minOf(sample, 32767.0) else maxOf(sample, -32768.0)).roundToInt().toShort()
                }
                // This short-array write blocks until the whole chunk is queued, which paces the
                // loop in real time once the buffer is full. A negative error code ends the loop,
                // and the call then returns false after padding and draining.
                val written = t.write(out, 0, out.size)
                if (written < 0) break
                framesWritten += written.toLong()
                // While stopping, the position and ticks stay frozen, and the next loop top exits
                // once fadeOutLeft reaches 0.
                if (stopping) continue

                playPositionMs = chunkEnd
                val nowWall = System.currentTimeMillis()
                // Ticks are throttled by wall clock. Because lastTickWall starts at 0, the first
                // chunk ticks immediately.
                if (onTick != null && nowWall - lastTickWall >= 40) {
                    lastTickWall = nowWall
                    positionMs = minOf(playPositionMs, total)
                    onTick(positionMs)
                }
            }

            val superseded = myEpoch != epoch.get()
            // 非 supersede、非停止、非淡出且写到末尾 = 自然跑完
            val wasRequestedStop = stopped.get() || stopping
            val naturallyEnded = !superseded && !wasRequestedStop && playPositionMs >= total
            if (naturallyEnded) stoppedAtMs = total

            if (superseded) {
                // 被新任务接管：立即静音，不填充不等待
                try { t.setVolume(0f) } catch (_: Exception) {}
            } else {
                // 补写静音垫，再等播放头越过已写帧与静音垫，避免尾音被裁切
                val paddingMs = if (naturallyEnded) TRAIL_PAD_MS else STOP_PAD_MS
                writeSilence(t, paddingMs)
                // The target includes the pad, e.g. 13230 written frames plus 300 ms at 44100 Hz
                // gives 26460.
                drain(t, framesWritten + (sampleRate * paddingMs / 1000.0).toLong())
            }
            try { t.stop() } catch (_: Exception) {}
            // A job superseded by now, even during its drain, leaves the latch alone, so a stop
            // aimed at the newer job is not lost.
            if (myEpoch == epoch.get()) stopped.set(false)
            return naturallyEnded
        } catch (e: Exception) {
            stopped.set(false)
            return false
        } finally {
            running = false
            // positionMs changes only on ticks, so it can lag the last written position.
            positionMs = minOf(positionMs, total)
            try { t.release() } catch (_: Exception) {}
            if (track === t) track = null
        }
    }

    /** ATTACK/RELEASE 升余弦 envelope（段不足时对称升余弦）。 */
    private fun segEnvelope(localMs: Double, segMs: Double, aMs: Double, rMs: Double): Double {
        // For segments no longer than attack plus release (12 ms here), the envelope is one
        // symmetric hump, e.g. a 10 ms segment peaks at 5 ms.
        if (segMs <= aMs + rMs) return 0.5 - 0.5 * cos(Math.PI * localMs / segMs)
        if (localMs < aMs) return 0.5 - 0.5 * cos(Math.PI * localMs / aMs)
        // For example, a 60 ms segment starts releasing at 54 ms and reaches 0 at 60 ms.
        if (localMs > segMs - rMs) {
            val k = (localMs - (segMs - rMs)) * Math.PI / rMs
            return 0.5 + 0.5 * cos(k)
        }
        return 1.0
    }

    /** 触发停播闩锁，由 playBlocking 播放循环消费。 */
    fun stop() {
        // This only sets the latch; the running loop reads it at its next loop top.
        stopped.set(true)
    }

    /**
     * 作废所有正在播放的任务：epoch 递增，旧任务在其下一次循环顶部检测到变化即退出。
     */
    fun supersede() {
        // Leaves the stop latch alone. The older call mutes, stops and releases its track without
        // padding or draining.
        epoch.incrementAndGet()
    }

    /** 清除停播闩锁。 */
    fun clearStop() {
        stopped.set(false)
    }

    /** 一次性写入 ms 时长的静音。 */
    private fun writeSilence(t: AudioTrack, ms: Double) {
        // For example, 120 ms at 44100 Hz gives 5292 frames.
        val frames = (sampleRate * ms / 1000.0).roundToInt()
        if (frames <= 0) return
        try {
            val out = ShortArray(frames)
            t.write(out, 0, frames)
        } catch (e: Exception) { }
    }

    /**
     * 轮询 `getPlaybackHeadPosition` 直到播放头到达 [framesWritten]（至多 [DRAIN_TIMEOUT_MS]），
     * 再 sleep [DRAIN_TAIL_MS] 收尾。
     */
    private fun drain(t: AudioTrack, framesWritten: Long) {
        val deadline = System.currentTimeMillis() + DRAIN_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            // getPlaybackHeadPosition 按无符号 32 位解释
            val head = t.playbackHeadPosition.toLong() and 0xffffffffL
            // Each track is new, so the head count starts from this call's first frame and can be
            // compared with framesWritten.
            if (head >= framesWritten) break
            Thread.sleep(5)
        }
        // This tail sleep runs even after a timeout.
        Thread.sleep(DRAIN_TAIL_MS)
    }

    companion object {
        /** 段内起音升余弦时长（ms）。 */
        const val ATTACK_MS = 6.0

        /** 起播淡入时长（ms）。 */
        const val ENV_MS = 6.0

        /** 段内收音升余弦时长（ms）。 */
        const val RELEASE_MS = 6.0

        /** stop() 后的淡出时长（ms）。 */
        const val STOP_FADE_MS = 25.0

        /** 自然跑完后补写的静音垫（ms）。 */
        const val TRAIL_PAD_MS = 300.0

        /** 停播后补写的静音垫（ms）。 */
        const val STOP_PAD_MS = 120.0

        /** drain 到达目标帧后的收尾 sleep（ms）。 */
        const val DRAIN_TAIL_MS = 25L

        /** drain 轮询超时（ms）。 */
        const val DRAIN_TIMEOUT_MS = 600L

        /**
         * 取设备原生输出采样率，避免重采样。读 PROPERTY_OUTPUT_SAMPLE_RATE 不可得或低于 8000 就回 44100。
         */
        fun pickSampleRate(am: AudioManager?): Int {
            try {
                // A missing or non-numeric property gives null and falls through to 44100.
                val s = am?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull()
                if (s != null && s >= 8000) return s
            } catch (_: Exception) {}
            return 44100
        }

        /** 输出设备名（去重、以顿号连接）；取不到时返回默认文案。 */
        fun describe(am: AudioManager?): String {
            try {
                val dev = am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                // Devices with no product name or a blank one are dropped, and duplicate names are
                // removed.
                val names = dev?.mapNotNull { it.productName?.toString() }
                    ?.filter { it.isNotBlank() }?.distinct()?.joinToString("、")
                return if (!names.isNullOrBlank()) names else "系统默认输出"
            } catch (_: Exception) { return "系统默认输出" }
        }
    }
}
