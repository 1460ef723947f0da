/*
 * At process start, installs a default uncaught-exception handler that logs and drops crashes
 * matching a fixed list of lowercase hints and passes every other crash to the handler installed
 * before it. onCreate installs the guard once. The installed lambda asks isThirdPartySdkThread,
 * which joins thread and throwable details into one lowercase text and checks it against
 * SDK_HINTS. Main-thread crashes are never dropped.
 */
package com.calsavex

import android.app.Application
import android.util.Log

/**
 * Application 入口。
 *
 * 启动时给第三方广告 SDK 后台线程的未捕获异常装兜底。
 */
class NkApp : Application() {

    override fun onCreate() {
        super.onCreate()
        installSdkCrashGuard()
    }

    /**
     * 替换默认的未捕获异常处理器：
     * 来自第三方 SDK 后台线程的异常只打日志后吞掉；
     * 其余异常交回原来的默认处理器（没有则不处理）。
     */
    private fun installSdkCrashGuard() {
        // The previous handler is captured before it is replaced, so non-matching crashes still
        // reach it; when it is null, those crashes are neither logged nor rethrown here.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread: Thread, e: Throwable ->
            if (isThirdPartySdkThread(thread, e)) {
                Log.w(TAG, "third-party sdk background thread '${thread.name}' " +
                    "error swallowed: ${e.message}")
                // 吞掉，不转给原处理器
            } else {
                // 其余崩溃交给原处理器
                defaultHandler?.uncaughtException(thread, e)
            }
        }
    }

    /**
     * 判断异常是否来自第三方 SDK 后台线程。规则：
     *  - 主线程一律返回 false；
     *  - 线程名、异常类名与消息、最多 4 层 cause 的类名与消息、
     *    前 12 帧堆栈的类名拼成小写串，含 [SDK_HINTS] 任一关键字即为 true。
     */
    private fun isThirdPartySdkThread(thread: Thread, t: Throwable): Boolean {
        // 主线程绝不吞
        if (thread == mainLooper.thread) return false

        // Matching is a plain substring test on the whole text, so a hint may hit inside a message
        // or a class name, not only a thread name.
        val tag = buildString {
            append(thread.name).append(' ')
            append(t.javaClass.name).append(' ')
            append(t.message ?: "")
            var cause: Throwable? = t.cause
            var depth = 0
            // The depth counter stops the walk after four causes, which also ends any cause chain
            // that loops.
            while (cause != null && depth < 4) {
                append(' ').append(cause.javaClass.name).append(' ')
                append(cause.message ?: "")
                cause = cause.cause
                depth++
            }
            // 取顶 12 帧堆栈辅助识别
            for (f in t.stackTrace.take(12)) {
                append(' ').append(f.className)
            }
        }.lowercase()

        return SDK_HINTS.any { tag.contains(it) }
    }

    companion object {
        private const val TAG = "NkCrashGuard"
        // 第三方 SDK 包名 / 类名片段(小写)，用作源头识别
        private val SDK_HINTS = listOf(
            "csj_", "pangle", "bytedance", "com.byaz", "byakv",
            "zeus", "gromore", "ttad", "openadsdk",
        )
    }
}
