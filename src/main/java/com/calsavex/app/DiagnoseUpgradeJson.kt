/*
 * Returns UpdateChecker's diagnosis string with the current version name and code spliced in
 * before its first "ok" key; if there is no such key, the string is unchanged.
 */
package com.calsavex.app

import com.calsavex.*
import com.calsavex.UpdateChecker.q

suspend fun MainActivity.diagnoseUpgradeJson(): String {
    val cur = versionCode()
    return UpdateChecker.diagnose(otaConfig, cur)
        .replaceFirst("\"ok\"", "\"current\":${q(versionName())},\"currentCode\":$cur,\"ok\"")
}
