package com.calsavex.app

/**
 * Has PushPulse record this pulse as pushed, with this activity as context.
 */
private suspend fun MainActivity.markPushed(pulse: Pulse) =
    PushPulse.markPushed(this, pulse)
