/*
 * MainActivity gates the app on a trial check, then connects a CwViewModel to the Compose screen,
 * a plain-text file picker and USB attach/detach broadcasts. The vm field stays null when the
 * trial fails, so the receiver, the picker callback, onStop and onDestroy all do nothing in that
 * case. The codebook is loaded on the IO dispatcher before onCodebookReady is called on the main
 * thread. readTextFile takes the display name and raw bytes from the content resolver, then tries
 * charsets in order until one decodes without replacement characters.
 */
package com.talveto.cwbroadcast.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.talveto.cwbroadcast.core.TelegraphCode
import com.talveto.cwbroadcast.core.Version
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 入口：先过试用期校验，不通过只显示原因；通过后建 ViewModel、接上打开 txt、电码本与 USB 插拔。
 */
class MainActivity : ComponentActivity() {

    /**
     * Null until the trial passes; every callback reads it with ?. or an early return.
     */
    private var vm: CwViewModel? = null

    /** 电台设备插入 / 拔出。 */
    private val usbReceiver = object : BroadcastReceiver() {
        // Only the two USB actions that the filter registers reach this branch; any other action
        // is ignored.
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> vm?.onUsbAttached()
                UsbManager.ACTION_USB_DEVICE_DETACHED -> vm?.onUsbDetached()
            }
        }
    }

    private val openTxt = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val v = vm ?: return@registerForActivityResult
        // A null uri means the user cancelled the picker, so nothing is reported.
        if (uri == null) return@registerForActivityResult
        // err is empty whenever text is non-null, so notify only receives a real message.
        val (text, name, err) = readTextFile(this, uri)
        if (text != null) v.onFileLoaded(text, name) else v.notify(err)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as CwApp
        val trial = app.checkTrial()
        if (!trial.ok) {
            setContent {
                MaterialTheme {
                    Surface(Modifier.fillMaxSize()) {
                        Box(Modifier.padding(24.dp), contentAlignment = Alignment.Center) { Text(trial.message) }
                    }
                }
            }
            // Returning here skips ViewModel creation and receiver registration.
            return
        }
        // The factory runs only when this activity's store has no CwViewModel yet, so after a
        // rotation the existing model is reused.
        val model = ViewModelProvider(this, viewModelFactory { initializer { CwViewModel(app) } })[CwViewModel::class.java]
        vm = model
        // CwApp 已在后台加载电码本；这里等它完成（并发调用会等第一次结束）再重算。
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { TelegraphCode.load(app) }
            model.onCodebookReady()
        }
        val usbFilter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply { addAction(UsbManager.ACTION_USB_DEVICE_DETACHED) }
        // USB attach/detach broadcasts come from the system, and ContextCompat requires an
        // explicit exported or not-exported flag.
        ContextCompat.registerReceiver(this, usbReceiver, usbFilter, ContextCompat.RECEIVER_EXPORTED)
        val expiryText = "有效期至 ${Version.expireIso()}（${trial.message}）"
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // The callback opens the system document picker filtered to text/plain; its
                    // result arrives in openTxt.
                    MainScreen(model, expiryText) { openTxt.launch(arrayOf("text/plain")) }
                }
            }
        }
    }

    /** 切后台、锁屏时松开直键。 */
    override fun onStop() {
        super.onStop()
        vm?.straightKeyUp()
    }

    override fun onDestroy() {
        // The receiver was registered only on the path that sets vm; unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        if (vm != null) unregisterReceiver(usbReceiver)
        super.onDestroy()
    }
}

/** 从 URI 读取文本文件（兼容编码），返回 (文本|null, 文件名, 错误信息) */
fun readTextFile(ctx: android.content.Context, uri: android.net.Uri): Triple<String?, String, String> {
    // This fallback name is kept when the query returns no row, has no display-name column, or
    // holds a null value there.
    var name = "文件"
    try {
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (i >= 0) name = c.getString(i) ?: name
            }
        }
    } catch (e: Exception) {
        return Triple(null, name, "读取失败：${e.message}")
    }
    // use closes the stream; a null from openInputStream leads to the "cannot open" error.
    val raw = try { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (e: Exception) {
        return Triple(null, name, "读取失败：${e.message}")
    } ?: return Triple(null, name, "读取失败：无法打开")
    // 编码回落：UTF-8 失败则按 GBK → GB18030 → BIG5 尝试
    val encodings = listOf("UTF-8", "GBK", "GB18030", "BIG5")
    var text: String? = null
    try {
        // UTF-8 decoding replaces malformed bytes with U+FFFD instead of throwing, so that
        // character is the failure signal.
        val s = String(raw, Charsets.UTF_8); if (!s.contains('\uFFFD')) text = s
    } catch (_: Exception) {}
    if (text == null) {
        // drop(1) skips UTF-8, which was already tried above.
        for (enc in encodings.drop(1)) {
            try {
                // forName throws if the device lacks the charset; the catch moves on to the next
                // one.
                val s = String(raw, java.nio.charset.Charset.forName(enc))
                if (!s.contains('\uFFFD')) { text = s; break }
            } catch (_: Exception) {}
        }
    }
    // If every charset leaves replacement characters, the UTF-8 result is kept with them rather
    // than returning an error.
    if (text == null) text = String(raw, Charsets.UTF_8)
    // Only a leading byte-order mark is removed; the empty error string marks success.
    return Triple(text.removePrefix("\uFEFF"), name, "")  // 去 BOM
}
