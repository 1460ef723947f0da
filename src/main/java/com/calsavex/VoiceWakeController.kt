/*
 * Keeps the platform speech recognizer listening in back-to-back rounds and tells the page in the
 * WebView, through evaluateJavascript, when the heard text contains the wake word; it also offers
 * one-shot dictation on a separate recognizer. start sets running and posts startOnce to the main
 * looper. Each round's listener either passes partial or final results to maybeWake and schedules
 * the next round, or backs off after an error. The running flag is the shared gate that every
 * callback and delayed restart checks, so stop, onDestroy and dictation halt the loop by clearing
 * it. Dictation also sets wakePaused so that resumeWake can restart the loop once dictation ends.
 */
package com.calsavex

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.webkit.WebView
import java.util.Locale

/**
 * 待机语音唤醒：系统语音识别做关键词监听，识别结果（去掉逗号、空格后）含「小呆小呆」即触发。
 * 连续循环起识别：一轮结束后稍停再起一轮。
 * 命中后经 evaluateJavascript 回调 window.NK_APP._onWake(heard)。出错时退避后继续（800ms 起、每次翻倍、
 * 最多 3200ms），首个错误上报一次；缺麦克风权限时停止。热词命中做 2s 短时去重，防同一段话重复唤醒。
 * 另提供一次性听写 dictate()，结果回调 window.NK_APP._onDictation(text)。
 */
class VoiceWakeController(
    private val activity: Activity,
    private val webView: WebView,
    private val hasMic: () -> Boolean,
    private val requestMic: () -> Unit
) {
    /**
     * Current wake recognizer; startOnce destroys the previous one before replacing it, so this
     * field holds at most one wake round.
     */
    private var recognizer: SpeechRecognizer? = null
    /** 听写专用识别器，与 recognizer（待机热词）独立。 */
    private var dictator: SpeechRecognizer? = null
    private var running = false          // 当前应保持听着（false 时已起的轮次不再续起、结果不触发）
    private var backoffMs = 0L           // 出错后续起的退避时长（引擎就绪即清零）
    private var errorReported = false    // 本次监听是否已上报过错误（只报首个）
    private var lastWakeAt = 0L          // 上次命中热词的时间（短时去重）
    private var wakePaused = false       // 听写挂起了热词监听，听写结束后续起
    /**
     * Used so that recognizers are created and destroyed on the main thread, whichever thread
     * calls start, stop, dictate or onDestroy.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 唤醒关键词。 */
    @Suppress("UNUSED")
    companion object { const val WAKE_WORD = "小呆小呆" }

    /** 设备/系统是否支持系统语音识别。 */
    fun capability(): Boolean = SpeechRecognizer.isRecognitionAvailable(activity)

    /**
     * 开始热词监听。返回 "unsupported"(无识别引擎) / "no_permission"(已去申请麦克风权限) / "ok"。
     * 已在听时幂等返回 ok。
     */
    fun start(): String {
        // A missing engine is reported before missing permission, and the permission check comes
        // before the running check, so a revoked permission also ends an active loop.
        if (!capability()) return "unsupported"
        if (!hasMic()) { running = false; requestMic(); notifyState("need_permission"); return "no_permission" }
        if (running) return "ok"
        running = true
        // A fresh start clears the backoff and the reported-error flag, so the first error of this
        // session is reported again.
        backoffMs = 0L
        errorReported = false
        // Posted rather than called directly so the recognizer is built on the main thread; the
        // "listening" state reaches the page before that round actually starts.
        mainHandler.post { startOnce() }
        notifyState("listening")
        return "ok"
    }

    /** 停止热词监听。销毁引擎、不再续起；结果不再触发。 */
    fun stop(): String {
        running = false
        wakePaused = false
        // Destroying on the main looper orders this after any startOnce already posted; a restart
        // queued later with postDelayed returns early because running is false.
        mainHandler.post {
            try { recognizer?.destroy() } catch (_: Throwable) { }
            recognizer = null
        }
        notifyState("stopped")
        return "ok"
    }

    /** 听写：暂停热词监听、独立识别器听一句 → 结果经 window.NK_APP._onDictation(text) 回送 Web。
     *  无识别引擎 "unsupported"、无麦克风申请去 "no_permission"。 */
    fun dictate(): String {
        if (!capability()) return "unsupported"
        if (!hasMic()) { requestMic(); notifyState("need_permission"); return "no_permission" }
        // Only one dictation runs at a time: while a dictator exists, further calls return ok
        // without starting another.
        if (dictator != null) return "ok"
        mainHandler.post { dictateOnMain() }
        return "ok"
    }

    private fun dictateOnMain() {
        // 听写抢麦克风：先挂起热词监听（running=false 让其不续起、结果不触发）
        if (running) { running = false; wakePaused = true; try { recognizer?.destroy() } catch (_: Throwable) { }; recognizer = null }
        val r = SpeechRecognizer.createSpeechRecognizer(activity)
        dictator = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { notifyState("dict_listening") }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() { notifyState("dict_end") }
            override fun onError(error: Int) {
                // Clearing dictator lets the next dictate call through, and the recognizer is
                // released before the wake loop restarts and takes the microphone again.
                dictator = null; try { r.destroy() } catch (_: Throwable) { }
                notifyState("dict_error:" + error)
                resumeWake()
            }
            override fun onResults(results: Bundle?) {
                // A missing bundle or an empty list gives an empty string, which is still sent to
                // the page.
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                dictator = null; try { r.destroy() } catch (_: Throwable) { }
                notifyDictation(text)
                resumeWake()
            }
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.SIMPLIFIED_CHINESE.toString())
            // A single hypothesis is requested because only the first one is used.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        r.startListening(i)
    }

    /** 听写结束：续起被挂起的热词监听。 */
    private fun resumeWake() {
        // Returns without restarting when dictation did not pause the loop, for example after
        // stop, because stop clears wakePaused.
        if (!wakePaused) return
        wakePaused = false; running = true
        startOnce()
    }

    private fun notifyDictation(text: String) {
        // The recognized text is escaped so that quotes or newlines in it stay inside the
        // single-quoted JS string literal.
        val js = "javascript:(function(){if(window.NK_APP&&window.NK_APP._onDictation){window.NK_APP._onDictation('" + escaped(text) + "');}})();"
        activity.runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    /** Activity 销毁时释放识别器、停循环。 */
    fun onDestroy() {
        // running is cleared at once so pending callbacks and delayed restarts stop, while both
        // recognizers are destroyed later on the main looper.
        running = false
        mainHandler.post {
            try { recognizer?.destroy() } catch (_: Throwable) { }
            recognizer = null
            try { dictator?.destroy() } catch (_: Throwable) { }
            dictator = null
        }
    }

    private fun startOnce() {
        if (!running) return
        // Releases the previous round's engine first, since results, a wake hit, error backoff and
        // resumeWake can all schedule startOnce.
        try { recognizer?.destroy() } catch (_: Throwable) { }
        val r = SpeechRecognizer.createSpeechRecognizer(activity)
        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { backoffMs = 0L }   // 引擎真起来了，清退避
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onError(error: Int) {
                // Errors that arrive after stop or during dictation are ignored, so they schedule
                // no restart.
                if (!running) return
                if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    // Missing permission ends the loop instead of retrying, and the page is told
                    // permission is needed.
                    running = false; notifyState("need_permission"); return
                }
                if (!errorReported) {   // 首错上报一次，后续不刷屏
                    errorReported = true
                    notifyState("error:$error")
                }
                // Over consecutive errors the delays run 800, 1600, 3200, 3200 ms;
                // onReadyForSpeech resets the delay to 0, so the next error starts again at 800.
                backoffMs = if (backoffMs == 0L) 800L else (backoffMs * 2).coerceAtMost(3200L)
                webView.postDelayed({ startOnce() }, backoffMs)      // 退避后继续
            }
            override fun onResults(results: Bundle?) {
                val words = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                val heard = words?.firstOrNull().orEmpty()
                // Final results are checked as well, because the wake word may only appear once
                // the phrase is complete; the 2 s dedupe stops a partial and a final hit from
                // waking twice.
                maybeWake(heard)
                // If maybeWake has already scheduled a restart, both restarts run; each startOnce
                // destroys the prior recognizer first, so only the last round remains.
                if (running) webView.postDelayed({ startOnce() }, 200L)   // 正常结束后稍停再续起
            }
            override fun onPartialResults(partialResults: Bundle?) {
                val words = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                maybeWake(words?.firstOrNull().orEmpty())
            }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.SIMPLIFIED_CHINESE.toString())
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)   // 边识别边吐，命中更快
            // Up to three hypotheses are requested, but only the first is checked.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        }
        r.startListening(i)
        // Stored after startListening so that stop or the next startOnce can destroy this round.
        recognizer = r
    }

    private fun maybeWake(text: String) {
        if (!running) return
        // Strips ASCII commas, full-width commas and spaces, so the wake word still matches when
        // the recognizer splits it with punctuation or a space.
        val norm = text.replace(",", "").replace("，", "").replace(" ", "")
        if (!norm.contains(WAKE_WORD)) return
        val now = System.currentTimeMillis()
        // Example: hits at t=0 and t=1500 ms give one wake, and a hit at t=2100 ms wakes again;
        // this also absorbs repeated partial results of the same utterance.
        if (now - lastWakeAt < 2000L) return   // 命中去重：2s 内重复命中不再唤醒
        lastWakeAt = now
        notifyWake(text)
        // Restarts 1.2 s after a hit, which replaces the current round even if it is still
        // producing partial results.
        webView.postDelayed({ startOnce() }, 1200L)   // 稍后再续下一轮监听
    }

    /** 热词命中 → JS 侧 window.NK_APP._onWake(heard)。 */
    private fun notifyWake(heard: String) {
        val js = "javascript:(function(){if(window.NK_APP&&window.NK_APP._onWake){window.NK_APP._onWake('" +
                escaped(heard) + "');}})();"
        activity.runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    /** 状态上报 → JS 侧 window.NK_APP._onWakeState(state)。 */
    private fun notifyState(state: String) {
        // Unlike the other notify methods, the state is inserted unescaped; every caller here
        // passes a fixed token, in some cases followed by an integer error code.
        val js = "javascript:(function(){if(window.NK_APP&&window.NK_APP._onWakeState){window.NK_APP._onWakeState('" +
                state + "');}})();"
        activity.runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    /**
     * Backslashes are doubled first, so the backslashes added later for quotes and line breaks are
     * not escaped a second time.
     */
    private fun escaped(s: String): String =
        s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
}
