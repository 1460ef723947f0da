/*
 * Connects a web page in a WebView to native media capture: the page calls pick, pickAvatarCamera,
 * pickAvatarAlbum, pickAlbum, openExternal or openMedia, and the results come back through
 * activity-result launchers. Those launchers are property initializers, so they are registered
 * while the controller is being constructed, and the AndroidX API requires that to happen before
 * the activity reaches STARTED. Every result is sent back by building a JavaScript call and
 * posting it to the WebView. For media this goes through deliver and _onMediaResult, and for
 * avatars through deliverAvatar and _onAvatarResult. Voice recording keeps recorder, recFile,
 * recording and recOverlay as shared state: toggleRecord starts a recording, and a second toggle,
 * a tap on the overlay, or onDestroy calls stopRecord.
 */
package com.calsavex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.Gravity
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * 媒体选取控制器。
 *
 * 图片/视频/语音：pick(kind) → 应用内相机拍摄 / 相册选取 → 复制到 App 私有目录（FileProvider content://）
 * → 经 WebView.evaluateJavascript 回传
 *   NK_APP._onMediaResult(kind, uri, meta)
 *
 * 语音：用「开始/停止录音」（MediaRecorder → m4a）录完再回传；停止按钮是加在 decorView 上的一个浮动文本。
 */
class MediaController(
    private val activity: AppCompatActivity,
    private val webView: WebView,
) {

    // —— 系统选取器注册（构造时注册）——
    private val pickImage = activity.registerForActivityResult(ActivityResultContracts.GetContent()) { onPicked("image", it) }
    private val pickVideo = activity.registerForActivityResult(ActivityResultContracts.GetContent()) { onPicked("video", it) }
    // 任意文件：按 MIME 判断 kind；取消（uri 为 null）时不回传。
    private val pickAny = activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) onPicked(guessKind(uri), uri) }

    /** 从 Uri 推断媒体种类。拿不到 MIME 时默认 image。 */
    private fun guessKind(uri: Uri): String {
        // getType can throw for some providers, and that is treated the same as having no MIME
        // type.
        val mime = try { activity.contentResolver.getType(uri) } catch (e: Exception) { null }
        // For example, "video/mp4" gives video, while "application/pdf" or a null MIME both give
        // image.
        return if (mime != null && mime.startsWith("video")) "video" else "image"
    }

    // 头像专用选取：自 APP 相机获取 / 从系统相册选择。
    private val avatarCameraLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        if (r.resultCode == Activity.RESULT_OK) {
            // The camera activity returns its result as a string extra named "uri", not as intent
            // data. If that extra is missing, null is passed on, and saveAvatarFromUri reports it
            // to JS as a failure.
            val s = r.data?.getStringExtra("uri")
            saveAvatarFromUri(if (s != null) Uri.parse(s) else null)
        }
    }
    /**
     * A cancelled or failed result reaches neither launcher's callback, so JS receives no avatar
     * callback at all in that case.
     */
    private val avatarAlbumLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        if (r.resultCode == Activity.RESULT_OK) saveAvatarFromUri(r.data?.data)
    }

    // —— 语音录制状态 ——
    private var recorder: MediaRecorder? = null
    private var recFile: File? = null
    private var recording = false
    private var recOverlay: TextView? = null

    /** JS 触发：pick('image'|'video'|'voice') */
    fun pick(kind: String) {
        // Image and video both open the same camera activity, and the kind that is reported back
        // comes from its "kind" extra. Any other kind is ignored and produces no callback.
        when (kind) {
            "image" -> launchCamera()   // 聊天图片：用 APP 相机拍摄
            "video" -> launchCamera()   // 短视频：用 APP 相机录制
            "voice" -> toggleRecord()   // 语音：开始录制 / 再次触发或点浮层停止
            else -> {}
        }
    }

    /** 头像：自 APP 相机获取。 */
    fun pickAvatarCamera() {
        // If the launch throws, for instance because no activity matches, null is reported to JS
        // right away instead of waiting for a result.
        try { avatarCameraLauncher.launch(Intent(activity, CameraCaptureActivity::class.java)) } catch (e: Exception) { deliverAvatar(null) }
    }

    /** 头像：从系统相册选择。 */
    fun pickAvatarAlbum() {
        try {
            // 优先用 ACTION_PICK + EXTERNAL_CONTENT_URI（系统相册视图），失败时回退 GET_CONTENT(图片)。
            val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // If there is no gallery app that handles ACTION_PICK, launch throws, and the catch
            // below retries with GET_CONTENT.
            avatarAlbumLauncher.launch(i)
        } catch (e: Exception) {
            try { avatarAlbumLauncher.launch(Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }) }
            catch (e2: Exception) { deliverAvatar(null) }
        }
    }

    /** 把头像图片持久化到 filesDir/media/avatar.<ext> 并回传可加载的 HTTPS 资源 URL。 */
    private fun saveAvatarFromUri(src: Uri?) {
        // Any failure path reports null, so the page always gets exactly one answer for each
        // avatar request that reaches this point.
        if (src == null) { deliverAvatar(null); return }
        try {
            val dir = File(activity.filesDir, "media").apply { mkdirs() }
            // extFor can return mp4 when the MIME type contains "video", and this mapping turns
            // that into jpg. The avatar extension is therefore always one of four image types.
            val ext = when (extFor("image", src)) { "png" -> "png"; "webp" -> "webp"; "gif" -> "gif"; else -> "jpg" }
            val dst = File(dir, "avatar.$ext")
            // The new image is copied aside first, so a stream that can't be read leaves the old
            // avatar in place.
            val tmp = File(dir, "avatar_new.$ext")
            // A null stream is turned into an exception so that the catch reports null, and the
            // existing avatar file is left untouched.
            activity.contentResolver.openInputStream(src).use { input ->
                if (input == null) throw FileNotFoundException("$src")
                FileOutputStream(tmp).use { output -> input.copyTo(output, 65536) }
            }
            // 清掉旧头像（避免残留不同后缀）
            dir.listFiles { f -> f.name.startsWith("avatar.") }?.forEach { it.delete() }
            tmp.renameTo(dst)
            // The host hook runs before JS receives the URL, and it gets the bare file name, for
            // example "avatar.webp".
            onAvatarSaved?.invoke(dst.name)   // 通知宿主头像已更新
            deliverAvatar("https://appassets.androidplatform.net/media/${dst.name}")
        } catch (e: Exception) { deliverAvatar(null) }
    }

    /** 头像保存后的回调，参数为文件名。 */
    var onAvatarSaved: ((String) -> Unit)? = null

    private fun deliverAvatar(url: String?) {
        // JSONObject.quote escapes quotes and backslashes in the URL so that they cannot break the
        // script, and a null URL becomes the JS literal null. If the page has not defined the
        // handler, the script does nothing.
        val js = "javascript:(function(){if(window.NK_APP&&window.NK_APP._onAvatarResult){" +
                "window.NK_APP._onAvatarResult(${url?.let { JSONObject.quote(it) } ?: "null"});}})();"
        // post runs the script on the WebView's thread, so this can be called from any callback.
        webView.post { webView.evaluateJavascript(js, null) }
    }

    /** 选取任意文件（GetContent "*&#47;*"），走同一套 picker+回传通道。 */
    fun pickAlbum() { try { pickAny.launch("*/*") } catch (e: Exception) { /* ignore */ } }

    // 应用内相机拍摄（拍照/录视频均在 CameraCaptureActivity 完成），回传 kind+uri 经 _onMediaResult 交给 JS。
    private val cameraLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        if (r.resultCode == Activity.RESULT_OK) {
            // If the camera activity sets no kind, the result is assumed to be an image.
            val kind = r.data?.getStringExtra("kind") ?: "image"
            val u = r.data?.getStringExtra("uri")
            // A result without a uri sends nothing to JS. When there is one, the name and size
            // sent are fixed placeholders, not values read from the file.
            if (u != null) deliver(kind, u, JSONObject().apply { put("name", "camera"); put("size", 0) }.toString())
        }
    }
    private fun launchCamera() {
        cameraLauncher.launch(Intent(activity, CameraCaptureActivity::class.java))
    }

    private fun onPicked(kind: String, uri: Uri?) {
        // Only pickImage and pickVideo can pass a null uri here, because pickAny filters out null
        // before calling.
        if (uri == null) { deliver(kind, null, null); return }
        // 复制到私有目录拿 FileProvider uri，复制失败时用原 uri
        val ext = extFor(kind, uri)
        // If the copy fails, the caller gets the provider's own uri instead. That uri may stop
        // being readable later.
        val stable = persistCopy(uri, ext) ?: uri
        // 取显示名/大小（best-effort）
        var name = "media"; var size = 0L
        try {
            // The metadata is read from the source uri, not from the copy. If the query fails or
            // the columns are missing, the defaults "media" and 0 remain.
            activity.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val si = c.getColumnIndex(OpenableColumns.SIZE)
                if (c.moveToFirst()) { if (ni >= 0) name = c.getString(ni) ?: name; if (si >= 0) size = c.getLong(si) }
            }
        } catch (_: Exception) {}
        val meta = JSONObject().apply { put("name", name); put("size", size) }.toString()
        // meta is a JSON string that deliver quotes again, so the page receives it as a string
        // that it has to parse itself.
        deliver(kind, stable.toString(), meta)
    }

    /** 把外部 uri 流式复制到 filesDir/media/ 下，返回 FileProvider content://。 */
    private fun persistCopy(src: Uri, ext: String): Uri? {
        return try {
            val dir = File(activity.filesDir, "media").apply { mkdirs() }
            // The file name is based on the current time, for example m_<millis>.png for a PNG.
            val dst = File(dir, "m_${System.currentTimeMillis()}.$ext")
            activity.contentResolver.openInputStream(src).use { input ->
                FileOutputStream(dst).use { output -> if (input != null) input.copyTo(output, 65536) }
            }
            // getUriForFile throws if the provider for this authority does not expose the file's
            // directory. The catch then returns null, and the caller falls back to the source uri.
            FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", dst)
        } catch (e: Exception) { null }
    }

    /**
     * For example, image/png gives png, image/heic gives jpg, and a null MIME gives jpg. Kind
     * video gives mp4 without querying the MIME type at all.
     */
    private fun extFor(kind: String, uri: Uri): String = when {
        kind == "video" -> "mp4"
        else -> {
            val mime = try { activity.contentResolver.getType(uri) } catch (e: Exception) { null }
            when {
                mime == null -> "jpg"
                mime.contains("png") -> "png"
                mime.contains("webp") -> "webp"
                mime.contains("gif") -> "gif"
                mime.contains("video") -> "mp4"
                else -> "jpg"
            }
        }
    }

    // ───── 语音录制（MediaRecorder → m4a）─────
    private fun toggleRecord() {
        if (recording) { stopRecord(); return }
        // Permission is only checked here, never requested. When it is missing, JS gets a null
        // voice result.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            // 无录音权限：回传 null。
            deliver("voice", null, null); return
        }
        try {
            // Voice files go under external app-specific storage, unlike the picked copies and the
            // avatar, which are stored in filesDir.
            val dir = File(activity.getExternalFilesDir(null), "media").apply { mkdirs() }
            val f = File(dir, "voice_${System.currentTimeMillis()}.m4a")
            recFile = f
            // From API 31 onward the constructor takes a context, and older versions use the
            // deprecated no-argument constructor.
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                MediaRecorder(activity) else @Suppress("DEPRECATION") MediaRecorder()
            // MediaRecorder's state machine requires this order: source, then format, then encoder
            // and file, then prepare and start. Calling them out of order throws
            // IllegalStateException.
            recorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(f.absolutePath)
                prepare(); start()
            }
            // recording becomes true only after start has succeeded, so a failed start leaves the
            // next toggle trying to start again.
            recording = true
            showRecOverlay()
        } catch (e: Exception) {
            // On failure the half-built recorder is released, and the page is told the attempt
            // returned nothing.
            try { recorder?.release() } catch (_: Exception) {}
            recorder = null
            recording = false
            deliver("voice", null, null)
        }
    }

    private fun stopRecord() {
        // stop() throws if recording ended before any data was written. That file, holding at most
        // a container header, is then reported as null below, as is an empty or missing one.
        val stopped = try { recorder?.stop(); true } catch (_: Exception) { false }
        // The recorder is released and the state is reset whether or not stop succeeded, so the
        // next toggle starts a fresh recording.
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null; recording = false
        hideRecOverlay()
        // Without a recorded file there is no result to report, so nothing is delivered.
        val f = recFile ?: return
        if (!stopped || !f.exists() || f.length() == 0L) return deliver("voice", null, null)
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", f)
        deliver("voice", uri.toString(),
            JSONObject().apply { put("name", f.name); put("size", f.length()) }.toString())
    }

    private fun showRecOverlay() {
        // Removing any previous overlay first means that repeated starts never stack banners on
        // top of each other.
        hideRecOverlay()
        val btn = TextView(activity).apply {
            text = "● 录音中 · 点此停止"
            setTextColor(Color.WHITE); textSize = 15f
            setBackgroundColor(0xCCB01F35.toInt())
            setPadding(28, 18, 28, 18); gravity = Gravity.CENTER
            // Tapping the banner has the same effect as calling pick('voice') a second time.
            setOnClickListener { stopRecord() }
        }
        val lp = android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        (activity.window.decorView as android.view.ViewGroup).addView(btn, lp)
        // This reference is what hideRecOverlay later uses to remove the view from the decor view.
        recOverlay = btn
    }

    private fun hideRecOverlay() {
        recOverlay?.let { (activity.window.decorView as android.view.ViewGroup).removeView(it) }
        recOverlay = null
    }

    /** 用外部应用打开链接；无可直接处理的应用时弹出选择器。 */
    fun openExternal(urlStr: String): Boolean {
        return try {
            val uri = Uri.parse(urlStr)
            val intent = Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            // If resolveActivity finds no direct handler, the chooser is shown instead. The method
            // returns true when either start succeeds, and false when parsing or launching throws.
            if (intent.resolveActivity(activity.packageManager) != null) activity.startActivity(intent)
            else activity.startActivity(Intent.createChooser(intent, "打开链接").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) { false }
    }

    /** 用系统查看器打开媒体 uri，并放出临时读权限。 */
    fun openMedia(uriStr: String, kind: String) {
        // A uri that cannot be parsed returns silently, without notifying JS.
        val uri = try { Uri.parse(uriStr) } catch (e: Exception) { null } ?: return
        // Any kind other than image or video, "voice" for example, is opened as audio.
        val mime = when (kind) { "image" -> "image/*"; "video" -> "video/*"; else -> "audio/*" }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            // The read grant lets the chosen viewer open content URIs that belong to this app's
            // FileProvider.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try { activity.startActivity(Intent.createChooser(intent, "打开媒体")) } catch (e: Exception) { /* ignore */ }
    }

    /** 回传选取/录制结果给 JS。uri/meta 为 null 表示取消或失败。 */
    private fun deliver(kind: String, uri: String?, meta: String?) {
        val js = StringBuilder()
        js.append("javascript:(function(){if(window.NK_APP&&window.NK_APP._onMediaResult){")
        js.append("window.NK_APP._onMediaResult(")
        // kind is always quoted, while uri and meta become the literal null when they are absent.
        js.append(JSONObject.quote(kind)).append(",")
        js.append(if (uri != null) JSONObject.quote(uri) else "null").append(",")
        js.append(if (meta != null) JSONObject.quote(meta) else "null")
        js.append(");}})();")
        webView.post { webView.evaluateJavascript(js.toString(), null) }
    }

    /**
     * If a recording is still running, it is stopped and its result is delivered, which also
     * removes the overlay and releases the recorder.
     */
    fun onDestroy() { if (recording) stopRecord() }
}
