/*
 * Holds the update-check settings read from the raw ota_config JSON resource, plus two URL
 * helpers. load reads top-level keys and a nested check_policy object, falling back to a default
 * for any missing key, so a file without check_policy still yields a config. versionMetaUrl and
 * appendShareCode build request URLs from these values.
 */
package com.calsavex

import android.content.Context
import org.json.JSONObject

data class OtaConfig(
    /** OTA 存储根:version.json 所在目录 */
    val otaBaseUrl: String,
    /** API 根 */
    val apiBaseUrl: String,
    val currentChannel: String,
    val allowCleartext: Boolean,
    val wifiOnly: Boolean,
    val intervalHours: Long,
    val notifyRedDot: Boolean,
    /** 分享码; 空 = 不附加 */
    val shareCode: String,
) {
    companion object {
        /** version.json 地址 = otaBase + "/version.json" */
        fun versionMetaUrl(otaBaseUrl: String): String =
            if (otaBaseUrl.endsWith("/")) "${otaBaseUrl}version.json" else "$otaBaseUrl/version.json"

        /**
         * Malformed JSON makes the JSONObject constructor throw JSONException, and load does not
         * catch it.
         */
        fun load(context: Context): OtaConfig {
            val o = JSONObject(
                context.resources.openRawResource(R.raw.ota_config).bufferedReader().use { it.readText() }
            )
            val cp = o.optJSONObject("check_policy") ?: JSONObject()
            return OtaConfig(
                otaBaseUrl = o.optString("ota_base_url", ""),
                apiBaseUrl = o.optString("api_base_url", ""),
                currentChannel = o.optString("current_channel", "dev"),
                allowCleartext = o.optBoolean("allow_cleartext", false),
                wifiOnly = cp.optBoolean("wifi_only", false),
                intervalHours = cp.optLong("interval_hours", 6L),
                notifyRedDot = cp.optBoolean("notify_reddot", true),
                shareCode = o.optString("share_code", "").trim(),
            )
        }

        /**
         * 给 URL 拼分享码参数:
         * - url 含 "?" → ...&sharecode=CODE
         * - 不含 → ...?sharecode=CODE
         * - shareCode 空或 url 空 → 原样返回
         */
        fun appendShareCode(url: String, shareCode: String): String {
            val code = shareCode.trim()
            if (url.isBlank() || code.isEmpty()) return url
            // Example: "a/v.json?x=1" with code " AB " gives "a/v.json?x=1&sharecode=AB"; the code
            // is appended without URL encoding.
            val sep = if (url.contains("?")) "&" else "?"
            return "$url${sep}sharecode=$code"
        }
    }
}
