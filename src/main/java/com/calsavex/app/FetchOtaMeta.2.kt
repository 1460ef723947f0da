package com.calsavex.app

/**
 * Null from UpdateChecker.fetchMeta is returned as-is; callers must handle it.
 */
suspend fun MainActivity.fetchOtaMeta(): OtaMeta? =
    UpdateChecker.fetchMeta(otaConfig)
