package com.talveto.cwbroadcast.core

/**
 * 版本信息与引擎默认参数。
 *
 * 试用期起点 = 构建日 (BUILD_ISO), 由 TrialGuard 校验。
 */
object Version {
    const val APP_NAME = "BG0XYZ 电码播报台"
    const val VERSION = "0.2.29"
    /**
     * Trial start. With TRIAL_DAYS = 7, this gives expiry 2026-10-31, and the app stays usable
     * through that day.
     */
    const val BUILD_ISO = "2026-10-24"
    const val TRIAL_DAYS = 7
    const val CHANNEL = "测试版"
    /** 出产公司 */
    const val COMPANY = "示例公司"
    /** 官网 */
    const val WEBSITE = "www.BG0XYZ.example"

    /**
     * Getter, so it is rebuilt from the constants on every read.
     */
    val fullVersion: String get() = "$COMPANY $CHANNEL v$VERSION"
    val subTitle: String get() = "构建 $BUILD_ISO · 试用期 $TRIAL_DAYS 天"
    /** 官网行: 固定前缀 + 站点 */
    const val WEBSITE_LINE = "官网：$WEBSITE"

    /** 到期日 = 构建日 + 试用天数 ("yyyy-MM-dd") */
    fun expireIso(): String = TrialGuard.fmtDate((TrialGuard.dateToDays(BUILD_ISO) ?: 0) + TRIAL_DAYS)

    // —— 作者信息: 呼号 = APP 名前缀 ——
    const val AUTHOR_CALLSIGN = "BG0XYZ"

    // —— 引擎默认参数 ——
    // 默认: 速度 20 WPM + 频率 700Hz + Farnsworth 1.0
    val DEFAULT_WPM: Int = 20
    val DEFAULT_FREQ: Int = 700
    val DEFAULT_FARNSWORTH: Double = 1.0
    val DEFAULT_CODE_MODE: String = "short"
    // 默认音量 50%
    val DEFAULT_GAIN: Double = 0.5

    // 单次字符上限 / 二次确认阈值 / 详情条数上限
    const val MAX_CHARS = 2000
    const val CONFIRM_CHARS = 300
    const val DETAIL_LIMIT = 200

    // 速度范围 (WPM)
    const val WPM_MIN = 5
    const val WPM_MAX = 100
    val DEFAULT_PTT_LEAD_MS: Int = 300
    val DEFAULT_TX_LAG_S: Double = 0.0
}
