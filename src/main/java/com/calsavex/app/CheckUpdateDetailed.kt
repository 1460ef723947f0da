package com.calsavex.app

import com.calsavex.*

/**
 * Passes the installed versionCode and otaConfig straight to UpdateChecker.checkDetailed.
 */
suspend fun MainActivity.checkUpdateDetailed(): CheckResult =
    UpdateChecker.checkDetailed(otaConfig, versionCode())
