/*
 * Fetches the remote version-meta JSON over HttpURLConnection, parses it into an OtaMeta and
 * decides whether an update exists. checkDetailed runs the full path: it builds the URL with the
 * share code, refuses http when cleartext is off, appends a millisecond _nkts parameter, sends a
 * GET with no-cache headers, requires a 2xx code, then passes the body to parseMeta and compares
 * version codes. check wraps checkDetailed and keeps only a HasNew meta. fetchMeta repeats the
 * request but skips the comparison, and diagnose runs each stage separately and reports the result
 * as a JSON string built with q. The object keeps no state between calls, and every network method
 * blocks.
 */
package com.calsavex

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 升级检查：GET version-meta -> 解析 -> 判断。
 *
 * 纯 HttpURLConnection + org.json。
 *
 * JSON 里的 hot_* 字段为可选，hot_code 未填（或不大于 0）时 hot=null。
 *
 * 防缓存双保险：
 *  1. HTTP 头：UseCaches=false + Cache-Control no-cache + Pragma no-cache
 *  2. URL 加毫秒级时间戳参数（避免 CDN / 中间代理缓存）
 */
object UpdateChecker {

    /**
     * Connect and read timeouts in milliseconds, shared by the three network methods; a stall past
     * either one surfaces as SocketTimeoutException.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    /** 同步拉取并解析升级元数据；失败/无新版返回 null */
    fun check(config: OtaConfig, currentVersionCode: Long): OtaMeta? {
        // UpToDate and Failed both become null here, so callers of check cannot tell a failed
        // request from having no update; checkDetailed keeps that distinction.
        return when (val r = checkDetailed(config, currentVersionCode)) {
            is CheckResult.HasNew -> r.meta
            else -> null
        }
    }

    /** 把 version-meta JSON 文本解析为 OtaMeta（纯解析，供 checkDetailed 与 fetchMeta 复用）。 */
    fun parseMeta(config: OtaConfig, body: String): OtaMeta {
        // Throws JSONException on text that is not a JSON object. parseMeta does not catch it, so
        // fetchMeta and checkDetailed rely on their own catch blocks to turn it into null or
        // Failed.
        val j = JSONObject(body)

        // 热更新字段（可选，hot_code 未填或不大于 0 时视为无热更新）
        val hot: HotInfo? = run {
            // A missing hot_code reads as 0, and 0 or a negative value gives hot=null even when
            // hot_url is filled in.
            val hotCode = j.optLong("hot_code", 0L)
            if (hotCode <= 0L) null else HotInfo(
                hotCode = hotCode,
                hotUrl = OtaConfig.appendShareCode(j.optString("hot_url", ""), config.shareCode),
                hotSha256 = j.optString("hot_sha256", ""),
                hotSize = j.optLong("hot_size", 0L),
                hotMinShellCode = j.optLong("hot_min_shell_code", 0L),
                hotNote = j.optString("hot_note", "")
            )
        }

        // Every field falls back to an empty string, 0 or false when absent, so a body of {}
        // yields versionCode 0, which checkDetailed treats as up to date for any current code of 0
        // or more.
        return OtaMeta(
            version = j.optString("version", ""),
            versionCode = j.optLong("version_code", 0L),
            forceUpdate = j.optBoolean("force_update", false),
            downloadUrl = OtaConfig.appendShareCode(j.optString("download_url", ""), config.shareCode),
            sha256 = j.optString("hash_sha256", ""),
            size = j.optLong("size", 0L),
            minAppVersionCode = j.optLong("min_app_version_code", 0L),
            releaseNote = j.optString("release_note", ""),
            hot = hot
        )
    }

    /**
     * 只拉取并返回原始 OtaMeta（含 hot 字段）。
     * URL/请求构造与 checkDetailed 相同，但不做 versionCode 判定。
     * 阻塞，须后台线程调用；失败/异常返回 null。
     */
    fun fetchMeta(config: OtaConfig): OtaMeta? {
        // url/连接构造逻辑 = checkDetailed 的安全子集：仅取 meta，不做版本判定。
        val urlStr = OtaConfig.appendShareCode(OtaConfig.versionMetaUrl(config.otaBaseUrl), config.shareCode)
        // Returns null without sending a request when the URL is blank, or when it is http while
        // allowCleartext is false, the same gate checkDetailed uses but without a reason.
        if (urlStr.isBlank()) return null
        if (!config.allowCleartext && urlStr.startsWith("http://", ignoreCase = true)) return null

        var conn: HttpURLConnection? = null
        return try {
            // A URL with no '?' gets '?_nkts=<millis>' and one that already has a query gets
            // '&_nkts=<millis>', so each request has a distinct URL.
            val separator = if (urlStr.contains("?")) "&" else "?"
            val bustCache = "_nkts=" + System.currentTimeMillis()
            val freshUrl = "$urlStr${separator}$bustCache"
            val url = URL(freshUrl)
            // No requestMethod is set, so HttpURLConnection uses its default GET; redirects are
            // followed and local caching is off.
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = true
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Pragma", "no-cache")
                setRequestProperty("Accept", "application/json")
            }
            val code = conn.responseCode
            // Any non-2xx status yields null, and the finally block still disconnects after this
            // early return.
            if (code !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            parseMeta(config, body)
        } catch (_: Exception) {
            null
        } finally {
            // runCatching keeps a failing disconnect from replacing the value already being
            // returned.
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * 升级链路逐步诊断：把每一关都真跑一遍并结构化输出——
     * 明文策略 / DNS 解析 / HTTPS / HTTP 码 / 返回 JSON / 版本比较 / min_code 闸。
     * 阻塞，须后台线程调用。返回 JSON 字符串。
     */
    fun diagnose(config: OtaConfig, currentVersionCode: Long): String {
        // A blank URL is not rejected up front here, unlike in checkDetailed; the later stages are
        // left to handle it.
        val baseUrl = OtaConfig.versionMetaUrl(config.otaBaseUrl)
        val urlStr = OtaConfig.appendShareCode(baseUrl, config.shareCode)
        // t0 is taken before the DNS lookup, so the reported ms covers DNS plus the connection and
        // response, not the HTTP step alone.
        val t0 = System.currentTimeMillis()

        // ① 明文策略
        if (!config.allowCleartext && urlStr.startsWith("http://", ignoreCase = true)) {
            return "{\"ok\":false,\"stage\":\"策略\",\"url\":${q(urlStr)},\"http\":0," +
                "\"ms\":0,\"reason\":${q("配置已禁止明文(allow_cleartext=false)，但地址为 http —— 请改 https")}}"
        }

        // ② DNS
        var dns = "未知"
        // A DNS failure is only recorded in dns. The code still goes on to the HTTP step, and that
        // step's own exception decides the reported stage.
        try {
            val host = java.net.URI(urlStr).host
            java.net.InetAddress.getByName(host)
            dns = "解析成功($host)"
        } catch (e: Exception) {
            dns = "★解析失败：" + (e.message?.take(60) ?: e.javaClass.simpleName)
        }

        // ③ HTTP + 返回内容（URL 不加时间戳参数）
        var conn: HttpURLConnection? = null
        try {
            // This URL has no _nkts parameter, so the request goes to the exact configured
            // address.
            val url = URL(urlStr)
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                instanceFollowRedirects = true
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Pragma", "no-cache")
                setRequestProperty("Accept", "application/json")
            }
            val code = conn.responseCode
            val ms = System.currentTimeMillis() - t0
            if (code !in 200..299) {
                return "{\"ok\":false,\"stage\":\"HTTP\",\"url\":${q(urlStr)},\"dns\":${q(dns)}," +
                    "\"http\":$code,\"ms\":$ms," +
                    "\"reason\":${q("服务器返回 HTTP $code（若是 403/404，多半是微信/代理拦截或路径不对）")}}"
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // The body is read with JSONObject directly, not through parseMeta, so hot fields and
            // download URLs are never built. A parse error lands in the catch below and is
            // reported under stage 网络.
            val j = JSONObject(body)
            val latestName = j.optString("version", "")
            val latestCode = j.optLong("version_code", 0L)
            val minCode = j.optLong("min_app_version_code", 0L)

            // ④ 比较 & 是否弹窗
            val hasNew = latestCode > currentVersionCode
            val blocked = currentVersionCode < minCode   // 低于 min 时不会提示升级
            // blocked is checked before hasNew, the reverse of checkDetailed. With current 10,
            // latest 9 and min 12, diagnose reports blocked while checkDetailed returns UpToDate.
            val verdict = when {
                blocked -> "★你的版本低于服务端要求的最低版本（min=$minCode），服务端不会提示你升级"
                hasNew -> "★服务器有新版 $latestName，但界面没弹窗 ⇒ 这是 APP 侧问题，请截图给我"
                else -> "已是最新（服务端最新 $latestName）"
            }
            // Fields are joined by hand: strings pass through q, while numbers and booleans are
            // written raw as JSON literals.
            return "{\"ok\":true,\"stage\":\"完成\",\"url\":${q(urlStr)},\"dns\":${q(dns)}," +
                "\"http\":$code,\"ms\":$ms," +
                "\"latest\":${q(latestName)},\"latestCode\":$latestCode,\"minCode\":$minCode," +
                "\"hasNew\":$hasNew,\"blocked\":$blocked," +
                "\"reason\":${q(verdict)}}"
        } catch (e: Exception) {
            val ms = System.currentTimeMillis() - t0
            // Each exception type maps to its own reason, and messages are cut to 60 or 80
            // characters.
            val msg = when (e) {
                is java.net.UnknownHostException -> "★连不上升级服务器域名（DNS 解析失败）：" + (e.message?.take(60) ?: "")
                is javax.net.ssl.SSLException -> "★HTTPS 证书/握手失败：" + (e.message?.take(60) ?: "")
                is java.net.SocketTimeoutException -> "★连接超时（网络不通或服务器无响应）"
                else -> "★" + e.javaClass.simpleName + "：" + (e.message?.take(80) ?: "")
            }
            return "{\"ok\":false,\"stage\":\"网络\",\"url\":${q(urlStr)},\"dns\":${q(dns)}," +
                "\"http\":0,\"ms\":$ms,\"reason\":${q(msg)}}"
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * Wraps s as a JSON string literal. Backslashes are doubled before quotes are escaped, so the
     * backslash added for a quote is not doubled again: a"b becomes "a\"b", a\b becomes "a\\b",
     * and newlines become spaces.
     */
    internal fun q(s: String): String = "\"" +
        s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ") + "\""

    /**
     * 带结果明细：区分「已是最新」/「连不上服务器」，供设置页如实展示，
     * 避免把「检查失败」误当成「已是最新」。阻塞，须在后台线程调用。
     */
    fun checkDetailed(config: OtaConfig, currentVersionCode: Long): CheckResult {
        val baseUrl = OtaConfig.versionMetaUrl(config.otaBaseUrl)
        // 附分享码
        val urlStr = OtaConfig.appendShareCode(baseUrl, config.shareCode)
        // Failed carries reason text, so a blank address or a cleartext mismatch reaches the
        // settings screen as an explicit error rather than as up to date.
        if (urlStr.isBlank()) return CheckResult.Failed("升级地址为空")
        // 防误配：配置关了明文却给了 http（该走 https）—— 不请求，明确提示（同时免误发明文）
        if (!config.allowCleartext && urlStr.startsWith("http://", ignoreCase = true)) {
            return CheckResult.Failed("配置已禁止明文(allow_cleartext=false)，但地址为 http")
        }

        var conn: HttpURLConnection? = null
        return try {
            // 防缓存一：URL 加时间戳参数（CDN/中间代理不会命中缓存）
            val separator = if (urlStr.contains("?")) "&" else "?"
            val bustCache = "_nkts=" + System.currentTimeMillis()
            val freshUrl = "$urlStr${separator}$bustCache"
            val url = URL(freshUrl)
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                instanceFollowRedirects = true
                // 防缓存二：HTTP 协议头
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Pragma", "no-cache")
                setRequestProperty("Accept", "application/json")
            }
            // responseCode performs the connect and request. Network errors thrown here go to the
            // catch block, while a non-2xx status becomes Failed with the code.
            val code = conn.responseCode
            if (code !in 200..299) return CheckResult.Failed("服务器返回 HTTP $code")
            val meta = conn.inputStream.bufferedReader().use { it.readText() }.let { parseMeta(config, it) }

            when {
                // An equal or older server code matches first, so the min gate applies only when a
                // newer version exists. For example, current 100 and server 101 give HasNew with
                // min 0 but Failed with min 102.
                meta.versionCode <= currentVersionCode   -> CheckResult.UpToDate
                currentVersionCode < meta.minAppVersionCode ->
                    CheckResult.Failed("当前版本低于服务端最低要求(min=${meta.minAppVersionCode})")
                else -> CheckResult.HasNew(meta)
            }
        } catch (e: Exception) {
            // 抓真正原因（DNS 解析失败/证书/超时…），别统一吞成「网络不可用」让人无从下手
            val reason = when (e) {
                is java.net.UnknownHostException -> "域名解析失败：${e.message?.take(50) ?: ""}"
                is javax.net.ssl.SSLException    -> "HTTPS 握手失败：${e.message?.take(50) ?: ""}"
                is java.net.SocketTimeoutException -> "连接超时"
                else -> "${e.javaClass.simpleName}：${e.message?.take(60) ?: ""}"
            }
            // Every Exception, including a JSONException from parseMeta, ends as Failed instead of
            // propagating to the caller.
            CheckResult.Failed(reason)
        } finally {
            runCatching { conn?.disconnect() }
        }
    }
}
