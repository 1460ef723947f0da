package com.calsavex

/**
 * 热更信息：版本号、下载地址、SHA-256、大小、最低壳版本与说明。
 */
data class HotInfo(
    val hotCode: Long,
    val hotUrl: String,
    val hotSha256: String,
    val hotSize: Long,
    val hotMinShellCode: Long,
    val hotNote: String = "",
)
