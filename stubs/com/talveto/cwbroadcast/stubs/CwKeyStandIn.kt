/*
 * Stand-in for the USB CW Key (VID 0x1A86, PID 0xFE17), a device that is not rebuilt here. It plugs
 * the key, with its HID interface, into Robolectric's UsbManager, answers the system's permission
 * request, and sits below Android's UsbDeviceConnection, answering KeyerProto's 8-byte reports.
 * Register both shadows with @Config(shadows = [CwKeyUsbManager::class, CwKeyConnection::class]).
 */
package com.talveto.cwbroadcast.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import com.talveto.cwbroadcast.keyer.KeyerProto
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

object CwKeyStandIn {
    /** atMs is on the System.nanoTime clock in ms; appMs is the app's clock (SystemClock). */
    data class Edge(val atMs: Double, val on: Boolean, val appMs: Long = SystemClock.uptimeMillis())

    /** What the user answers in the permission dialog. */
    @Volatile var grantOnRequest = true
    /** Firmware version and serial that INFO reports. */
    @Volatile var firmware = KeyerProto.FW_VERSION
    @Volatile var serial = 0x00C0FFEEL
    @Volatile var plugged = false
        private set
    @Volatile var keyDown = false
        private set
    /** Every change of the key line. */
    val edges = CopyOnWriteArrayList<Edge>()
    private val replies = ConcurrentLinkedQueue<ByteArray>()

    val device: UsbDevice by lazy {
        val intf = UsbInterface(0, 0, "CW Key HID", UsbConstants.USB_CLASS_HID, 0, 0)
        intf.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1),
        ))
        val config = UsbConfiguration(1, "CW Key", 0x80, 50).apply { setInterfaces(arrayOf(intf)) }
        UsbDevice.Builder("/dev/bus/usb/001/002", KeyerProto.USB_VID, KeyerProto.USB_PID, 0, 0, 0,
            "BG0XYZ", "CW Key", "1.0", arrayOf(config), "0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "0001" })
    }

    private fun usbManager(ctx: Context) =
        Shadow.extract<ShadowUsbManager>(ctx.getSystemService(Context.USB_SERVICE) as UsbManager)

    /** Plugs the key in; with broadcast, the system's attached broadcast goes out too. */
    fun plug(broadcast: Boolean = false, permission: Boolean = false) {
        val ctx = RuntimeEnvironment.getApplication()
        usbManager(ctx).addOrUpdateUsbDevice(device, permission)
        plugged = true
        if (broadcast) ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Pulls the key out: the line drops, and the detached broadcast goes out. */
    fun unplug() {
        val ctx = RuntimeEnvironment.getApplication()
        usbManager(ctx).removeUsbDevice(device)
        plugged = false
        setKey(false)
        replies.clear()
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    private fun setKey(on: Boolean) {
        if (on == keyDown) return
        keyDown = on
        edges += Edge(System.nanoTime() / 1_000_000.0, on)
    }

    private fun reply(cmd: Int, b2: Int, b3: Int, b4: Int, b5: Int, b6: Int, b7: Int? = null): ByteArray {
        val r = KeyerProto.report(cmd, b2, b3, b4, b5, b6)
        r[KeyerProto.IDX_STATUS] = (b7 ?: KeyerProto.STA_OK).toByte()
        return r
    }

    /** One OUT report from the host. */
    internal fun receive(r: ByteArray) {
        if (r.size < KeyerProto.CFG_REPORT_LEN || r[KeyerProto.IDX_RID].toInt() != KeyerProto.CFG_REPORT_ID) return
        when (r[KeyerProto.IDX_CMD].toInt() and 0xff) {
            KeyerProto.CMD_KEY -> setKey(r[KeyerProto.IDX_KEY].toInt() != 0)
            KeyerProto.CMD_INFO -> {
                val s = serial
                val b = intArrayOf(KeyerProto.CMD_INFO, firmware, (s and 0xff).toInt(), (s shr 8 and 0xff).toInt(),
                    (s shr 16 and 0xff).toInt(), (s shr 24 and 0xff).toInt())
                val xor = b.fold(KeyerProto.INFO_XOR_SEED) { a, v -> a xor (v and 0xff) } and 0xff
                replies += reply(b[0], b[1], b[2], b[3], b[4], b[5], xor)
            }
            KeyerProto.CMD_STATUS -> replies += reply(KeyerProto.CMD_STATUS, 0, firmware, if (keyDown) 1 else 0, 0, 5)
        }
    }

    /** One IN report for the host, or null when the key has nothing to say. */
    internal fun send(): ByteArray? = replies.poll()

    fun reset() {
        grantOnRequest = true; firmware = KeyerProto.FW_VERSION; serial = 0x00C0FFEEL
        plugged = false; keyDown = false; edges.clear(); replies.clear()
    }
}

/** The system's permission dialog, answered as CwKeyStandIn.grantOnRequest says. */
@Implements(UsbManager::class)
class CwKeyUsbManager : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        // Answered at once, with no dialog and before this call returns, unlike Android, which
        // shows a dialog and sends pi only after the user answers.
        val granted = CwKeyStandIn.grantOnRequest
        if (granted) grantPermission(device)
        pi.send(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }
}

/** The key's end of the USB connection: OUT reports go to the key, IN reports come from it. */
@Implements(UsbDeviceConnection::class)
class CwKeyConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (!CwKeyStandIn.plugged) return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            CwKeyStandIn.receive(buffer.copyOfRange(offset, offset + length))
            return length
        }
        // timeout is ignored here: an IN read with nothing queued fails at once with -1, whereas
        // Android's bulkTransfer waits up to timeout ms for data.
        val r = CwKeyStandIn.send() ?: return -1
        val n = minOf(r.size, length)
        r.copyInto(buffer, offset, 0, n)
        return n
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)
}
