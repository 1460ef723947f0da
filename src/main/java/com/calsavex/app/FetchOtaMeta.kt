package com.calsavex.app

import com.calsavex.*

/**
 * Null from UpdateChecker.fetchMeta is returned as-is; callers must handle it.
 */
suspend fun MainActivity.fetchOtaMeta(): OtaMeta? =
    UpdateChecker.fetchMeta(otaConfig)
