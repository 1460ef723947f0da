package com.calsavex.app

/**
 * Same UpdateChecker call, config and versionCode as fetchOtaMeta.
 */
private suspend fun MainActivity.fetchPendingMeta(): OtaMeta =
    UpdateChecker.check(otaConfig, versionCode())
