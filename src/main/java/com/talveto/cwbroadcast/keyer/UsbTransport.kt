/*
 * Finds the keyer by vendor and product id, asks the user for access and opens its HID interface
 * as a Channel for report writes and reads. Permission takes two calls sharing one queue:
 * requestPermission registers a receiver once and raises the system dialog, then
 * awaitPermissionResult blocks until the broadcast's answer arrives or the timeout passes. Request
 * must come first, because it clears older answers.
 */
package com.talveto.cwbroadcast.keyer

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * CW Key 的 USB 主机通道：按 VID/PID 找设备、申请授权、打开 HID 接口，
 * 经中断端点收发 KeyerProto 的 8 字节报告。
 */
object UsbTransport {
    private const val ACTION_PERMISSION = "com.talveto.cwbroadcast.USB_PERMISSION"
    private const val IO_TIMEOUT_MS = 200
    const val PERMISSION_TIMEOUT_MS = 30_000L

    /** 授权弹窗的结果，由授权广播送来。 */
    private val permissionResults = LinkedBlockingQueue<Boolean>()
    /** The application context the permission receiver is registered with. */
    private var receiverContext: Context? = null

    private fun usb(ctx: Context) = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager

    private fun isCwKey(dev: UsbDevice) = dev.vendorId == KeyerProto.USB_VID && dev.productId == KeyerProto.USB_PID

    fun findDevice(ctx: Context): UsbDevice? = usb(ctx)?.deviceList?.values?.firstOrNull(::isCwKey)

    fun hasPermission(ctx: Context, dev: UsbDevice): Boolean = usb(ctx)?.hasPermission(dev) == true

    /** 弹出系统授权框；弹不出来返回 false。 */
    @Synchronized
    fun requestPermission(ctx: Context, dev: UsbDevice): Boolean = try {
        val app = ctx.applicationContext
        // The receiver is registered once per application context, compared by identity, so
        // repeated requests do not stack receivers.
        if (receiverContext !== app) {
            ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    permissionResults.offer(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                }
            }, IntentFilter(ACTION_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverContext = app
        }
        // Clearing here drops answers from earlier dialogs so the next await sees only this
        // request's result.
        permissionResults.clear()
        // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the broadcast, and
        // setPackage aims it at this app, which the non-exported receiver needs.
        val pi = PendingIntent.getBroadcast(app, 0, Intent(ACTION_PERMISSION).setPackage(app.packageName),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // A missing UsbManager throws here and, like any other exception, yields false.
        usb(app)!!.requestPermission(dev, pi)
        true
    } catch (_: Exception) { false }

    /** 阻塞等授权结果；超时算拒绝。 */
    fun awaitPermissionResult(timeoutMs: Long = PERMISSION_TIMEOUT_MS): Boolean =
        permissionResults.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: false

    /** 打开设备的 HID 接口；打不开返回 null。 */
    fun open(ctx: Context, dev: UsbDevice): Channel? {
        val mgr = usb(ctx) ?: return null
        // Uses the first HID interface having both an IN and an OUT endpoint; a failure to open or
        // claim returns null without trying later interfaces.
        for (i in 0 until dev.interfaceCount) {
            val intf = dev.getInterface(i)
            if (intf.interfaceClass != UsbConstants.USB_CLASS_HID) continue
            val eps = (0 until intf.endpointCount).map { intf.getEndpoint(it) }
            val epIn = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: continue
            val epOut = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: continue
            val conn = try { mgr.openDevice(dev) } catch (_: Exception) { null } ?: return null
            // force = true lets the claim detach a kernel driver bound to the interface; on
            // failure the connection is closed before returning.
            if (!conn.claimInterface(intf, true)) { conn.close(); return null }
            val label = dev.productName ?: dev.deviceName
            return Channel(conn, intf, epIn, epOut, label)
        }
        return null
    }

    /** 列出接着的 USB 设备给用户看。 */
    fun diagUsb(ctx: Context) {
        val mgr = usb(ctx)
        val devs = mgr?.deviceList?.values.orEmpty()
        // Each line shows vendor and product ids as four uppercase hex digits, then the name, a
        // mark for the keyer and the permission state.
        val text = if (devs.isEmpty()) "没有发现 USB 设备。" else "USB 设备：\n" + devs.joinToString("\n") {
            val mark = if (isCwKey(it)) "（CW Key）" else ""
            "%04X:%04X %s%s%s".format(it.vendorId, it.productId, it.productName ?: it.deviceName, mark,
                if (mgr?.hasPermission(it) == true) " 已授权" else " 未授权")
        }
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
    }

    class Channel(
        private val conn: UsbDeviceConnection,
        private val intf: UsbInterface,
        private val epIn: UsbEndpoint,
        private val epOut: UsbEndpoint,
        val deviceLabel: String,
    ) {
        @Volatile var closed = false
            private set

        /**
         * Succeeds only while open and only when the whole report goes out within the timeout.
         */
        @Synchronized
        fun write(report: ByteArray): Boolean =
            !closed && conn.bulkTransfer(epOut, report, report.size, IO_TIMEOUT_MS) == report.size

        @Synchronized
        fun read(): ByteArray? {
            if (closed) return null
            // Reads up to CFG_REPORT_LEN bytes; no bytes, from a timeout or an error, gives null,
            // otherwise a copy trimmed to what arrived.
            val buf = ByteArray(KeyerProto.CFG_REPORT_LEN)
            val n = conn.bulkTransfer(epIn, buf, buf.size, IO_TIMEOUT_MS)
            return if (n > 0) buf.copyOf(n) else null
        }

        @Synchronized
        fun close() {
            // Closing twice does nothing more, and a failing interface release is ignored so the
            // connection still closes.
            if (closed) return
            closed = true
            runCatching { conn.releaseInterface(intf) }
            conn.close()
        }
    }
}
