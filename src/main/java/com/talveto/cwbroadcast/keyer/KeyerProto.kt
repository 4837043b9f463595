/*
 * Builds and parses the fixed 8-byte configuration reports for the keyer device. Every request
 * starts with the report ID and a command byte. Slot, type, modifier, key and option bytes follow,
 * and the final byte is zero. parseInfo checks a device-info reply for length, command, XOR check
 * byte, firmware version and serial range.
 */
package com.talveto.cwbroadcast.keyer

object KeyerProto {
    const val USB_VID = 0x1A86
    const val USB_PID = 0xFE17

    const val CFG_REPORT_ID = 0x03
    const val CFG_REPORT_LEN = 8
    const val STA_OK = 0x00

    const val IDX_RID = 0
    const val IDX_CMD = 1
    const val IDX_SLOT = 2
    const val IDX_TYPE = 3
    const val IDX_MOD = 4
    const val IDX_KEY = 5
    const val IDX_OPT = 6
    const val IDX_STATUS = 7

    const val CMD_KEY = 0x30
    const val CMD_STATUS = 0x20
    const val CMD_INFO = 0x21
    const val CMD_DEFAULT = 0x15
    const val CMD_SET_SERIAL = 0x22

    const val STA_ERR_SLOT = 0x01
    const val STA_ERR_TYPE = 0x02
    const val STA_ERR_VALUE = 0x04

    const val MIN_FW_VERSION = 2
    const val FW_VERSION = 2

    const val WPM_MIN = 5
    const val WPM_MAX = 100

    const val INFO_XOR_SEED = 0xA5
    const val SERIAL_MIN = 1L
    const val SERIAL_MAX = 0xFFFFFFFEL

    /**
     * Each Int is cut to its low byte by toByte, so values above 255 wrap.
     */
    fun report(cmd: Int, slot: Int = 0, type: Int = 0, mod: Int = 0,
               key: Int = 0, opt: Int = 0): ByteArray =
        byteArrayOf(CFG_REPORT_ID.toByte(), cmd.toByte(), slot.toByte(), type.toByte(),
            mod.toByte(), key.toByte(), opt.toByte(), 0)

    /**
     * Key state travels in the key byte: 1 for down, 0 for up.
     */
    fun keyReport(on: Boolean): ByteArray =
        report(CMD_KEY, key = if (on) 1 else 0)

    fun statusReport(): ByteArray = report(CMD_STATUS)

    fun infoReport(): ByteArray = report(CMD_INFO)

    fun parseInfo(r: ByteArray?): DeviceInfo? {
        if (r == null || r.size < CFG_REPORT_LEN) return null
        val cmd = r[IDX_CMD].toInt() and 0xff; if (cmd != CMD_INFO) return null
        // In an info reply, byte 2 holds the firmware version, not a slot as in requests.
        val v = r[2].toInt() and 0xff
        // Little-endian serial in bytes 3..6
        val serial = (r[3].toLong() and 0xff) or ((r[4].toLong() and 0xff) shl 8) or
            ((r[5].toLong() and 0xff) shl 16) or ((r[6].toLong() and 0xff) shl 24)
        // Byte 7 carries the XOR of bytes 1..6 and the seed
        val want = (1..6).fold(INFO_XOR_SEED) { a, i -> a xor (r[i].toInt() and 0xff) } and 0xff
        val carried = r[7].toInt() and 0xff
        if (carried != want) return null
        if (v < MIN_FW_VERSION) return null
        // Both zero and 0xFFFFFFFF are rejected as serials.
        if (serial !in SERIAL_MIN..SERIAL_MAX) return null
        return DeviceInfo(fw = v, serial = serial)
    }

    data class DeviceInfo(val fw: Int, val serial: Long)
}
