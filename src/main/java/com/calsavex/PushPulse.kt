/*
 * Fetches pulse.json from the OTA base URL, decides whether a fetched pulse is new enough to
 * notify about, and remembers what was notified in one private preference file. fetch is the only
 * network step. shouldPush compares its result with the stored timestamp and version code without
 * writing anything, so callers must call markPushed afterwards. markPushed also raises an in-app
 * pending flag, which is read and cleared separately from the dedup keys.
 */
package com.calsavex

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 推送脉冲拉取。
 *
 *  - [fetch] 拉 pulse.json（失败返回 null）
 *  - [shouldPush] 这次有新推送吗？（基于上次已推时间戳 / 版本号去重，避免反复通知）
 *  - [markPushed] 记录"已推过"
 *
 * 服务器非 2xx / 网断 / 超时，一律返回 null —— 不抛、不阻断。
 */
object PushPulse {

    private const val PREFS = "calsavex_push_pulse"
    private const val KEY_LAST = "lastPulseAt"
    private const val KEY_SEEN_VERSION = "lastPulseVersion"
    private const val KEY_SEEN_VERSION_CODE = "lastPulseVersionCode"

    /** "聊天页有未读新版本"标记（markPushed 写入，clearInAppPending 清除）。 */
    private const val KEY_INAPP_PENDING = "inAppPending"
    /**
     * Written together with KEY_INAPP_PENDING and removed when that flag is cleared, so
     * pendingInAppVersion then falls back to an empty string.
     */
    private const val KEY_INAPP_VERSION = "inAppVersion"

    /** 拉 pulse.json；失败 → null。连接超时 4s，读取超时 5s。 */
    fun fetch(otaBaseUrl: String, shareCode: String = ""): Pulse? {
        // A blank URL after appending the share code ends the fetch before any network call.
        val url = OtaConfig.appendShareCode(pulseUrl(otaBaseUrl), shareCode)
        if (url.isBlank()) return null
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 5000
                requestMethod = "GET"
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Pragma", "no-cache")
                setRequestProperty("Accept", "application/json")
            }
            val code = conn.responseCode
            // A non-2xx status returns null without reading the body; the finally block still
            // disconnects.
            if (code !in 200..299) return null
            val json = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val j = JSONObject(json)
            val at = j.optLong("pulse_at", 0L)
            // A missing, zero or negative pulse_at rejects the whole pulse, because shouldPush
            // dedups on this timestamp rising above the stored one, which defaults to 0.
            if (at <= 0L) return null
            Pulse(
                version = j.optString("version", ""),
                versionCode = j.optLong("version_code", 0L),
                pulseAt = at,
                note = j.optString("note", ""),
                force = j.optBoolean("force", false),
            )
        } catch (_: Exception) {
            // Malformed JSON, bad URLs, timeouts and I/O errors all end here as null.
            null
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * 这次应该触发通知吗？
     * 返回 pulse 的条件（任一满足即触发）：
     *  - pulse_at > 本机已推过的 pulseAt（新推送脉冲）
     *  - versionCode > 已推过的 versionCode（新版本号，跨脉冲兜底）
     *  - 且 versionCode > 当前装的版本（当前版本未知时不限制）
     * 返回 null：pulse.json 读不到、或全是旧的（已推过 / 已装新版）。
     * 副作用：无（记录由 markPushed 显式调用）。
     */
    fun shouldPush(ctx: Context, otaBaseUrl: String, currentVersionCode: Long = 0L, shareCode: String = ""): Pulse? {
        val pulse = fetch(otaBaseUrl, shareCode) ?: return null
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastAt = sp.getLong(KEY_LAST, 0L)
        val seenCode = sp.getLong(KEY_SEEN_VERSION_CODE, 0L)

        // Example: with stored lastAt 100 and seenCode 40, a pulse with pulseAt 100 and
        // versionCode 42 gives newPulse false and newVersion true. It is returned when the current
        // version is 41 and dropped when it is 42.
        val newPulse = pulse.pulseAt > lastAt              // 新推送脉冲
        val newVersion = pulse.versionCode > 0L && pulse.versionCode > seenCode      // 新版本号（跨脉冲兜底）
        if (!newPulse && !newVersion) return null
        // 已经装了 ≥ 这版 → 无需提醒
        if (currentVersionCode > 0L && pulse.versionCode <= currentVersionCode) return null
        // A server versionCode of 0 fails the installed-version check whenever the current code is
        // positive, so such a pulse is returned only when the current code is 0 or below.
        return pulse
    }

    /** 记录已推过此脉冲（不重复提醒）。写 pulseAt + versionCode，跨脉冲版本号去重。 */
    fun markPushed(ctx: Context, pulse: Pulse) {
        // apply writes to disk asynchronously, but later reads in this process see the values at
        // once. A negative versionCode is stored as 0, so it never exceeds the default seen value.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST, pulse.pulseAt)
            .putString(KEY_SEEN_VERSION, pulse.version)
            .putLong(KEY_SEEN_VERSION_CODE, pulse.versionCode.coerceAtLeast(0L))
            // 置位聊天页未读新版本标记
            .putBoolean(KEY_INAPP_PENDING, true)
            .putString(KEY_INAPP_VERSION, pulse.version)
            .apply()
    }

    // ── 聊天页"未读新版本"钩子 ──

    /** 有没有已推送但尚未处理的新版本？ */
    fun hasInAppPending(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_INAPP_PENDING, false)

    /** 读未读的新版本号。 */
    fun pendingInAppVersion(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_INAPP_VERSION, "").orEmpty()

    /** 清除未读标记。不动通知链路。 */
    fun clearInAppPending(ctx: Context) {
        // Only the in-app keys change; KEY_LAST and KEY_SEEN_VERSION_CODE stay, so shouldPush
        // still treats the pulse as already notified.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_INAPP_PENDING, false).remove(KEY_INAPP_VERSION).apply()
    }

    /** 已推过的版本号。 */
    fun seenVersionCode(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_SEEN_VERSION_CODE, 0L)

    /** 已推过的脉冲时间戳。 */
    fun seenPulseAt(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST, 0L)

    // OTA 根地址下的 pulse.json
    fun pulseUrl(otaBaseUrl: String): String {
        // Joins with exactly one slash, so "base" and "base/" both give "base/pulse.json". A
        // trailing double slash is left as it is.
        val endsWithSlash = otaBaseUrl.endsWith("/")
        return otaBaseUrl + (if (endsWithSlash) "pulse.json" else "/pulse.json")
    }
}
