/*
 * Draws the app's single Compose screen from CwViewModel state: either the settings page or a
 * scrolling main column with the straight key pinned beneath it, plus help and confirmation
 * dialogs drawn over both. Every control reads a view-model property and reports changes through a
 * view-model callback, so the screen recomposes as that state changes. latinMode switches the main
 * column between the Chinese and standard pages, choosing which text, check line and quick labels
 * appear.
 */
package com.talveto.cwbroadcast.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talveto.cwbroadcast.core.Version
import kotlin.math.roundToInt

/** 主界面：标题、两页报文、预检、播报、快捷语句、发到电台卡片与底部直键；设置页与对话框。 */
@Composable
fun MainScreen(vm: CwViewModel, expiryText: String, onOpenTxt: () -> Unit) {
    val ctx = LocalContext.current
    // 提示显示一次即清掉。
    LaunchedEffect(vm.toast) {
        vm.toast?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); vm.clearToast() }
    }
    // Settings replace the whole main column, straight key included, while the dialogs further
    // down are drawn on either page.
    if (vm.showSettings) {
        SettingsScreen(vm)
    } else {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the scrolling column all the height the straight key leaves, so the
            // key stays on screen however long the page grows.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(Version.APP_NAME, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    TextButton(onClick = vm::openHelp) { Text("帮助") }
                    TextButton(onClick = vm::openSettings) { Text("设置") }
                }
                // Tab 0 is the Chinese page and tab 1 the standard page; both tabs only flip
                // latinMode.
                TabRow(selectedTabIndex = if (vm.latinMode) 1 else 0) {
                    Tab(selected = !vm.latinMode, onClick = { vm.onLatinModeChange(false) }, text = { Text("中文电码") })
                    Tab(selected = vm.latinMode, onClick = { vm.onLatinModeChange(true) }, text = { Text("标准码") })
                }
                // Each page keeps its own text; the field shows and edits whichever page is
                // active.
                OutlinedTextField(
                    value = if (vm.latinMode) vm.latinText else vm.text,
                    onValueChange = if (vm.latinMode) vm::onLatinTextChanged else vm::onTextChanged,
                    label = { Text("报文") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onOpenTxt) { Text("打开 txt") }
                    OutlinedButton(onClick = vm::loadSample) { Text("示例") }
                    OutlinedButton(onClick = vm::clearText) { Text("清空") }
                }
                PreCheck(vm)
                PlayCard(vm)
                TxCard(vm)
            }
            StraightKey(vm)
        }
    }
    // Help opens from either page and receives the current code mode and the expiry text.
    if (vm.showHelp) HelpDialog(codeMode = vm.codeMode, expiryText = expiryText, onClose = vm::closeHelp)
    // A non-null blocking value is the dialog title; dismissing and Cancel both call
    // cancelBlocking, and only the confirm button calls confirmLongPlay.
    vm.blocking?.let { title ->
        AlertDialog(
            onDismissRequest = vm::cancelBlocking,
            confirmButton = { TextButton(onClick = vm::confirmLongPlay) { Text("确定播报") } },
            dismissButton = { TextButton(onClick = vm::cancelBlocking) { Text("取消") } },
            title = { Text(title) },
            text = { Text("共 ${vm.voicedCount} 个发声字符，确定要播报吗？") },
        )
    }
}

/* 预检：发声字数、时长、码制，以及电码本未收录的字 */
@Composable
private fun PreCheck(vm: CwViewModel) {
    // The standard page always uses international Morse, so only the Chinese page names its code
    // mode.
    val mode = if (vm.latinMode) "国际摩斯" else vm.modeName()
    // totalMs is shown in seconds to one decimal, e.g. 2460 ms gives 2.5.
    Text("预检：发声 ${vm.voicedCount} 字 · 时长 ${"%.1f".format(vm.totalMs / 1000)} 秒 · $mode", fontSize = 13.sp)
    val unknown = vm.plan.stats.unknown
    // The list holds each uncoded character once, so the red line appears only when some character
    // will just pause.
    if (unknown.isNotEmpty()) {
        Text("未收录（只停顿）：${HelpDialogSeparator(unknown)}", fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
    }
}

/* 播报卡片：当前字、主键与停止、结果、回到原报文、快捷按钮、静音 */
@Composable
private fun PlayCard(vm: CwViewModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // getOrNull hides the line when curIdx is -1, the value set when a run ends or a send
            // pauses, or lies past the plan's end.
            val item = vm.plan.items.getOrNull(vm.curIdx)
            if ((vm.playing || vm.paused) && item != null) {
                // A Chinese character shows its four digit codes separated by spaces; a Morse item
                // shows its single code.
                Text("当前：${item.text}  ${item.codes.joinToString(" ")}", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = vm::mainAction, modifier = Modifier.weight(1f)) { Text(vm.mainLabel) }
                OutlinedButton(onClick = vm::stop) { Text("停止") }
            }
            if (vm.resultMsg.isNotEmpty()) Text(vm.resultMsg, fontSize = 13.sp)
            if (vm.canResumeOriginal) TextButton(onClick = vm::resumeOriginal) { Text("回到原报文接着播") }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Four quick slots, 0 to 3, each labelled for the active page.
                for (i in 0 until 4) {
                    OutlinedButton(onClick = { vm.quickLoad(i) }, modifier = Modifier.weight(1f)) {
                        Text(vm.quickLabel(i, vm.latinMode), maxLines = 1)
                    }
                }
            }
            LabeledCheckbox("静音", vm.muted, vm::onMuteChange)
        }
    }
}

/* 发到电台：设备状态、连接 / 发送 / 停止、进度、仅本地试听、USB 诊断 */
@Composable
private fun TxCard(vm: CwViewModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(vm.deviceText, fontWeight = FontWeight.Bold)
            if (vm.txMsg.isNotEmpty()) Text(vm.txMsg, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = TxCardConnectAction(vm)) { Text("连接电台") }
                // Sending stays disabled until a device is ready, and the label follows txRunning.
                Button(onClick = TxCardToggleTxAction(vm), enabled = vm.deviceOk) { Text(if (vm.txRunning) "停止发送" else "发送") }
                OutlinedButton(onClick = TxCardStopTxAction(vm)) { Text("停止") }
            }
            // The bar appears while sending or paused mid-send, so a paused send still shows how
            // far it got.
            if (vm.txRunning || vm.txPaused) {
                LinearProgressIndicator(progress = TxProgressFraction(vm), modifier = Modifier.fillMaxWidth())
            }
            LabeledCheckbox("仅本地试听", vm.localPreviewOnly, vm::onLocalPreviewChange)
            TextButton(onClick = { vm.diagConnectedUsb() }) { Text("USB 诊断") }
        }
    }
}

/* 直键：整行宽，按住发报、松开即停；按下变红，没连电台是灰的 */
@Composable
private fun StraightKey(vm: CwViewModel) {
    // deviceOk both enables the key and picks its colour; the pressed red wins over the enabled
    // colour, and grey means no device.
    val enabled = vm.deviceOk
    val bg = when {
        vm.straightDown -> Color(0xFFD32F2F)
        enabled -> Color(0xFF1E3A5F)
        else -> Color(0xFFBDBDBD)
    }
    Box(
        Modifier.fillMaxWidth().height(64.dp).background(bg)
            .pointerInput(enabled) { detectTapGestures(onPress = StraightKeyPress(enabled, vm)::invoke) },
        contentAlignment = Alignment.Center,
    ) {
        Text(if (enabled) "直键（按住发报）" else "直键（未连接电台）", color = if (enabled) Color.White else Color(0xFF424242))
    }
}

@Composable
private fun LabeledCheckbox(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row carries the toggle and the checkbox has no handler of its own, so a tap anywhere on
    // the row flips the value exactly once.
    Row(Modifier.toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label)
    }
}

/* 设置页：码制、速度、频率、音量、发送参数与两套快捷语句 */
@Composable
private fun SettingsScreen(vm: CwViewModel) {
    val focus = LocalFocusManager.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("设置", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // 先收起输入焦点（和键盘）再离开设置页。
            TextButton(onClick = { focus.clearFocus(); vm.closeSettings() }) { Text("返回") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("码制")
            // These mode strings must match CwCore.hintTable, where only "standard" selects
            // five-element digits.
            for ((mode, name) in listOf("standard" to "标准码", "short" to "短码")) {
                Row(Modifier.selectable(vm.codeMode == mode, onClick = { vm.onCodeModeChange(mode) }), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = vm.codeMode == mode, onClick = null)
                    Text(name)
                }
            }
        }
        Text("速度 ${vm.wpm} WPM")
        // Slider positions are rounded to whole WPM between Version.WPM_MIN and Version.WPM_MAX.
        Slider(vm.wpm.toFloat(), { vm.onWpmChange(it.roundToInt()) }, valueRange = Version.WPM_MIN.toFloat()..Version.WPM_MAX.toFloat())
        Text("频率 ${vm.freq} Hz")
        Slider(vm.freq.toFloat(), { vm.onFreqChange(it.roundToInt()) }, valueRange = 300f..2000f)
        Text("音量 ${(vm.gain * 100).roundToInt()}%")
        // Gain runs from 0.05 to 1 and is labelled as a percentage, so 0.35 shows as 35%.
        Slider(vm.gain.toFloat(), { vm.onGainChange(it.toDouble()) }, valueRange = 0.05f..1f)
        Text("发送参数", fontWeight = FontWeight.Bold)
        Text("起发延时 ${vm.pttLeadMs} ms")
        // This slider spans 0 to 3000 ms; the label shows the stored value.
        Slider(vm.pttLeadMs.toFloat(), PttLeadChangeAction(vm), valueRange = 0f..3000f)
        Text("发报延时 ${"%.2f".format(vm.txLagS)} 秒")
        // txLagS is held in seconds but this slider works in milliseconds, 0 to 1000, so up to one
        // second; the label shows two decimals, e.g. 0.25.
        Slider((vm.txLagS * 1000).toFloat(), TxLagChangeAction(vm), valueRange = 0f..1000f)
        Text("快捷语句", fontWeight = FontWeight.Bold)
        // One card per page, false for Chinese and true for standard, each with four name and text
        // pairs edited by slot index.
        for ((latin, title) in listOf(false to "中文电码页", true to "标准摩斯电码页")) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(10.dp)) {
                    Text(title, fontWeight = FontWeight.Bold)
                    for (i in 0 until 4) {
                        OutlinedTextField(
                            value = vm.quickRawName(i, latin), onValueChange = { vm.onQuickNameChange(i, it, latin) },
                            label = { Text("名称${i + 1}（最多 4 字）") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = vm.quickText(i, latin), onValueChange = { vm.onQuickChange(i, it, latin) },
                            label = { Text("语句${i + 1}") }, modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
        }
    }
}
