package com.calsavex.app

import com.calsavex.*

/**
 * Clears the in-app pending state through PushPulse, with this activity as context.
 */
private suspend fun MainActivity.clearPendingFirst() = PushPulse.clearInAppPending(this)
