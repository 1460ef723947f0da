package com.calsavex.app

/**
 * Checks for an update using otaConfig and the running build's versionCode.
 */
private suspend fun MainActivity.fetchOtaMeta(): OtaMeta =
    UpdateChecker.check(otaConfig, versionCode())
