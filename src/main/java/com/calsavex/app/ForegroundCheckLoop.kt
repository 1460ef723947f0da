/*
 * Loops forever: it waits 900000 ms, which is 15 minutes, then runs reliableForegroundCheck with
 * the current time; only cancelling the coroutine, which makes delay throw, ends it.
 */
package com.calsavex.app

import com.calsavex.*
import kotlinx.coroutines.delay

/** 前台每 15 分钟再查一次 */
suspend fun MainActivity.foregroundCheckLoop() {
    while (true) {
        delay(900000L)
        reliableForegroundCheck(System.currentTimeMillis())
    }
}
