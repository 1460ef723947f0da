package com.calsavex.app

import com.calsavex.*

/**
 * Checks for an update using otaConfig and the running build's versionCode.
 */
suspend fun MainActivity.fetchPendingMeta(): OtaMeta? =
    UpdateChecker.check(otaConfig, versionCode())
