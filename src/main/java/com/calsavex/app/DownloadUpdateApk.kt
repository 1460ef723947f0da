package com.calsavex.app

import java.io.File

/**
 * Delegates to updateManager and returns the downloaded APK file.
 */
private suspend fun MainActivity.downloadUpdateApk(meta: OtaMeta): File =
    updateManager.downloadApk(meta)
