package com.talveto.cwbroadcast.ui

import com.talveto.cwbroadcast.keyer.UsbTransport

// 阻塞等待用户的 USB 授权结果（使用默认超时）。
internal fun awaitUsbPermission(): Boolean = UsbTransport.awaitPermissionResult()
