package com.calsavex.app

import com.calsavex.*

/**
 * Not suspend, so shouldPush runs synchronously on the caller's thread.
 */
fun MainActivity.fetchPulse(): Pulse? = PushPulse.shouldPush(
    this, otaConfig.otaBaseUrl, versionCode(), otaConfig.shareCode
)
