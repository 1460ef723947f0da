/*
 * Describes one update release; releaseNoteHint turns every run of whitespace in the note into one
 * space and caps its length for display.
 */
package com.calsavex

data class OtaMeta(
    val version: String,
    val versionCode: Long,
    val forceUpdate: Boolean,
    val downloadUrl: String,
    val sha256: String,
    val size: Long,
    val minAppVersionCode: Long,
    val releaseNote: String = "",  // 更新说明
    val hot: HotInfo? = null,      // 热更信息, 可为 null
) {
    /** 单行摘要, 超出 maxLen 截断并加省略号; 为空时返回默认文案 */
    fun releaseNoteHint(maxLen: Int = 300): String {
        val one = releaseNote.replace(Regex("\\s+"), " ").trim()
        if (one.isEmpty()) return "本次更新包含功能优化与问题修复。"
        // take(maxLen) plus the ellipsis gives maxLen+1 characters.
        return if (one.length <= maxLen) one else one.take(maxLen) + "…"
    }
}
