/*
 * Shows a full-screen back-camera preview with a shutter: a short tap saves a JPEG, and a hold of
 * at least 220 ms records an MP4. It also offers a gallery picker, and returns the chosen media to
 * the caller as a kind string plus a content URI string. onCreate builds every view in code, then
 * either binds the CameraX use cases or first asks for permissions. Captures are written under
 * filesDir/media and go through showConfirm, whose retake deletes the file and restores the
 * controls, while confirm returns it; gallery picks return at once. Recording state (isRecording,
 * recStartMs, recording) is shared by the touch listener, the recorder event callback and the
 * ticker, all of which run on the main looper.
 */
package com.calsavex

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

/**
 * 内置相机页（原生层）。
 *  - 预览 + 自定义快门环（点拍照 / 长按录视频，短视频 ≤30s）
 *  - 相册插入：调起系统选择器选取文件并回填
 *  - 拍照/录像完入沙盒，原生确认层预览（重拍/确认）
 *  - 输出：
 *      RESULT_OK + { kind: "image"|"video", uri: <content uri 字符串> }
 *    取消：RESULT_CANCELED。
 */
class CameraCaptureActivity : AppCompatActivity() {

    /**
     * EXTRA_KIND and EXTRA_URI are the keys returnOk puts on the result intent; the kind value is
     * either "image" or "video".
     */
    companion object {
        const val EXTRA_KIND = "kind"
        const val EXTRA_URI = "uri"
        private const val TAG = "CameraCapture"
        // 短视频时长上限，由 ticker 触达后调用 stopVideo() 停录。
        private const val MAX_VIDEO_MS = 30_000L
        /**
         * Used for the outer ring, the idle inner circle, the confirm button and the timer text
         * once the minimum length is reached.
         */
        private const val SHUTTER_GREEN = 0xFF34C759.toInt()
        /**
         * Compared in the Finalize handler against the time since the first Status event, and in
         * updateTimerText to switch the timer colour.
         */
        private val MIN_MEDIA_MS = 2_000L // 录视频最短时长，低于丢弃（防误触）
        /**
         * Delay after ACTION_DOWN before a press counts as a hold; lifting earlier cancels the
         * posted runnable, so the press takes a photo instead.
         */
        private const val LONG_PRESS_MS = 220L
    }

    /**
     * These lateinit views are assigned in buildUi, which onCreate runs before the camera or any
     * listener can touch them.
     */
    private lateinit var previewView: PreviewView
    private lateinit var shutter: View          // 快门触控层（手势在此）
    private lateinit var shutterInner: View     // 内圈（录制时变红并缩小）
    private lateinit var albumBtn: ImageView    // 相册插入按钮
    private var closeBtn: View? = null
    private var hintText: View? = null          // 提示文字（长按录视频）
    private var recTimer: TextView? = null      // 录制时长 0:00（屏幕中央，颜色随达标变）
    /**
     * Set on the first Status event of a recording; both the ticker and the Finalize handler
     * subtract it from the current time.
     */
    private var recStartMs = 0L
    private var controlBar: View? = null
    private var confirmLayer: View? = null
    private var confirmPhoto: ImageView? = null
    private var confirmVideo: VideoView? = null

    /**
     * Stay null until the startCamera listener binds the camera; until then takePhoto and
     * startVideo return without doing anything.
     */
    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Handle of the active recording; stopVideo stops it and sets it back to null.
     */
    private var recording: Recording? = null

    /**
     * The three pending values are set together by showConfirm and cleared by retakeMedia;
     * useMedia returns only when both kind and uri are set.
     */
    private var pendingFile: File? = null
    private var pendingUri: String? = null
    private var pendingKind: String? = null

    private var downTime = 0L
    private var isRecording = false
    /**
     * True once the long-press runnable has run; ACTION_UP uses it to choose between stopping a
     * video and taking a photo.
     */
    private var longPressFired = false
    /**
     * Carries both the long-press runnable and the ticker, so clearing all of its callbacks
     * affects both.
     */
    private val main = Handler(Looper.getMainLooper())

    // 录制时长驱动（按实录 Status 起停）。达最短时长变色，达上限自动停录。
    private val ticker = object : Runnable {
        // Re-posts itself every 100 ms while recording. For example, at 30,050 ms after
        // recStartMs, dur is at least 30,000, so it calls stopVideo and stops rescheduling; the
        // Finalize event then resets the UI.
        override fun run() {
            // Finalize sets isRecording to false, so a run that was already queued ends here
            // without rescheduling.
            if (!isRecording) return
            val dur = System.currentTimeMillis() - recStartMs
            recTimer?.let { updateTimerText(it, dur) }
            if (dur >= MAX_VIDEO_MS) {
                stopVideo()                 // 达 30s 上限 → 自动停录
                return
            }
            main.postDelayed(this, 100)
        }
    }

    // ---- 权限 ----
    private val neededPerms: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Camera and microphone are requested together up front, and hasAllPerms checks this
            // same list.
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        } else {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        }

    /**
     * Both the full request from onCreate and the audio-only request from startVideo end here.
     * Either way the camera is started if CAMERA is granted; startCamera unbinds everything first,
     * so a second run rebinds the use cases rather than stacking them.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        // 仅补申请录音权限时结果里没有 CAMERA，按当前授权状态判断
        val cam = res[Manifest.permission.CAMERA]
            ?: (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED)
        // A denied camera ends the activity with RESULT_CANCELED.
        if (cam) startCamera() else finishCancel()
    }

    // 相册：GetContent 直给可读 uri（不限类型）
    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // A null uri, meaning the picker was dismissed, does nothing and leaves the camera
            // open. Otherwise the item is copied into filesDir/media; videos always get an mp4
            // extension, and other types get one from extOf.
            val kind = guessKind(uri)
            val local = persistCopy(uri, if (kind == "video") "mp4" else extOf(uri)) ?: uri
            // Gallery picks skip the confirm layer. If the copy fails, the picker's own uri string
            // is returned instead.
            returnOk(kind, local.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes the status bar fully transparent over the black root.
        window.statusBarColor = 0x00000000
        buildUi()
        // Without both permissions, the camera is started later from the permission callback.
        if (hasAllPerms()) startCamera() else permLauncher.launch(neededPerms)
    }

    // ---- UI：代码构建，不使用 layout 文件 ----
    private fun buildUi() {
        // In these layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT. Children are added as
        // preview, close, album, timer, hint, bar, confirm layer and label; later children draw on
        // top, so the confirm layer covers the capture controls when it is shown.
        val root = FrameLayout(this).apply {
            setBackgroundColor(0xFF000000.toInt())
            layoutParams = ViewGroup.LayoutParams(-1, -1)
        }
        previewView = PreviewView(this).apply {
            layoutParams = FrameLayout.LayoutParams(-1, -1)
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
        root.addView(previewView)

        // 关闭（左上）
        val close = ImageView(this).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setColorFilter(Color.WHITE)
            setPadding(dp(14), dp(14), dp(14), dp(14))
            setOnClickListener { finishCancel() }
        }
        root.addView(close, FrameLayout.LayoutParams(dp(56), dp(56)).apply {
            gravity = Gravity.TOP or Gravity.START
            topMargin = dp(48); leftMargin = dp(8)
        })
        closeBtn = close

        // 底部控制区
        val bar = FrameLayout(this).apply {
            // The bar is 140 dp tall and pinned to the bottom of the root.
            layoutParams = FrameLayout.LayoutParams(-1, dp(140)).apply {
                gravity = Gravity.BOTTOM
            }
            // 底部留白 18dp
            setPadding(0, 0, 0, dp(18))
        }
        // 快门：外环描边 + 内圈实心 + 透明触控层
        val shutterWrap = FrameLayout(this).apply {
            // A transparent fill means only the 4 dp green stroke shows; the 54 dp inner circle
            // leaves a gap inside the 80 dp ring.
            background = ringDrawable(Color.TRANSPARENT, SHUTTER_GREEN, dp(4))
        }
        // 内圈实心(置底层) — 54dp
        shutterInner = View(this).apply { background = circleDrawable(SHUTTER_GREEN) }
        shutterWrap.addView(shutterInner, FrameLayout.LayoutParams(dp(54), dp(54)).apply {
            gravity = Gravity.CENTER
        })
        // 快门触控热区:外环 80dp
        shutter = View(this)
        // This plain, background-less View is added after the inner circle, so it sits on top and
        // takes touches across the full 80 dp.
        shutterWrap.addView(shutter, FrameLayout.LayoutParams(dp(80), dp(80)).apply {
            gravity = Gravity.CENTER
        })
        bar.addView(shutterWrap, FrameLayout.LayoutParams(dp(80), dp(80)).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(18)
        })
        // 提示文字：屏幕中央
        val hint = TextView(this).apply {
            text = "长按拍摄键录制视频"
            setTextColor(0x99FFFFFF.toInt())
            textSize = 13f
            gravity = Gravity.CENTER
        }
        hintText = hint

        // 相册插入（右上）：圆形缩略格，淡底+细白环
        val album = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(android.R.drawable.ic_menu_gallery)
            setColorFilter(Color.WHITE)
            setPadding(dp(6), dp(6), dp(6), dp(6))   // 内边距让图标居中不贴边
            // A semi-transparent fill with a 2 dp white ring; clipToOutline clips the content to
            // that oval outline.
            background = ringDrawable(0x66FFFFFF, 0xFFFFFFFF.toInt(), dp(2))
            clipToOutline = true
            setOnClickListener { openGallery() }
        }
        albumBtn = album
        root.addView(album, FrameLayout.LayoutParams(dp(30), dp(30)).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = dp(48); rightMargin = dp(16)
        })

        // 录制时长（屏幕中央，默认隐藏）
        val timer = TextView(this).apply {
            // Hidden until the first Status event of a recording, and hidden again on Finalize or
            // when confirming.
            visibility = View.GONE
            setTextColor(0xFFFF3B30.toInt())
            textSize = 30f
            setPadding(dp(22), dp(10), dp(22), dp(10))
            background = roundBg(0x66000000.toInt(), dp(20))
        }
        recTimer = timer
        root.addView(timer, FrameLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        })

        // 提示文字
        root.addView(hint, FrameLayout.LayoutParams(-1, -2).apply {
            gravity = Gravity.CENTER
        })
        // The bar is added after the hint and timer, so it draws above them.
        controlBar = bar; root.addView(bar)

        // 预览确认层（拍完浮出，默认隐藏）
        val confirm = buildConfirmLayer(); root.addView(confirm); confirmLayer = confirm

        // 页面编号角标
        root.addView(nativeCodeLabel("CAM-1"), FrameLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.BOTTOM or Gravity.END; rightMargin = dp(14); bottomMargin = dp(150)
        })

        // The activity has no layout file; this code-built root is its whole content.
        setContentView(root)

        // 快门手势：短按拍照，长按录视频
        shutter.setOnTouchListener { _, ev ->
            when (ev.action) {
                // Returning true consumes ACTION_DOWN, which is needed for this view to receive
                // the matching ACTION_UP or ACTION_CANCEL.
                MotionEvent.ACTION_DOWN -> {
                    downTime = System.currentTimeMillis(); longPressFired = false
                    main.postDelayed({ longPressFired = true; startVideo() }, LONG_PRESS_MS)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // Clears every callback queued on main, so a press released before 220 ms
                    // never reaches startVideo.
                    main.removeCallbacksAndMessages(null)
                    // For example, a release at 150 ms finds longPressFired false and takes a
                    // photo, while a release at 400 ms stops the recording.
                    if (longPressFired) stopVideo() else takePhoto()
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    // On cancel, recording is stopped only if a Status event has already arrived;
                    // otherwise no photo is taken.
                    main.removeCallbacksAndMessages(null)
                    if (isRecording) stopVideo()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Builds a full black layer, hidden at first; the photo and video views fill it, and
     * showConfirm makes exactly one of them visible.
     */
    private fun buildConfirmLayer(): View {
        val layer = FrameLayout(this).apply {
            setBackgroundColor(0xFF000000.toInt())
            visibility = View.GONE
            layoutParams = ViewGroup.LayoutParams(-1, -1)
        }
        val photo = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(-1, -1)
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.GONE
        }
        layer.addView(photo)
        confirmPhoto = photo
        val video = VideoView(this).apply {
            layoutParams = FrameLayout.LayoutParams(-1, -1)
        }
        layer.addView(video)
        confirmVideo = video
        // 关闭（左上，同快门界面）
        layer.addView(ImageView(this).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setColorFilter(Color.WHITE)
            setPadding(dp(14), dp(14), dp(14), dp(14)); setOnClickListener { finishCancel() }
        }, FrameLayout.LayoutParams(dp(56), dp(56)).apply {
            gravity = Gravity.TOP or Gravity.START; topMargin = dp(48); leftMargin = dp(8)
        })

        // Looks up the system navigation bar height; if the resource is not found it uses 0. The
        // value is added to the bottom padding so the buttons sit above the bar.
        val navResId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val navH = if (navResId > 0) resources.getDimensionPixelSize(navResId) else 0
        val bottom = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(-1, -2).apply { gravity = Gravity.BOTTOM }
            setPadding(dp(20), dp(10), dp(20), dp(24) + navH)
        }
        val btnH = dp(50)
        val retake = makeButton("重拍", 0x33FFFFFF.toInt(), Color.WHITE).apply {
            setOnClickListener { retakeMedia() }
        }
        val ok = makeButton("确认", SHUTTER_GREEN, Color.WHITE).apply {
            setOnClickListener { useMedia() }
        }
        // Both buttons have weight 1 and width 0, so they split the row equally, with a 14 dp gap
        // before the confirm button.
        bottom.addView(retake, LinearLayout.LayoutParams(0, btnH, 1f))
        bottom.addView(ok, LinearLayout.LayoutParams(0, btnH, 1f).apply { leftMargin = dp(14) })
        layer.addView(bottom)
        // 页面编号角标
        layer.addView(nativeCodeLabel("CAM-2"), FrameLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.BOTTOM or Gravity.END; rightMargin = dp(14); bottomMargin = dp(104)
        })
        return layer
    }

    /**
     * A 25 dp corner radius on the 50 dp tall buttons gives them a pill shape.
     */
    private fun makeButton(label: String, bg: Int, fg: Int): TextView = TextView(this).apply {
        text = label; setTextColor(fg); textSize = 16f; gravity = Gravity.CENTER
        background = roundBg(bg, dp(25))
    }

    // 页面编号角标：白色粗体小字，半透明黑底
    private fun nativeCodeLabel(code: String): TextView = TextView(this).apply {
        text = code
        setTextColor(0xFFFFFFFF.toInt())
        textSize = 10f
        paint.isFakeBoldText = true
        setPadding(dp(7), dp(2), dp(7), dp(2))
        background = roundBg(0x38000000, dp(8))
    }

    // ---- 拍照 / 录像 ----
    private fun startCamera() {
        // The listener runs on the main executor once the provider is ready. It binds preview,
        // still capture and video capture to this activity's lifecycle on the back camera. Any
        // exception, such as a failed bind, ends the activity as cancelled.
        val providerFuture: ListenableFuture<ProcessCameraProvider> = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                imageCapture = capture
                val recorder = Recorder.Builder()
                    .setQualitySelector(QualitySelector.from(Quality.HD))
                    .build()
                val video = VideoCapture.withOutput(recorder)
                videoCapture = video
                // Removes earlier bindings so that repeated calls from the permission callback can
                // bind again.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture, video)
            } catch (e: Exception) {
                Log.e(TAG, "camera start failed", e)
                finishCancel()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Each photo gets a millisecond-timestamp name under filesDir/media. On success the confirm
     * layer opens; an error is only logged, and the camera screen stays open.
     */
    private fun takePhoto() {
        val cap = imageCapture ?: return
        val dir = File(filesDir, "media").apply { mkdirs() }
        val file = File(dir, "img_${System.currentTimeMillis()}.jpg")
        val opts = ImageCapture.OutputFileOptions.Builder(file).build()
        cap.takePicture(opts, ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(out: ImageCapture.OutputFileResults) { showConfirm("image", file) }
                override fun onError(e: ImageCaptureException) { Log.e(TAG, "photo fail", e) }
            })
    }

    @SuppressLint("MissingPermission")
    private fun startVideo() {
        val vc = videoCapture ?: return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            permLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO)); longPressFired = false; return
        }
        val dir = File(filesDir, "media").apply { mkdirs() }
        val file = File(dir, "vid_${System.currentTimeMillis()}.mp4")
        val opts = FileOutputOptions.Builder(file).build()
        // Audio is enabled only when RECORD_AUDIO is granted at this moment; events are delivered
        // on the main executor.
        recording = vc.output.prepareRecording(this, opts).let {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED) it.withAudioEnabled() else it
        }.start(ContextCompat.getMainExecutor(this)) { ev ->
            when (ev) {
                is VideoRecordEvent.Status -> {
                    if (!isRecording) {                       // 首个 Status = 真正开录
                        isRecording = true
                        recStartMs = System.currentTimeMillis()
                        recTimer?.visibility = View.VISIBLE
                        hintText?.visibility = View.GONE
                        main.post(ticker)                     // 起 ticker
                    }
                    // 录制中：内圈变红圆(缩小) + 外环保留绿
                    shutterInner.background = circleDrawable(0xFFFF3B30.toInt())
                    // The red color and the 40 dp size are applied again on every Status event,
                    // not only the first.
                    shutterInner.layoutParams = shutterInner.layoutParams.also { it.width = dp(40); it.height = dp(40) }
                }
                is VideoRecordEvent.Finalize -> {
                    // 自录真实时长（Status 起算，不依赖 ticker）
                    val dur = System.currentTimeMillis() - recStartMs
                    // Finalize resets the state and the UI even on error. Duration decides the
                    // outcome: for example, 1,500 ms deletes the file and shows the toast, while
                    // 2,400 ms opens the confirm layer.
                    isRecording = false
                    main.removeCallbacks(ticker)
                    recTimer?.visibility = View.GONE
                    shutterInner.background = circleDrawable(SHUTTER_GREEN)
                    shutterInner.layoutParams = shutterInner.layoutParams.also { it.width = dp(54); it.height = dp(54) }
                    // A recording error is only logged, and the confirm layer is not shown.
                    if (ev.hasError()) Log.e(TAG, "video finalize error ${ev.error}")
                    else if (dur < MIN_MEDIA_MS) {            // <2s 丢弃，不弹确认
                        file.delete()
                        Toast.makeText(this, "视频太短，至少 2 秒", Toast.LENGTH_SHORT).show()
                    } else showConfirm("video", file)
                }
            }
        }
    }

    private fun stopVideo() {
        // stop() ends the recording, and its Finalize event arrives later through the callback.
        // Any exception is swallowed, and nulling recording makes later calls do nothing.
        try { recording?.stop() } catch (e: Exception) {} finally { recording = null }
    }

    // ---- 相册 ----
    private fun openGallery() { galleryLauncher.launch("*/*") }

    // 按 mime 判断：video 开头为视频，其余按图片处理
    private fun guessKind(uri: Uri): String {
        // A failed or null type lookup falls back to "image". For example, "video/mp4" gives
        // video, while "application/pdf" gives image.
        val mime = try { contentResolver.getType(uri) } catch (e: Exception) { null }
        if (mime != null && mime.startsWith("video")) return "video"
        return "image"
    }

    /**
     * Matches substrings of the MIME type. For example, "image/png" gives png, while "image/heic"
     * or a null type gives jpg.
     */
    private fun extOf(uri: Uri): String {
        val mime = try { contentResolver.getType(uri) } catch (e: Exception) { null }
        return when {
            mime?.contains("png") == true -> "png"
            mime?.contains("webp") == true -> "webp"
            mime?.contains("gif") == true -> "gif"
            mime?.contains("video") == true -> "mp4"
            else -> "jpg"
        }
    }

    // 相册资源复制到沙盒 → FileProvider uri（与拍照同形），失败返回 null
    private fun persistCopy(src: Uri, ext: String): Uri? = try {
        // Copies the stream into a new timestamped file using a 64 KiB buffer. Any exception
        // returns null, and the caller then falls back to the source uri.
        val dir = File(filesDir, "media").apply { mkdirs() }
        val out = File(dir, "m_${System.currentTimeMillis()}.$ext")
        contentResolver.openInputStream(src).use { ins ->
            out.outputStream().use { ins?.copyTo(it, 65536) }
        }
        // The authority must match a FileProvider declared for this package; showConfirm builds
        // its uri in the same way.
        FileProvider.getUriForFile(this, packageName + ".fileprovider", out)
    } catch (e: Exception) { null }

    // ---- 预览确认 ----
    private fun showConfirm(kind: String, file: File) {
        // The content uri is built now, so useMedia can return it without touching the file again.
        pendingKind = kind; pendingFile = file
        pendingUri = FileProvider.getUriForFile(this, packageName + ".fileprovider", file).toString()
        controlBar?.visibility = View.GONE
        closeBtn?.visibility = View.GONE
        albumBtn.visibility = View.GONE
        hintText?.visibility = View.GONE
        recTimer?.visibility = View.GONE
        val isPhoto = kind == "image"
        confirmPhoto?.visibility = if (isPhoto) View.VISIBLE else View.GONE
        confirmVideo?.visibility = if (isPhoto) View.GONE else View.VISIBLE
        // The preview loads the local file directly, while the result uses the content uri string
        // stored above.
        if (isPhoto) confirmPhoto?.setImageURI(Uri.fromFile(file))
        else {
            // If the video view is missing, the method returns before the confirm layer is made
            // visible.
            val v = confirmVideo ?: return
            // A failure here is swallowed, and the layer is still shown without playback.
            runCatching {
                v.setVideoPath(file.absolutePath)
                v.setOnPreparedListener { it.isLooping = true; v.start() }   // 预览自动循环播放
            }
        }
        confirmLayer?.visibility = View.VISIBLE
    }

    /**
     * Deletes the captured file and clears the pending values. Playback is stopped before the
     * capture controls are restored; the timer stays hidden until the next recording begins.
     */
    private fun retakeMedia() {
        pendingFile?.delete(); pendingFile = null; pendingUri = null; pendingKind = null
        runCatching { confirmVideo?.stopPlayback() }
        confirmLayer?.visibility = View.GONE
        controlBar?.visibility = View.VISIBLE
        closeBtn?.visibility = View.VISIBLE
        albumBtn.visibility = View.VISIBLE
        hintText?.visibility = View.VISIBLE
    }

    /**
     * Returns only when both kind and uri are pending, which is after showConfirm and before any
     * retake.
     */
    private fun useMedia() {
        val k = pendingKind ?: return; val u = pendingUri ?: return
        returnOk(k, u)
    }

    // ---- 返回结果 ----
    private fun returnOk(kind: String, uri: String) {
        // The result holds only the two string extras; the activity finishes right after it is
        // set.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_KIND, kind).putExtra(EXTRA_URI, uri))
        finish()
    }
    private fun finishCancel() { setResult(Activity.RESULT_CANCELED); finish() }
    /**
     * True only when every permission in neededPerms is granted.
     */
    private fun hasAllPerms() = neededPerms.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }
    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, dp(14) is 38.5, which
     * becomes 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun circleDrawable(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(color)
    }
    private fun ringDrawable(bg: Int, stroke: Int, strokeW: Int) = GradientDrawable().apply {
        // A stroke color of 0 skips the stroke, leaving a filled oval.
        shape = GradientDrawable.OVAL; setColor(bg); if (stroke != 0) setStroke(strokeW, stroke)
    }
    /**
     * A filled rectangle with rounded corners, used for the timer, the buttons and the labels.
     */
    private fun roundBg(color: Int, radius: Int) = GradientDrawable().apply {
        cornerRadius = radius.toFloat(); setColor(color)
    }
    // 录制时长 m:ss，满最短时长后变绿
    private fun updateTimerText(tv: TextView, durMs: Long) {
        // For example, 65,400 ms gives sec = 65, which shows as "1:05". The text stays red below
        // 2,000 ms and turns green from there on.
        val sec = durMs / 1000
        val m = sec / 60; val s = sec % 60
        tv.text = String.format("%d:%02d", m, s)     // 0:00, 0:01 .. 0:30
        tv.setTextColor(if (durMs >= MIN_MEDIA_MS) SHUTTER_GREEN else 0xFFFF3B30.toInt())
    }
}
