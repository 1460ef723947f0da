package com.calsavex

/**
 * 服务器 pulse.json 中的推送脉冲。
 */
data class Pulse(
    val version: String,
    val versionCode: Long,
    val pulseAt: Long,
    val note: String,
    val force: Boolean,
)
