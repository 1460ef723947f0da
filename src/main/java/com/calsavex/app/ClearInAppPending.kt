package com.calsavex.app

import com.calsavex.*

/**
 * Same call as clearPendingFirst, but not private, so other files can call it.
 */
suspend fun MainActivity.clearInAppPending() = PushPulse.clearInAppPending(this)
