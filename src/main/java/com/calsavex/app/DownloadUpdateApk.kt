/*
 * Hands the APK download for meta to updateManager, returning its File or null.
 */
package com.calsavex.app

import com.calsavex.*
import java.io.File

suspend fun MainActivity.downloadUpdateApk(meta: OtaMeta): File? =
    updateManager.downloadApk(meta)
