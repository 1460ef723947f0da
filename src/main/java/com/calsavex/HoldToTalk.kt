/*
 * Runs hold-to-talk capture for a WebView page: starting records AAC audio to an .m4a file under
 * files/media, runs speech recognition if it is available, and tracks the loudest amplitude;
 * stopping sends the file URI, duration, start time and peak to page JavaScript, while cancelling
 * discards everything. The public calls only post work to the main looper, so every piece of state
 * is touched on one thread in posted order. The active flag gates each transition, and a 30-second
 * timer ends a session through the same stop path.
 */
package com.calsavex

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/**
 * 按住说话（HoldToTalk）的原生侧。
 *
 * 职责：按住开始 → 录音(m4a) + 语音识别(可用则) + 计时 + 音频电平；松开 → 打包回传；取消 → 统统丢弃。
 *
 * 权限缺失不录音（返回错误码并请求授权）；识别不可用时仍回传录音。
 *
 * 回传方式：经 WebView 注入 JS：
 *   window.NK_APP._onVoicePackage(audioUri, durationMs, startedAt, peakAmp)
 *   window.NK_APP._onVoiceText('partial'|'final', text)
 */
class HoldToTalk(
    private val activity: Activity,
    private val webView: WebView,
    private val hasMic: () -> Boolean,
    private val requestMic: () -> Unit,
) {
    companion object {
        /** 单次录音最长 30 秒，到时自动结束。 */
        private const val MAX_DURATION_MS = 30_000L
    }

    /**
     * Serializes every state change and drives the amplitude poller; maxHandler, also on the main
     * looper, only carries the time limit.
     */
    private val main = Handler(Looper.getMainLooper())

    private var recorder: MediaRecorder? = null
    private var recognizer: SpeechRecognizer? = null
    private var recFile: File? = null
    private var startMs = 0L
    private var peakAmplitude = 0
    /**
     * Set after both start steps, so a session whose recorder failed is still active and can be
     * stopped or cancelled; every transition checks it, so repeated calls do nothing.
     */
    private var active = false
    /**
     * Records whether the recorder really started; when false, stop skips recorder.stop and sends
     * a null URI.
     */
    private var audioOk = false

    /** 每 200ms 采样振幅峰值。MediaRecorder.maxAmplitude 是快照，轮询采样。 */
    private val ampPoller = object : Runnable {
        override fun run() {
            if (!active) return
            // A reading that throws counts as 0, so it never lowers or breaks the peak.
            val a = try { recorder?.maxAmplitude ?: 0 } catch (_: Throwable) { 0 }
            if (a > peakAmplitude) peakAmplitude = a
            main.postDelayed(this, 200)
        }
    }

    private val maxHandler = Handler(Looper.getMainLooper())
    /**
     * Fires MAX_DURATION_MS after start and ends the session like a release, so the page still
     * gets its package.
     */
    private val maxStop = Runnable { if (active) stopOnMain() }

    /** 开始录音。返回 'ok' 或 'no_permission'。 */
    fun start(): String {
        // Checked on the caller's thread; nothing is queued, so the page must call start again
        // after permission is granted.
        if (!hasMic()) { requestMic(); return "no_permission" }
        main.post { startOnMain() }
        return "ok"
    }

    private fun startOnMain() {
        // A second start during a session is ignored and the first file is kept.
        if (active) return
        startMs = System.currentTimeMillis()
        peakAmplitude = 0
        // 录音写入 App 私有目录
        audioOk = startRecorder()
        // 语音识别：可用则启用
        if (SpeechRecognizer.isRecognitionAvailable(activity)) startRecognizer()
        active = true
        main.postDelayed(ampPoller, 200)
        maxHandler.postDelayed(maxStop, MAX_DURATION_MS)
    }

    /** 松开 → 结束录音 → 打包回传。 */
    fun stop(): String {
        // Always returns ok; with no active session the posted stop does nothing and no package is
        // sent.
        main.post { stopOnMain() }
        return "ok"
    }

    private fun stopOnMain() {
        if (!active) return
        active = false
        main.removeCallbacks(ampPoller)
        maxHandler.removeCallbacks(maxStop)
        // Wall-clock time from start to release, e.g. 1000 to 4500 gives 3500 ms, taken before
        // recorder teardown.
        val dur = System.currentTimeMillis() - startMs
        val capturedStartMs = startMs
        // A final reading catches any peak since the last 200 ms poll.
        val peakAmp = try { recorder?.maxAmplitude ?: 0 } catch (_: Throwable) { 0 }
        if (peakAmp > peakAmplitude) peakAmplitude = peakAmp
        // 语音识别：stopListening 以取得最终结果
        try { recognizer?.stopListening() } catch (_: Throwable) {}
        // 录音：取出 audioUri（无录音时为 null）
        val uri: String? = if (audioOk) {
            // stop throws when no valid data was captured, for example right after start; the
            // file then holds only a container header, so it yields null too.
            val stopped = try { recorder?.stop(); true } catch (_: Exception) { false }
            val f = recFile
            if (stopped && f != null && f.exists() && f.length() > 0)
                // The file is exposed as a content URI whose authority is the package name plus
                // .fileprovider, not as a path.
                FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", f).toString()
            else null
        } else null
        // Released whether or not stop succeeded, so the microphone is freed on every path.
        try { recorder?.release() } catch (_: Throwable) {}
        recorder = null
        // 打包回传（不做最小时长拦截）
        deliverPackage(uri, dur, capturedStartMs, peakAmplitude)
    }

    /** 取消（滑走）→ 统统丢弃、什么都不产生。 */
    fun cancel(): String {
        main.post { cancelOnMain() }
        return "ok"
    }

    private fun cancelOnMain() {
        if (!active) return
        active = false
        main.removeCallbacks(ampPoller)
        maxHandler.removeCallbacks(maxStop)
        // Cancelling before destroying drops pending results, so no text reaches the page after a
        // cancel.
        try { recognizer?.cancel() } catch (_: Throwable) {}
        try { recognizer?.destroy() } catch (_: Throwable) {}
        recognizer = null
        try { recorder?.stop() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Throwable) {}
        recorder = null
        // Deleting the partial recording means cancel leaves nothing on disk and sends nothing.
        recFile?.delete(); recFile = null
    }

    /** App 退出时调用：释放 recognizer / recorder / 取消所有回调。 */
    fun onDestroy() {
        // Does not check active and leaves any recording file on disk.
        main.post {
            active = false
            main.removeCallbacks(ampPoller)
            maxHandler.removeCallbacks(maxStop)
            try { recognizer?.destroy() } catch (_: Throwable) {}
            recognizer = null
            try { recorder?.stop() } catch (_: Exception) {}
            try { recorder?.release() } catch (_: Throwable) {}
            recorder = null
        }
    }

    private fun startRecorder(): Boolean {
        var r: MediaRecorder? = null
        return try {
            // 录音输出：App 私有目录 files/media
            val dir = File(activity.filesDir, "media").apply { mkdirs() }
            val file = File(dir, "voice_${System.currentTimeMillis()}.m4a")
            // Set before the recorder is built, so cancel can delete the file even when recording
            // fails to start.
            recFile = file
            r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(activity)
                else @Suppress("DEPRECATION") MediaRecorder()
            // MediaRecorder needs this order: source, format, encoder and its settings, output
            // file, then prepare and start.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(96000)
            r.setAudioSamplingRate(44100)
            r.setOutputFile(file.absolutePath)
            r.prepare(); r.start()
            recorder = r
            true
        } catch (_: Exception) {
            // A recorder that failed to prepare or start is never stored, so it is released here.
            try { r?.release() } catch (_: Throwable) {}
            false
        }
    }

    private fun startRecognizer() {
        try {
            // The previous session's recognizer stayed alive for its final result; it goes now.
            try { recognizer?.destroy() } catch (_: Throwable) {}
            // createSpeechRecognizer must run on the main thread, which startOnMain provides.
            val r = SpeechRecognizer.createSpeechRecognizer(activity)
            recognizer = r
            r.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                // Errors are ignored; stop still delivers the audio package.
                override fun onError(error: Int) {}
                override fun onResults(results: Bundle?) {
                    // Only the first candidate is used, matching EXTRA_MAX_RESULTS 1; empty text
                    // is dropped.
                    val t = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                    if (t.isNotEmpty()) deliverText("final", t)
                }
                override fun onPartialResults(partialResults: Bundle?) {
                    val t = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                    if (t.isNotEmpty()) deliverText("partial", t)
                }
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.SIMPLIFIED_CHINESE.toString())
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            }
            r.startListening(intent)
        } catch (_: Exception) {
            // 静默降级：识别失败时仅回传录音
        }
    }

    // —— 回调前端（evaluateJavascript） ——

    private fun deliverText(kind: String, text: String) {
        // The guard makes the call a no-op when the page has not defined the handler.
        val js = "javascript:(function(){if(window.NK_APP&&window.NK_APP._onVoiceText){" +
                "window.NK_APP._onVoiceText('$kind','${escaped(text)}');}})();"
        activity.runOnUiThread { webView.evaluateJavascript(js, null) }
    }
    private fun deliverPackage(audioUri: String?, durMs: Long, startedAt: Long, peakAmp: Int) {
        // No recording becomes the JS literal null; otherwise the URI is escaped and quoted.
        val uriArg = audioUri?.let { "'${escaped(it)}'" } ?: "null"
        val js = "javascript:(function(){if(window.NK_APP&&window.NK_APP._onVoicePackage){" +
                "window.NK_APP._onVoicePackage($uriArg,'${durMs}','${startedAt}','${peakAmp}');}})();"
        activity.runOnUiThread { webView.evaluateJavascript(js, null) }
    }
    /**
     * Backslashes are escaped first so those added for quotes are not doubled, e.g. it's becomes
     * it\'s.
     */
    private fun escaped(s: String): String =
        s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r")
}
