package com.calsavex.app

/**
 * Not suspend, so shouldPush runs synchronously on the caller's thread.
 */
private fun MainActivity.fetchPulse(): Pulse = PushPulse.shouldPush(
    this, otaConfig.otaBaseUrl, versionCode(), otaConfig.shareCode
)
