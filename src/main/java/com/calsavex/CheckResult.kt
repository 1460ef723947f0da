package com.calsavex

/**
 * 升级检查结果：有新版 / 已是最新 / 检查失败（带原因，供界面如实展示）。
 */
sealed class CheckResult {
    data class HasNew(val meta: OtaMeta) : CheckResult()
    object UpToDate : CheckResult()
    data class Failed(val reason: String) : CheckResult()
}
