package com.calsavex.app

import com.calsavex.*

/**
 * Has PushPulse record this pulse as pushed, with this activity as context.
 */
suspend fun MainActivity.markPushed(pulse: Pulse) =
    PushPulse.markPushed(this, pulse)
