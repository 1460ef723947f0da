package com.calsavex.app

/**
 * True only when PushPulse reports an in-app item still pending.
 */
private suspend fun MainActivity.hasPending(): Boolean = PushPulse.hasInAppPending(this)
