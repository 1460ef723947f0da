package com.calsavex.app

import com.calsavex.*

/**
 * True only when PushPulse reports an in-app item still pending.
 */
suspend fun MainActivity.hasPending(): Boolean = PushPulse.hasInAppPending(this)
