package com.calsavex.app

import java.io.File

suspend fun MainActivity.downloadHotUpdate(meta: OtaMeta): File {
    // Callers must ensure meta.hot is set; null throws NullPointerException here.
    val hot = meta.hot!!
    return updateManager.downloadHotApply(hot)
}
