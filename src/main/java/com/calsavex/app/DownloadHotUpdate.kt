package com.calsavex.app

import java.io.File

/** 下载并应用热更新包 */
private suspend fun MainActivity.downloadHotUpdate(meta: OtaMeta): File =
    updateManager.downloadHotApply(meta.hot!!)
