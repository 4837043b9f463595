/*
 * Holds the Compose-observable state for the CW screen and routes every user action: settings,
 * quick phrases, message text, headphone playback, sending to a radio through a USB keyer, and the
 * direct straight key. Each text, mode or speed change runs recompute(), which turns the active
 * text into plan, segments, marks and totalMs through CwCore. Playback snapshots segments and
 * launches finishPlayback. Sending connects the keyer, starts that same playback and drives a
 * KeyPlayback timed from the player's start clock. The counters playSeq and txSeq, plus the atomic
 * stop and pause flags, let newer actions retire older coroutines. Settings and quick slots
 * persist to SharedPreferences.
 */
package com.talveto.cwbroadcast.ui

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.cwbroadcast.audio.SidetonePlayer
import com.talveto.cwbroadcast.audio.StraightKeyTone
import com.talveto.cwbroadcast.core.CwCore
import com.talveto.cwbroadcast.core.TelegraphCode
import com.talveto.cwbroadcast.core.Version
import com.talveto.cwbroadcast.keyer.KeyPlayback
import com.talveto.cwbroadcast.keyer.KeyTimeline
import com.talveto.cwbroadcast.keyer.UsbKeyer
import com.talveto.cwbroadcast.keyer.UsbTransport
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * CW 界面状态：设置、报文、耳机播报、发到电台（USB 电键）与直接发报的状态都收在这个 ViewModel。
 */
class CwViewModel(internal val app: CwApp) : ViewModel() {

    // ─── 设置持久化 ────────────────────────────────────────────────
    private val prefs = app.getSharedPreferences("cw_broadcast_settings", Context.MODE_PRIVATE)
    /**
     * The safe cast yields null when the service is not an AudioManager, and pickSampleRate is
     * then called with null.
     */
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * One player serves both local playback and the headphone side of sending to the radio, so
     * both share its start clock and mute state.
     */
    internal val player = SidetonePlayer(SidetonePlayer.pickSampleRate(audioManager))

    // ─── 主控参数 ────────────────────────────────────────────────
    var codeMode by mutableStateOf(Version.DEFAULT_CODE_MODE); private set   // "standard" / "short"
    var wpm by mutableStateOf(Version.DEFAULT_WPM); private set
    var freq by mutableStateOf(Version.DEFAULT_FREQ); private set
    var farnsworth by mutableStateOf(Version.DEFAULT_FARNSWORTH); private set
    var gain by mutableStateOf(Version.DEFAULT_GAIN); private set
    var pttLeadMs by mutableStateOf(Version.DEFAULT_PTT_LEAD_MS); private set  // 发送前等待（ms）
    /**
     * Kept within 0–1 s by loadSettings and onTxLagChange; txStart multiplies it by 1000 to get
     * the key lag in ms.
     */
    var txLagS by mutableStateOf(Version.DEFAULT_TX_LAG_S); private set       // 0–1 秒
    // 快捷区 4 个固定槽位：中文与拉丁码各 4 对，互不覆盖。
    // 名字空时显示「快捷1」…。这里是 UI 的可观察镜像（同时存进 prefs）。
    var quick1 by mutableStateOf(""); private set
    var quick2 by mutableStateOf(""); private set
    var quick3 by mutableStateOf(""); private set
    var quick4 by mutableStateOf(""); private set
    var quickName1 by mutableStateOf(""); private set
    var quickName2 by mutableStateOf(""); private set
    var quickName3 by mutableStateOf(""); private set
    var quickName4 by mutableStateOf(""); private set

    /**
     * Stored under quick_lat1–4 and quick_lat_name1–4, separate from the Chinese keys quick1–4 and
     * quick_name1–4.
     */
    var quickLat1 by mutableStateOf(""); private set
    var quickLat2 by mutableStateOf(""); private set
    var quickLat3 by mutableStateOf(""); private set
    var quickLat4 by mutableStateOf(""); private set
    var quickLatName1 by mutableStateOf(""); private set
    var quickLatName2 by mutableStateOf(""); private set
    var quickLatName3 by mutableStateOf(""); private set
    var quickLatName4 by mutableStateOf(""); private set

    // ─── 原文 & 编译结果 & 调度表 ──────────────────────────────────
    var text by mutableStateOf("")      // 中文拟发文本
    // true = 拉丁码模式，报文取 latinText。
    var latinMode by mutableStateOf(false); private set
    var latinText by mutableStateOf("")
    /**
     * recompute replaces plan, segments, marks and totalMs together, so marks[i] always describes
     * plan.items[i].
     */
    var plan by mutableStateOf(CwCore.Plan(emptyList(), CwCore.PlanStats())); private set
    var segments by mutableStateOf(emptyList<CwCore.Segment>()); private set

    /**
     * 每个字的起止时间（ms），下标与 plan.items 对应。
     */
    var marks by mutableStateOf<List<CwCore.Mark>>(emptyList()); private set
    var totalMs by mutableStateOf(0.0); private set  // 总时长（ms）

    /**
     * Counts only hanzi and Morse items, so gaps do not count. This number is checked against
     * Version.CONFIRM_CHARS and Version.MAX_CHARS before playing or sending.
     */
    val voicedCount: Int get() = plan.stats.hanzi + plan.stats.morse

    // ─── 播放状态 ─
    var playing by mutableStateOf(false); internal set   // 正在播报
    var paused by mutableStateOf(false); internal set    // 已暂停，可从 positionMs 继续
    var positionMs by mutableStateOf(0.0); internal set  // 播放位置（ms）
    /**
     * -1 means no character has started yet; tickPosition sets it from a binary search over marks.
     */
    var curIdx by mutableStateOf(-1); internal set       // 当前字在 marks 中的索引
    var resultMsg by mutableStateOf(""); internal set

    /** 主按钮标签。优先级：发到电台（已暂停 / 发送中）> 本地播报（已暂停 / 播报中）> 待机。 */
    val mainLabel: String get() = when {
        txPaused -> "继续发送"
        txRunning -> "暂停"
        paused -> "继续播报"
        playing -> "暂停"
        deviceOk && !localPreviewOnly -> "发到电台"
        else -> "播报"
    }

    /**
     * True while sending, even after headphone playback has ended, so the button offers a pause
     * for the whole send.
     */
    val mainShowsPause: Boolean get() = (txRunning || (playing && !paused))
    /**
     * True in any of the four playback or send states; it is false only when idle.
     */
    val busy: Boolean get() = playing || paused || txRunning || txPaused

    // ─── 发到电台状态（USB）─
    var deviceText by mutableStateOf("电台：未连接"); private set
    var deviceOk by mutableStateOf(false); private set
    var txMsg by mutableStateOf(""); internal set
    var txRunning by mutableStateOf(false); private set
    /**
     * tickPosition clamps it to 0..txTotal. txStart sets txTotal to at least 1.
     */
    var txProgress by mutableStateOf(0); private set   // ms 进度
    var txTotal by mutableStateOf(0); private set      // 整篇 ms
    var txPaused by mutableStateOf(false); private set // 发送已暂停：保留进度，可续发
    // 仅本地预览（不控电台）：主按钮只走本地播报。
    var localPreviewOnly by mutableStateOf(false); private set

    // ── 静音（muted）：只关声音，播报与发送照常。
    var muted by mutableStateOf(false); private set

    // ── 临时提示（null = 无）。
    var toast by mutableStateOf<String?>(null); private set

    // ─── 二级面板开关 ────────────────────
    var showHelp by mutableStateOf(false); private set
    var showSettings by mutableStateOf(false); private set

    // ─── 长文保护的确认提示（300–2000 字）─────────────────────────
    var blocking by mutableStateOf<String?>(null); private set  // 非空 = 等待确认（confirmLongPlay / cancelBlocking）

    // ── 瞬断恢复：点快捷键「载入」立刻停当前播放，原文存这里。「恢复原文」把这份原文
    //    载回并从被打断的位置续播；点别的快捷键会覆盖它（只留最近一份）。
    private var resumeText: String = ""
    private var resumeLatin: Boolean = false
    /**
     * quickLoad copies positionMs here before stop() resets positionMs to 0.
     */
    private var resumeMark: Double = 0.0
    private var canResume: Boolean = false   // 有可恢复的现场（载入快捷键时置位）；修改文本即清
    /**
     * Hidden while playing or paused, so restoring cannot replace the text of a run that is still
     * in progress.
     */
    val canResumeOriginal: Boolean get() = canResume && !playing && !paused
    fun clearToast() { toast = null }
    /** 直接显示提示。 */
    fun notify(msg: String) { toast = msg }
    fun openHelp() { showHelp = true }
    fun closeHelp() { showHelp = false }
    fun openSettings() { showSettings = true }
    fun closeSettings() { showSettings = false }

    /**
     * Same effect as notify, kept private for internal messages.
     */
    private fun say(s: String) { toast = s }

    // ── 直接发报（按下 / 抬起即时控 USB 电键）──────────────

    /** 直接发报电键是否按下。 */
    var straightDown by mutableStateOf(false); private set

    // 直接发报的侧音；静音跟随 [muted]。
    private val straightTone = StraightKeyTone(
        SidetonePlayer.pickSampleRate(audioManager))

    /** 单线程执行器：直接发报的 USB 写入按顺序执行。 */
    private val keyExec: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "straight-key-usb").apply { isDaemon = true } }

    /**
     * Holds the job from the most recent startPlayback launch; each new start replaces it.
     */
    private val playJob: MutableState<Job?> = mutableStateOf(null)
    /**
     * Raised by stop() and onCleared, and cleared at the start of each startPlayback. It tells the
     * playback job that the run was stopped on purpose.
     */
    private val stopFlag = AtomicBoolean(false)
    /**
     * togglePause raises it just before player.stop(), so the playback job can tell a pause from a
     * stop.
     */
    internal val pauseFlag = AtomicBoolean(false)
    /**
     * txPause raises it. txResume polls until it drops, waiting at most 800 ms, and only then
     * reads txResumeFromMs.
     */
    internal val txPauseFlag = AtomicBoolean(false)

    /**
     * loadSettings must run first, so the stored muted value reaches both audio paths and
     * recompute uses the stored wpm and codeMode.
     */
    init {
        loadSettings()
        // 静音同步到耳机播放与直接发报两路。
        player.setMuted(muted)
        straightTone.muted = muted
        recompute()
    }

    // ── 设置读写 ────────────────────────────────────────────────

    private fun quickTextKey(i: Int, latin: Boolean) = "${if (latin) "quick_lat" else "quick"}${i + 1}"
    private fun quickNameKey(i: Int, latin: Boolean) = "${if (latin) "quick_lat_name" else "quick_name"}${i + 1}"

    /** 旧存档从 0 号位起存；槽 4 为空时整体后移一位到 1-4，并删掉 0 号位。只迁移一次。 */
    private fun migrateQuickKeys() {
        if (prefs.getBoolean("quick_keys_v2", false)) return
        val e = prefs.edit()
        for (prefix in listOf("quick", "quick_name", "quick_lat", "quick_lat_name")) {
            if (!prefs.contains("${prefix}0")) continue
            val slot4 = prefs.getString("${prefix}4", "") ?: ""
            if (slot4.isNotEmpty()) continue
            for (k in 4 downTo 1) e.putString("$prefix$k", prefs.getString("$prefix${k - 1}", "") ?: "")
            e.remove("${prefix}0")
        }
        e.putBoolean("quick_keys_v2", true).apply()
    }

    private fun loadSettings() {
        migrateQuickKeys()
        codeMode = prefs.getString("code_mode", Version.DEFAULT_CODE_MODE) ?: Version.DEFAULT_CODE_MODE
        // Any stored value other than the two known modes falls back to the default.
        if (codeMode != "standard" && codeMode != "short") codeMode = Version.DEFAULT_CODE_MODE
        wpm = prefs.getInt("wpm", Version.DEFAULT_WPM)
        freq = prefs.getInt("freq", Version.DEFAULT_FREQ)
        farnsworth = prefs.getFloat("farnsworth", Version.DEFAULT_FARNSWORTH.toFloat()).toDouble()
        // The stored farnsworth value is read and then always replaced, so the timing factor
        // passed to articleSegments is always 1.0.
        farnsworth = 1.0  // 固定为 1.0，忽略存档值
        gain = prefs.getFloat("gain", Version.DEFAULT_GAIN.toFloat()).toDouble()
        pttLeadMs = prefs.getInt("ptt_lead_ms", Version.DEFAULT_PTT_LEAD_MS)
        txLagS = prefs.getFloat("tx_lag_s", Version.DEFAULT_TX_LAG_S.toFloat()).toDouble()
        // Runs once. The first load without the flag discards the stored lag and uses the default,
        // then sets the flag.
        if (!prefs.getBoolean("keyer_direct_v2", false)) {
            // 一次性迁移：旧版保存的值重置为默认。
            txLagS = Version.DEFAULT_TX_LAG_S
            prefs.edit().putBoolean("keyer_direct_v2", true).apply()
        }
        // The clamp also covers a stored value outside 0–1 s. For example, a stored 1.4 loads as
        // 1.0.
        txLagS = txLagS.coerceIn(0.0, 1.0)
        // 恒 4 槽；空名回落在显示处（quickLabel）。
        quick1 = prefs.getString(quickTextKey(0, false), "") ?: ""
        quick2 = prefs.getString(quickTextKey(1, false), "") ?: ""
        quick3 = prefs.getString(quickTextKey(2, false), "") ?: ""
        quick4 = prefs.getString(quickTextKey(3, false), "") ?: ""
        quickName1 = prefs.getString(quickNameKey(0, false), "") ?: ""
        quickName2 = prefs.getString(quickNameKey(1, false), "") ?: ""
        quickName3 = prefs.getString(quickNameKey(2, false), "") ?: ""
        quickName4 = prefs.getString(quickNameKey(3, false), "") ?: ""

        quickLat1 = prefs.getString(quickTextKey(0, true), "") ?: ""
        quickLat2 = prefs.getString(quickTextKey(1, true), "") ?: ""
        quickLat3 = prefs.getString(quickTextKey(2, true), "") ?: ""
        quickLat4 = prefs.getString(quickTextKey(3, true), "") ?: ""
        quickLatName1 = prefs.getString(quickNameKey(0, true), "") ?: ""
        quickLatName2 = prefs.getString(quickNameKey(1, true), "") ?: ""
        quickLatName3 = prefs.getString(quickNameKey(2, true), "") ?: ""
        quickLatName4 = prefs.getString(quickNameKey(3, true), "") ?: ""
        // Loaded here; the init block then pushes it to the player and the straight-key tone.
        muted = prefs.getBoolean("muted", false)
        localPreviewOnly = prefs.getBoolean("local_preview_only", false)
    }

    /**
     * Writes only the main parameters and muted. Quick slots and local_preview_only are written by
     * their own handlers. apply() commits in the background.
     */
    private fun saveSettings() {
        prefs.edit()
            .putString("code_mode", codeMode)
            .putInt("wpm", wpm)
            .putInt("freq", freq)
            .putFloat("farnsworth", farnsworth.toFloat())
            .putFloat("gain", gain.toFloat())
            .putInt("ptt_lead_ms", pttLeadMs)
            .putFloat("tx_lag_s", txLagS.toFloat())
            .putBoolean("muted", muted)
            .apply()
    }

    /** 静音：只关声音，播报与发送照常。 */
    fun onMuteChange(on: Boolean) {
        // Returning on no change avoids a needless prefs write and a repeated toast.
        if (muted == on) return
        muted = on
        prefs.edit().putBoolean("muted", on).apply()
        // 同步到耳机播放与直接发报两路。
        // 静音只关声音，不影响发到电台时的实际键发。
        player.setMuted(on)
        straightTone.muted = on
        say(if (on) "已静音：立刻没声，播报与发送照常走。"
            else "已取消静音：声音立刻恢复。")
    }

    /** 「仅本地预览」：on = 主按钮只走本地播报，不控电台。持久化。 */
    fun onLocalPreviewChange(on: Boolean) {
        if (localPreviewOnly == on) return
        localPreviewOnly = on
        prefs.edit().putBoolean("local_preview_only", on).apply()
        // stopTx does not touch the player, so the headphones keep playing while the key is
        // released and sending stops.
        if (on && txRunning) {           // 正在发到电台则停（松键）
            stopTx(silent = true)
            txMsg = "已松键，改为仅本地播报（耳机继续）。"
        }
    }

    /** 主按钮：按当前状态续发 / 暂停 / 续播 / 发送 / 播报。 */
    fun mainAction() {
        // Mirrors mainLabel branch for branch. A paused run resumes through play(), which restarts
        // from positionMs.
        when {
            txPaused -> txResume()
            txRunning -> txPause()
            playing && !paused -> togglePause()
            paused -> play()
            deviceOk && !localPreviewOnly -> txStart()
            else -> play()
        }
    }

    /** 直接发报按下：按下 USB 电键。 */
    fun straightKeyDown() {
        // A repeated down event is ignored, so the device gets only one press per hold.
        if (straightDown) return                  // 已按住
        if (!deviceOk) return                     // 未连电台不处理
        // Any automated playback or send is stopped first, so the timeline and the hand-keyed
        // press do not both drive the key.
        if (playing || paused || txRunning || txPaused) stop()  // 先停掉播报 / 发送
        straightDown = true
        sendKeyToDevice(true)
    }

    /** 直接发报抬起：松开 USB 电键。 */
    fun straightKeyUp() {
        if (!straightDown) return
        straightDown = false
        sendKeyToDevice(false)
    }

    /**
     * Reads keyer at call time; with no keyer nothing is queued. Failures inside the USB write are
     * swallowed by runCatching. Key-up uses release() rather than setKey(false).
     */
    private fun sendKeyToDevice(on: Boolean) {
        val k = keyer ?: return
        keyExec.execute { runCatching { if (on) k.setKey(true) else k.release() } }
    }

    fun onCodeModeChange(m: String) {
        if (m == codeMode) return
        // The code mode changes how hanzi become Morse, so the plan must be rebuilt.
        codeMode = m; saveSettings()
        recompute()
    }

    /**
     * Timing depends on wpm, so the plan is rebuilt. Frequency and gain do not change timing, so
     * the next two handlers only update the straight-key tone. Headphone playback reads freq and
     * gain when it starts.
     */
    fun onWpmChange(v: Int) { wpm = v.coerceIn(Version.WPM_MIN, Version.WPM_MAX); saveSettings(); recompute() }
    fun onFreqChange(v: Int) { freq = v.coerceIn(300, 2000); saveSettings(); straightTone.freq = freq }
    fun onGainChange(v: Double) { gain = v.coerceIn(0.05, 1.0); saveSettings(); straightTone.gain = gain }
    fun onPttLeadChange(v: Int) { pttLeadMs = v.coerceIn(0, 3000); saveSettings() }
    fun onTxLagChange(v: Double) { txLagS = v.coerceIn(0.0, 1.0); saveSettings() }

    // ── 快捷键（恒 4 槽：i=0-3；中文 / 拉丁码各 4 槽独立，互不覆盖）──
    fun quickText(i: Int, latin: Boolean = false): String = if (latin) when(i) { 0 -> quickLat1; 1 -> quickLat2; 2 -> quickLat3; 3 -> quickLat4; else -> "" } else when(i) { 0 -> quick1; 1 -> quick2; 2 -> quick3; 3 -> quick4; else -> "" }
    fun quickLabel(i: Int, latin: Boolean = false): String {
        val n = if (latin) when(i) { 0 -> quickLatName1; 1 -> quickLatName2; 2 -> quickLatName3; 3 -> quickLatName4; else -> "" } else when(i) { 0 -> quickName1; 1 -> quickName2; 2 -> quickName3; 3 -> quickName4; else -> "" }
        // A blank name falls back to a 1-based label. Slot i = 2 shows 快捷3.
        return n.ifBlank { "快捷${i + 1}" }
    }
    /** 原始名字（空时不补「快捷n」）。 */
    fun quickRawName(i: Int, latin: Boolean = false): String = if (latin) when(i) { 0 -> quickLatName1; 1 -> quickLatName2; 2 -> quickLatName3; 3 -> quickLatName4; else -> "" } else when(i) { 0 -> quickName1; 1 -> quickName2; 2 -> quickName3; 3 -> quickName4; else -> "" }
    /**
     * Every edit is written to prefs at once; the message text is not changed and recompute is not
     * called.
     */
    fun onQuickChange(i: Int, s: String, latin: Boolean = false) { if (latin) { when(i) { 0 -> quickLat1 = s; 1 -> quickLat2 = s; 2 -> quickLat3 = s; 3 -> quickLat4 = s }; prefs.edit().putString(quickTextKey(i, latin), s).apply() } else { when(i) { 0 -> quick1 = s; 1 -> quick2 = s; 2 -> quick3 = s; 3 -> quick4 = s }; prefs.edit().putString(quickTextKey(i, latin), s).apply() } }
    /**
     * Names keep at most their first 4 characters, so "ABCDEF" is stored as "ABCD".
     */
    fun onQuickNameChange(i: Int, s: String, latin: Boolean = false) { val v = s.take(4); if (latin) { when(i) { 0 -> quickLatName1 = v; 1 -> quickLatName2 = v; 2 -> quickLatName3 = v; 3 -> quickLatName4 = v }; prefs.edit().putString(quickNameKey(i, latin), v).apply() } else { when(i) { 0 -> quickName1 = v; 1 -> quickName2 = v; 2 -> quickName3 = v; 3 -> quickName4 = v }; prefs.edit().putString(quickNameKey(i, latin), v).apply() } }

    /**
     * 载入第 i 条快捷语句（只载入，不自动播放）。
     * 正在播报 / 发送时先记下现场再停止，供「恢复原文」续播。
     */
    fun quickLoad(i: Int, latin: Boolean = latinMode) {
        val txt = quickText(i, latin)
        // The blank check runs before anything is stopped, so an empty slot leaves the current run
        // untouched.
        if (txt.isBlank()) { notify("「${quickLabel(i, latin)}」这条语句是空的，请先到「设置」里编辑。"); return }
        // 瞬断恢复：存原文、位置与模式，再停止。
        if (playing || paused || txRunning || txPaused) { resumeMark = positionMs; resumeText = if (latinMode) latinText else text; resumeLatin = latinMode; canResume = true; stop() }
        // 模式跟随快捷语句所属的一组
        latinMode = latin; if (latin) latinText = txt else text = txt
        recompute()
        positionMs = 0.0; curIdx = -1
        // These checks only set a message; loading never starts playback by itself.
        if (voicedCount <= 0) { resultMsg = "「${quickLabel(i, latin)}」没有可播的内容。"; return }
        if (voicedCount > Version.MAX_CHARS) { resultMsg = "「${quickLabel(i, latin)}」太长（$voicedCount 字，上限 2000），请点主界面「播报」手动处理。"; return }
        resultMsg = "已载入「${quickLabel(i, latin)}」（$voicedCount 字），点「$mainLabel」开始。"
    }

    // ── 文本编辑 ────────────────────────────────────────────────

    fun onTextChanged(t: String) {
        // Editing invalidates the saved quickLoad snapshot.
        text = t
        canResume = false   // 改了文本，恢复原文不再适用
        recompute()
    }

    /** 切换中文 / 拉丁码模式并重算。 */
    fun onLatinModeChange(latin: Boolean) {
        // Switching mode keeps both texts and any saved resume state; only the active plan
        // changes.
        if (latinMode == latin) return
        latinMode = latin
        recompute()
    }

    fun onLatinTextChanged(t: String) {
        latinText = t
        canResume = false   // 同 onTextChanged
        recompute()
    }

    fun loadSample() {
        // 按当前模式载入示例。
        if (latinMode) {
            latinText = SAMPLE_LATIN
            recompute()
            resultMsg = "已载入标准码示例，点「播报」试试。"
        } else {
            text = SAMPLE_ARTICLE
            recompute()
            resultMsg = "已载入示例，点「播报」试试。"
        }
    }

    fun clearText() {
        if (latinMode) { latinText = "" } else { text = "" }
        recompute()
    }

    /**
     * t.length counts UTF-16 characters, not voiced characters, so it can differ from voicedCount.
     */
    fun onFileLoaded(t: String, name: String) {
        if (latinMode) { latinText = t } else { text = t }
        recompute()
        resultMsg = "已载入 $name（${t.length} 字符），预检见上方。"
    }

    // ── 编译 / 调度 ──

    fun recompute() {
        if (latinMode) {
            // 拉丁码：直接按原文编排。
            val pl = CwCore.latinPlan(latinText)
            val (segs, mk) = CwCore.articleSegments(pl.items, wpm, farnsworth)
            plan = pl; segments = segs; marks = mk; totalMs = CwCore.segmentsDurationMs(segs)
            return
        }
        if (!TelegraphCode.isReady()) {
            // 电码本未就绪。
            val pl = CwCore.articlePlan(text, codeMode, NO_CODE)
            val (segs, mk) = CwCore.articleSegments(pl.items, wpm, farnsworth)
            plan = pl; segments = segs; marks = mk; totalMs = CwCore.segmentsDurationMs(segs)
            return
        }
        val pl = CwCore.articlePlan(text, codeMode, ::telegraphCharCode)
        val (segs, mk) = CwCore.articleSegments(pl.items, wpm, farnsworth)
        plan = pl; segments = segs; marks = mk; totalMs = CwCore.segmentsDurationMs(segs)
    }

    /**
     * 电码本加载完成后重算；仍未就绪则提示。
     */
    fun onCodebookReady() {
        recompute()
        if (!TelegraphCode.isReady()) resultMsg = "电码本加载失败，汉字将无法播报。"
    }

    /**
     * Any code mode other than "standard" is named 短码.
     */
    fun modeName(): String = if (codeMode == "standard") "标准码" else "短码"

    // ── 播放（耳机发声）────────────────────────────────────
    //
    // 长文保护：>300 字要确认，>2000 字拒播。

    fun play() {
        if (playing) return
        if (paused) { txMsg = ""; startPlayback(positionMs); return }  // 续播前清掉发送遗留的提示
        if (voicedCount <= 0 || totalMs <= 0.0) {
            resultMsg = "没有可播的内容：请先在当前页载入或粘贴报文。"; return
        }
        // 长文保护
        if (voicedCount > Version.MAX_CHARS) {
            resultMsg = "内容太长：$voicedCount 个发声字符（上限 2000），请分段或删减后再播。"
            return
        }
        if (voicedCount > Version.CONFIRM_CHARS) { blocking = "内容较长"; return }  // 等用户确认
        txMsg = ""
        startPlayback()
    }

    /**
     * 恢复原文：把存着的原文载回、从被打断的位置直接续播。
     */
    fun resumeOriginal() {
        if (playing || !canResume) return
        latinMode = resumeLatin
        if (resumeLatin) latinText = resumeText else text = resumeText
        recompute()
        // 一次性恢复：载回即清 canResume。
        val mk = resumeMark; canResume = false
        resultMsg = "已回到原报文，从 ${fmt(mk)} 继续。"
        startPlayback(fromMs = mk)
    }

    /** 确认长文后从头播放。 */
    fun confirmLongPlay() {
        blocking = null
        startPlayback()
    }

    fun cancelBlocking() {
        blocking = null
        resultMsg = "已取消播报（可删减内容后重试）。"
    }

    /**
     * The segments, freq and gain are copied into locals, so setting changes made after this call
     * do not affect the run already launched.
     */
    private fun startPlayback(fromMs: Double = 0.0) {
        // A stopped run may still be fading out: its stop latch is not for this run, which
        // retires the older one through the player's epoch.
        stopFlag.set(false); player.clearStop()
        pauseFlag.set(false)
        playing = true; paused = false
        curIdx = -1
        positionMs = fromMs
        resultMsg = "播报中…（${modeName()}，$wpm 字/分，${freq} Hz）" + if (muted) "（已静音，只发不放）" else ""
        val segs = segments; val f = freq.toDouble(); val g = gain
        // 每次新播放任务递增代号：旧任务结束时只在代号仍匹配时收尾。
        val mySeq = ++playSeq
        // finishPlayback renders on IO and then sets the state on the main dispatcher. playSeq and
        // the playing check stop a stale job from overwriting state set by a newer run or by stop().
        playJob.value = viewModelScope.launch { finishPlayback(mySeq, segs, f, g, fromMs) }
    }

    /** 把毫秒格式化为「秒:百分秒」。 */
    internal fun fmt(ms: Double): String = String.format("%d:%02d", (ms / 1000).toInt(), ((ms / 1000 - (ms / 1000).toInt()) * 100).toInt())

    /** 暂停 / 继续播报。 */
    fun togglePause() {
        if (playing) {
            if (paused) return
            pauseFlag.set(true)
            player.stop()
            resultMsg = "正在暂停…"
        } else if (paused) {
            startPlayback(fromMs = positionMs)
        }
    }

    /** 播放进度回调：更新位置、发送进度和当前字。 */
    internal fun tickPosition(elapsedMs: Double) {
        positionMs = elapsedMs
        if (txRunning) { txProgress = elapsedMs.toInt().coerceIn(0, txTotal); txMsg = "发送中… ${fmt(elapsedMs)} / ${fmt(totalMs)}" }
        val m = marks
        if (m.isEmpty()) return
        // 二分定「startMs<=e 的最后一索引」。
        var lo = 0; var hi = m.size - 1; var ans = -1
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            if (m[mid].startMs <= elapsedMs) { ans = mid; lo = mid + 1 } else hi = mid - 1
        }
        curIdx = ans
    }

    /** 停止播报与发送：松开电键、进度归零。 */
    fun stop() {
        val wasTx = txRunning || txPaused
        if (!playing && !paused && !wasTx) return
        stopTx(silent = true)   // 同时停发送（不出提示）
        stopFlag.set(true); pauseFlag.set(false); txPauseFlag.set(false); player.stop()
        playing = false; paused = false
        curIdx = -1; positionMs = 0.0; txResumeFromMs = 0.0
        resultMsg = if (wasTx) "已停止，电键已松开。" else "已停止。"
    }

    // ── USB 电台 ──

    /**
     * 播放任务代号：每次起播递增；任务结束时判「仍是自己这段」才收尾。
     */
    internal var playSeq = 0

    // 设备持有
    private var keyer: UsbKeyer? = null
    @Volatile private var wantAutoReconnect = false   // 拔出后置 true：插回时自动重连；连接流程结束后清零

    /**
     * USB lookup, opening and the info query run on IO; state is updated back on the view-model
     * scope. Each failure sets deviceOk false with its own message and stops there. A pending
     * permission request is awaited through awaitUsbPermission. The previous keyer is closed
     * before a new channel is opened.
     */
    fun connectDevice() {
        viewModelScope.launch {
            val dev = withContext(Dispatchers.IO) { UsbTransport.findDevice(app) }
            if (dev == null) {
                deviceOk = false
                deviceText = "电台：未连接"
                // With no device found, the old keyer is released on IO but remains assigned.
                withContext(Dispatchers.IO) { runCatching { keyer?.release() } }
                txMsg = ""
                return@launch
            }
            var granted = UsbTransport.hasPermission(app, dev)
            if (!granted) {
                if (!UsbTransport.requestPermission(app, dev)) {
                    deviceOk = false
                    deviceText = "电台：授权弹窗失败"
                    txMsg = "系统没有弹出授权框。再点一次「连接电台」；\n不行就退出软件重进。"
                    return@launch
                }
                deviceText = "电台：等授权…"
                txMsg = "系统弹出「允许访问 USB 设备」时点「确定」\n（可勾「默认用于该设备」，以后就不再弹）。"
                granted = withContext(Dispatchers.IO) { awaitUsbPermission() }
            }
            if (!granted) {
                deviceOk = false
                deviceText = "电台：授权未通过"
                txMsg = "授权被拒绝或等待超时。再点一次「连接电台」，\n在系统弹窗里选「确定」。"
                return@launch
            }
            keyer?.let { runCatching { it.close() } }
            keyer = null
            val chan = withContext(Dispatchers.IO) { UsbTransport.open(app, dev) }
            if (chan == null) {
                deviceOk = false
                deviceText = "电台：打不开设备"
                txMsg = "授权通过了，但打不开设备：\n· 关掉其它可能占用 CW Key 的程序再试\n· 拔掉重插，再点「连接电台」"
                return@launch
            }
            val k = UsbKeyer(chan)
            val info = withContext(Dispatchers.IO) { queryDeviceInfo(k) }
            if (info == null) {
                runCatching { k.close() }
                keyer = null
                deviceOk = false
                deviceText = "电台：未连接"
                txMsg = ""
                wantAutoReconnect = false
                return@launch
            }
            keyer = k
            deviceOk = true
            deviceText = "电台：已连接"
            txMsg = ""
            wantAutoReconnect = false
        }
    }

    /**
     * keyer is cleared first so no later call reaches the unplugged device. Bumping txSeq makes
     * any txStart coroutine give up. Release and close are launched as separate IO coroutines.
     * Headphone playback is not stopped here. straightDown is reset without sending anything.
     */
    fun onUsbDetached() {
        if (!deviceOk) return                 // 未连接 / 已拔：不重复处理
        txSeq++; playback?.abort(); playback = null
        val k = keyer; keyer = null
        // 后台松键、关闭设备
        viewModelScope.launch(Dispatchers.IO) { runCatching { k?.release() } }
        viewModelScope.launch(Dispatchers.IO) { runCatching { k?.close() } }
        txRunning = false; txPaused = false; txPauseFlag.set(false); straightDown = false
        txMsg = "电台已拔出，发送已停止（电键已松开）。插回设备会自动连上。"
        deviceOk = false; deviceText = "电台：已拔出"
        wantAutoReconnect = true              // 插回后自动重连
    }

    /**
     * Reconnects automatically only after onUsbDetached set wantAutoReconnect; otherwise it just
     * prompts the user.
     */
    fun onUsbAttached() {
        if (deviceOk) return
        if (wantAutoReconnect) { txMsg = ""; connectDevice() }
        else deviceText = "电台：已插入，点「连接电台」"
    }

    // ── 发到电台：按键时间线驱动 USB 电键，耳机同步播放 ──
    private var txSeq = 0
    @Volatile private var playback: KeyPlayback? = null
    internal var txResumeFromMs = 0.0

    /**
     * Flow: connect if needed, wait for the PTT lead, reset the player's clock, start headphone
     * playback, then run KeyPlayback on IO until it finishes. It ends early whenever txSeq has
     * moved on. It checks keyer.connected rather than deviceOk.
     */
    fun txStart(fromMs: Double = 0.0) {
        if (txRunning) return
        val myTx = ++txSeq
        viewModelScope.launch {
            if (keyer?.connected != true) {
                connectDevice()
                // 等连接，最多 20 秒
                var waited = 0
                // Polls every 200 ms, at most 100 times (20000 ms), and quits early if txSeq
                // changes meanwhile.
                while (keyer?.connected != true && waited < 20000) {
                    delay(200)
                    waited += 200
                    if (myTx != txSeq) return@launch
                }
                if (keyer?.connected != true) return@launch
            }
            if (myTx != txSeq) return@launch
            val k = keyer ?: return@launch
            // Rebuilt just before sending, so the latest text and settings are what gets keyed.
            recompute()
            val voiced = voicedCount
            if (voiced <= 0 || totalMs <= 0.0) {
                txMsg = "没有可发的内容：请先在当前页载入或粘贴报文。"
                return@launch
            }
            if (voiced > Version.MAX_CHARS) {
                txMsg = "内容太长：$voiced 个发声字符（上限 2000），请分段后再发。"
                return@launch
            }
            val evs = KeyTimeline.events(segments)
            if (evs.isEmpty()) {
                txMsg = "没有可发的内容。"
                return@launch
            }
            // A resume point past the end is clamped. For example, fromMs 5000 with totalMs 4000
            // starts at 4000.
            val startAt = fromMs.coerceIn(0.0, totalMs)
            txRunning = true
            txPaused = false
            txProgress = startAt.toInt()
            txTotal = totalMs.toInt().coerceAtLeast(1)
            txMsg = if (pttLeadMs > 0) "准备发送…（$pttLeadMs ms 后开始）"
                else if (startAt > 0.0) "准备续发…（从 ${fmt(startAt)} 起）"
                else "准备发送…"
            if (pttLeadMs > 0) delay(pttLeadMs.toLong())
            if (myTx != txSeq) return@launch
            // The clock is reset before playForTx, so the timeline and the headphones measure from
            // the same start.
            player.resetStartClock()
            if (!playForTx(startAt)) {
                // When no playback could start, the key is released before the send is reported as
                // cancelled.
                withContext(Dispatchers.IO) { runCatching { k.release() } }
                txRunning = false
                txMsg = "已取消发送（没有可播内容）。"
                return@launch
            }
            if (myTx != txSeq) return@launch
            txMsg = if (startAt > 0.0) "续发中… 从 ${fmt(startAt)} 起，电台与耳机同一个节奏"
                else "发送中… 电台与耳机同一个节奏"
            // The key timeline is timed from the headphone player's start clock, so the key follows
            // the same rhythm as the earphone. The lag is in ms: txLagS 0.3 gives 300.0 ms.
            val pb = KeyPlayback(k, evs, startWallProvider(), txLagS * 1000.0, startAt)
            playback = pb
            val ok = withContext(Dispatchers.IO) { runKeyPlayback(pb) }
            playback = null
            if (myTx != txSeq) return@launch
            // stopTx or txPause may already have cleared txRunning; the final message is written
            // only when this run ended by itself.
            if (txRunning) {
                txRunning = false
                txMsg = if (ok) "发送完毕，电键已松开。" else "发送已中止（设备可能断开了）。"
            }
        }
    }

    /** 为发送起耳机播放；最多等 400 ms 确认已在播。 */
    private suspend fun playForTx(fromMs: Double = 0.0): Boolean {
        // A running playback is restarted at fromMs (the new run supersedes it), so the key
        // timeline and the headphones share the new run's start clock.
        if (voicedCount <= 0 || totalMs <= 0.0) return false
        startPlayback(fromMs)
        for (i in 0 until 20) {
            if (playing) return true
            delay(20)
        }
        return playing
    }

    /**
     * Bumping txSeq retires any running txStart. The headphone player is not stopped, and
     * txResumeFromMs is kept.
     */
    fun stopTx(silent: Boolean = false) {
        txSeq++
        playback?.abort(); playback = null
        val k = keyer
        if (k != null) {
            // On the straight key's executor, so a key press made right after the stop lands after
            // this release.
            keyExec.execute { runCatching { k.release() } }
        }
        txRunning = false
        txPaused = false
        txPauseFlag.set(false)
        if (!silent) txMsg = "已停止发送，电键已松开。"
    }

    fun toggleTx() {
        if (txRunning) stopTx() else txStart()
    }

    fun txPause() {
        if (!txRunning || txPaused) return
        // Without headphone playback there is no position to pause at, so the send is stopped
        // outright.
        if (!playing) { stopTx(); return }
        // Bumping txSeq retires the running txStart. Raising txPauseFlag while clearing pauseFlag
        // marks this player.stop() as a send pause, not a local pause.
        txSeq++
        txRunning = false
        txPaused = true
        playback?.abort(); playback = null
        txPauseFlag.set(true)
        pauseFlag.set(false)
        txMsg = "正在暂停…（先松键）"
        player.stop()
    }

    /**
     * If the flag has not dropped within 40 polls of 20 ms, sending still resumes from whatever
     * txResumeFromMs holds.
     */
    fun txResume() {
        if (!txPaused) return
        txPaused = false
        txMsg = "准备续发…"
        viewModelScope.launch {
            // 等播放任务记下续发位置，最多 800 ms
            var waited = 0
            while (txPauseFlag.get() && waited < 800) {
                delay(20)
                waited += 20
            }
            txStart(txResumeFromMs)
        }
    }

    /** 把 ms 对齐到当前（或之后）第一个字的起点；跳过 gap 项。 */
    internal fun alignToCharStart(ms: Double): Double {
        val mk = marks; if (mk.isEmpty()) return 0.0
        if (ms >= totalMs - 0.5) return totalMs               // 已到末尾
        var idx = mk.indexOfFirst { it.endMs > ms + 0.5 }
        if (idx < 0) return totalMs
        while (idx < mk.size && plan.items[idx].kind == "gap") idx++   // 落在 gap 上就跳到下一个字
        if (idx >= mk.size) return totalMs
        return mk[idx].startMs.coerceIn(0.0, totalMs)
    }

    // ── 清理 ──────────────────────────────────

    override fun onCleared() {
        super.onCleared()
        playback?.abort(); playback = null
        stopFlag.set(true); player.stop()
        straightDown = false; straightTone.shutdown()
        val k = keyer; if (k != null) { runCatching { k.release() }; runCatching { k.close() } }   // 关前先松键
        keyer = null
        keyExec.shutdownNow()
    }

    /**
     * loadSample uses one of these depending on latinMode.
     */
    companion object {
        const val SAMPLE_ARTICLE =
            "中国无线电运动协会自一九八四年成立以来，一直致力于推动中国业余无线电运动的发展。" +
            "本机为中文电码播报器：把上面的中文自动转换成标准电码或短码播报出来。"
        const val SAMPLE_LATIN = "CQ CQ DE BA0XYZ BA0XYZ\nQTH CHENGDU, CHINA."
    }

}
