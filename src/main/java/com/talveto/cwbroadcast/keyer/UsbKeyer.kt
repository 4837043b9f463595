/*
 * Drives the keyer over a USB channel as a KeySink; each call writes one request report, and
 * status and info then read one reply. Channel exceptions become false or null, and close unkeys
 * before closing the channel.
 */
package com.talveto.cwbroadcast.keyer

class UsbKeyer(private val chan: UsbTransport.Channel) : KeySink {
    val connected get() = !chan.closed
    val label get() = chan.deviceLabel

    override fun setKey(on: Boolean): Boolean =
        try { chan.write(KeyerProto.keyReport(on)) } catch (_: Exception) { false }

    fun release() {
        runCatching { chan.write(KeyerProto.keyReport(false)) }
    }

    fun status(): Status? = try {
        chan.write(KeyerProto.statusReport())
        // Replies shorter than 8 bytes yield null; bytes 3..6 fill the four fields.
        chan.read()?.takeIf { it.size >= KeyerProto.CFG_REPORT_LEN }
            ?.let { Status(it[3].toInt() and 0xff, it[4].toInt() and 0xff,
                it[5].toInt() and 0xff, it[6].toInt() and 0xff) }
    } catch (_: Exception) { null }

    fun info(): KeyerProto.DeviceInfo? = try {
        chan.write(KeyerProto.infoReport())
        KeyerProto.parseInfo(chan.read())
    } catch (_: Exception) { null }

    fun close() {
        release()
        chan.close()
    }

    data class Status(val version: Int, val pinLevels: Int, val rawInputs: Int, val debounce: Int)

    class KeyerException(message: String) : Exception(message)
}
