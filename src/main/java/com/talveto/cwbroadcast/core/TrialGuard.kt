/*
 * Decides at startup whether a time-limited trial may run, and returns a Result with a Reason, the
 * days left and the expiry date. check turns today and the build date into UTC day counts. It then
 * compares them with an anchor date kept in SharedPreferences as "date|signature", where the
 * signature is the first 16 hex digits of MD5 over the date plus SALT. The anchor only ever moves
 * forward, so a later clock set-back shows up as ROLLBACK.
 */
package com.talveto.cwbroadcast.core

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 试用期校验。
 *
 *  1. 到期日 = 构建日 (buildIso) + 试用天数。
 *  2. 锚点 = 最近一次启动的日期 (只增不减), 与 SALT 一起取 MD5 作签名, 存在 SharedPreferences 里。
 *  3. 三重防护: 签名错 -> TAMPERED; 今天 < 锚点(回拨) -> ROLLBACK;
 *     今天 > 到期日 -> EXPIRED。任一不过即停用。
 */
object TrialGuard {

    private const val SALT = "CWBroadcastTrialAnchor:v1"
    private const val PREFS = "cw_broadcast_trial"
    private const val KEY_ANCHOR = "trial_anchor"

    /** 开机时刻对应的墙钟 ms (由 initClock 校正) */
    private var BOOT_WALL_AT_INIT = System.currentTimeMillis()

    /** 当前墙钟 ms = 开机时刻墙钟 + 开机以来经过的毫秒数. */
    private fun nowWallMs(): Long {
        // Elapsed time comes from elapsedRealtime, which counts from boot and does not move when
        // the system clock is changed after initClock runs.
        return BOOT_WALL_AT_INIT + SystemClock.elapsedRealtime()
    }

    /** 重新计算开机时刻对应的墙钟 */
    fun initClock() {
        // check calls this first, so the boot offset matches the system clock at that moment.
        BOOT_WALL_AT_INIT = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    }

    /** Date -> 1970-01-01 (UTC) 起的天数 */
    fun daysSinceEpoch(date: Date): Int {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = date }
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        var days = 0L
        // Counts whole years, then whole months, then days. For 2024-03-02 that is 19723 days for
        // 1970–2023, plus 60 for January and February, plus 1, giving 19784.
        for (yy in 1970 until y) {
            days += if (isLeap(yy)) 366 else 365
        }
        for (mm in 1 until m) {
            days += daysInMonth(y, mm)
        }
        days += (d - 1)
        return days.toInt()
    }

    /**
     * Gregorian rule: 1900 is not a leap year, 2000 is.
     */
    private fun isLeap(y: Int): Boolean = (y % 4 == 0 && y % 100 != 0) || (y % 400 == 0)

    private fun daysInMonth(y: Int, m: Int): Int = when (m) {
        1, 3, 5, 7, 8, 10, 12 -> 31
        4, 6, 9, 11 -> 30
        else -> if (isLeap(y)) 29 else 28
    }

    /** 今天的 Date (按当前墙钟). */
    fun today(): Date = Date(nowWallMs())

    /** 天数 -> "yyyy-MM-dd" 字符串 */
    fun fmtDate(days: Int): String {
        val base = Date(0L)
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = base }
        cal.add(Calendar.DAY_OF_MONTH, days)
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(cal.time)
    }

    /** "yyyy-MM-dd" -> 天数 (null 表示非法格式). 按 UTC 日历计算 */
    fun dateToDays(s: String): Int? {
        val parts = s.split("-")
        if (parts.size != 3) return null
        val y = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        val d = parts[2].toIntOrNull() ?: return null
        // Only coarse range checks are made here. Calendar is lenient by default, so 2024-04-31
        // yields the day count of 2024-05-01.
        if (m !in 1..12 || d !in 1..31) return null
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // clear() resets the time fields so the date maps to UTC midnight.
        cal.clear()
        cal.set(y, m - 1, d)
        return daysSinceEpoch(cal.time)
    }

    private fun digest(dateStr: String): String {
        val md = MessageDigest.getInstance("MD5")
        val data = (dateStr + SALT).toByteArray(Charsets.UTF_8)
        // MD5 gives 32 hex digits, and only the first 16 are kept.
        return md.digest(data).joinToString("") { "%02x".format(it) }.substring(0, 16)
    }

    enum class Reason { OK, EXPIRED, ROLLBACK, TAMPERED }

    data class Result(
        val reason: Reason,
        /** 到期日 - 今天 = 剩余天数 (到期日未知时为 0) */
        val daysLeft: Int,
        val expireDate: String
    ) {
        val ok: Boolean get() = reason == Reason.OK

        val message: String get() = when (reason) {
            Reason.OK -> "试用期剩余 $daysLeft 天"
            Reason.EXPIRED -> "试用期已于 $expireDate 到期"
            Reason.ROLLBACK -> "检测到系统时间被回拨，已停止使用"
            Reason.TAMPERED -> "检测到试用记录被修改，已停止使用"
        }
    }

    /**
     * 启动校验. buildIso 形如 "yyyy-MM-dd"; trialDays 试用天数.
     *
     *  - 无锚点: 把今天存为锚点, 通过
     *  - 已有锚点走三重防护; 今天晚于锚点时把今天存为新锚点
     */
    fun check(ctx: Context, buildIso: String, trialDays: Int): Result {
        initClock()
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val todayStr = fmtDate(daysSinceEpoch(today()))
        val todayDays = daysSinceEpoch(today())
        val buildDays = dateToDays(buildIso)
        // A malformed buildIso leaves expireDays null, so EXPIRED never fires, daysLeft is 0 and
        // buildIso itself is shown as the expiry text.
        val expireDays = buildDays?.plus(trialDays)
        val expireIso = if (expireDays != null) fmtDate(expireDays) else buildIso
        val stored = prefs.getString(KEY_ANCHOR, null)

        fun result(r: Reason): Result =
            Result(r, if (expireDays != null) expireDays - todayDays else 0, expireIso)

        // An empty stored value counts as a first launch, the same as a missing one.
        if (stored.isNullOrEmpty()) {
            // 第一次启动: 把"今天"存为锚点
            prefs.edit().putString(KEY_ANCHOR, "$todayStr|${digest(todayStr)}").apply()
            return result(Reason.OK)
        }

        val sep = stored.indexOf('|')
        // sep <= 0 covers both a missing separator and an empty date part.
        if (sep <= 0) return result(Reason.TAMPERED)
        val storedDate = stored.substring(0, sep)
        val storedSig = stored.substring(sep + 1)
        if (digest(storedDate) != storedSig) {
            return result(Reason.TAMPERED)
        }
        // A correctly signed date that does not parse still reports TAMPERED.
        val sd = dateToDays(storedDate) ?: return result(Reason.TAMPERED)
        // Checks run in this order: tampering, then rollback, then expiry. With an anchor of day
        // 100 and today at day 99, the result is ROLLBACK even when the trial has also expired.
        if (todayDays < sd) return result(Reason.ROLLBACK)
        val exd = expireDays
        // The expiry day itself still passes. With expireDays 107, today 107 gives OK with
        // daysLeft 0, and today 108 gives EXPIRED with -1.
        if (exd != null && todayDays > exd) return result(Reason.EXPIRED)

        // 只增不减: 今天晚于锚点时把锚点前移到今天
        if (todayDays > sd) {
            // Writing only when today is later keeps the anchor monotonic and skips the write on
            // repeat launches within the same day.
            prefs.edit().putString(KEY_ANCHOR, "$todayStr|${digest(todayStr)}").apply()
        }
        return result(Reason.OK)
    }
}
