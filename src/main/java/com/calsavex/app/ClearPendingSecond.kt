package com.calsavex.app

/**
 * Same call as clearPendingFirst, but not private, so other files can call it.
 */
suspend fun MainActivity.clearPendingSecond() = PushPulse.clearInAppPending(this)
