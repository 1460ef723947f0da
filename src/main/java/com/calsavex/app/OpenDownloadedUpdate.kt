package com.calsavex.app

import com.calsavex.*

/**
 * Any exception from openExternal yields false instead of propagating to callers.
 */
suspend fun MainActivity.openDownloadedUpdate(meta: OtaMeta): Boolean =
    runCatching { media.openExternal(meta.downloadUrl) }.getOrDefault(false)
