/*
 * Keeps the editor host in private SharedPreferences and normalises it on every write. syncNow
 * returns a fixed JSON string that marks sync as disabled and does nothing with its arguments.
 */
package com.calsavex

import android.content.Context
import android.content.SharedPreferences

/**
 * 笔记与编辑器的同步。
 *
 * 编辑器地址持久化到 SharedPreferences；[syncNow] 当前不做任何同步，
 * 直接返回禁用标记。
 */
object NoteSync {

    private const val ENABLED = false  // 同步开关，当前关闭

    private const val PREFS = "nk_editor_sync"
    private const val KEY_HOST = "editor_host"

    /** 默认编辑器地址 */
    const val DEFAULT_HOST = "192.168.2.4:3000"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getHost(context: Context): String =
        prefs(context).getString(KEY_HOST, DEFAULT_HOST) ?: DEFAULT_HOST

    fun setHost(context: Context, host: String) {
        var h = host.trim()
        // 去掉用户可能误带的协议头
        listOf("http://", "https://").forEach { if (h.startsWith(it)) h = h.substring(it.length) }
        h = h.trimEnd('/')
        if (h.isBlank()) h = DEFAULT_HOST
        prefs(context).edit().putString(KEY_HOST, h).apply()
    }

    /**
     * 同步笔记到编辑器。当前直接返回禁用标记，不发任何网络请求。
     */
    fun syncNow(
        context: Context,
        notes: NoteRepository,
        account: AccountManager,
    ): String {
        return """{"ok":false,"reason":"disabled"}"""
    }
}
