/*
 * Passes the hot-update part of meta to updateManager; a null hot part throws
 * NullPointerException.
 */
package com.calsavex.app

import com.calsavex.*
import java.io.File

/** 下载并应用热更新包 */
suspend fun MainActivity.downloadHotUpdate(meta: OtaMeta): File? {
    val hot = meta.hot!!
    return updateManager.downloadHotApply(hot)
}
