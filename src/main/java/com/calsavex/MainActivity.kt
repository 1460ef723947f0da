package com.calsavex

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewAssetLoader
import com.calsavex.app.*
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 启动页：全屏 WebView 承载网页，网页经 JsBridge 调原生能力；首屏就绪前盖一层品牌闪屏。
 *
 * 页面与本地媒体都走 appassets.androidplatform.net：/media/ 取 files/media，
 * 其余取已应用的更新目录（没有则取 assets 里的页面）。联网只在后台线程。
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val PAGE_URL = "https://appassets.androidplatform.net/index.html"
    }

    val otaConfig: OtaConfig by lazy { OtaConfig.load(this) }
    val updateManager: UpdateManager by lazy { UpdateManager(filesDir) }
    lateinit var media: MediaController
        private set

    private lateinit var webView: WebView
    private lateinit var splash: View
    private lateinit var notes: NoteRepository
    private lateinit var account: AccountManager
    private lateinit var voice: VoiceWakeController
    private lateinit var holdToTalk: HoldToTalk

    private val wxPayListener: (Int, String) -> Unit = { code, msg ->
        runOnUiThread { callPage("_onWxPayResult", "$code,${JSONObject.quote(msg)}") }
    }

    // 导入备份：系统文件选择器选包 → 后台导入 → 结果回传网页
    private val pickBundle = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) lifecycleScope.launch(Dispatchers.IO) {
            deliverBundleResult(BackupBundle.import_(this@MainActivity, notes, account, uri.toString()), "import")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notes = NoteRepository(this)
        account = AccountManager(this)
        webView = WebView(this)
        // MediaController registers its launchers, so it is created before the activity starts.
        media = MediaController(this, webView).apply { onAvatarSaved = { account.setAvatar(it) } }
        voice = VoiceWakeController(this, webView, ::hasMic, ::requestMic)
        holdToTalk = HoldToTalk(this, webView, ::hasMic, ::requestMic)
        val bridge = JsBridge(account, notes, this, media, voice, holdToTalk, versionName(), versionCode())
        buildUi(bridge)
        WxPayResultBus.listener = wxPayListener

        if (!PrivacyConsent.isAgreed(this)) askPrivacy()
        ReminderScheduler.ensureChannel(this)
        OtaNotifyWorker.enqueue(this)
        bridge.restorePendingReminders()
        reliableForegroundCheck(System.currentTimeMillis())
        lifecycleScope.launch { foregroundCheckLoop() }
        if (intent.getBooleanExtra("auto_check_update", false)) onUpdateClicked()
    }

    override fun onDestroy() {
        media.onDestroy()
        voice.onDestroy()
        holdToTalk.onDestroy()
        if (WxPayResultBus.listener === wxPayListener) WxPayResultBus.listener = null
        super.onDestroy()
    }

    // ---- UI：代码构建 ----
    @SuppressLint("SetJavaScriptEnabled")
    private fun buildUi(bridge: JsBridge) {
        val assets = WebViewAssetLoader.Builder()
            .addPathHandler("/media/", WebViewAssetLoader.InternalStoragePathHandler(this, File(filesDir, "media")))
            .addPathHandler("/") { path ->
                val applied = updateManager.appliedHotDir() ?: updateManager.appliedEntryDir()
                val handler = if (applied != null) WebViewAssetLoader.InternalStoragePathHandler(this, applied)
                              else WebViewAssetLoader.AssetsPathHandler(this)
                handler.handle(path)
            }
            .build()
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assets.shouldInterceptRequest(request.url)
        }
        webView.addJavascriptInterface(bridge, "NK")
        // 提醒通知点进来：把便签 id 交给页面
        val noteId = intent.getLongExtra(ReminderScheduler.EXTRA_NOTE_ID, -1L)
        webView.loadUrl(if (noteId > 0) "$PAGE_URL?note_id=$noteId" else PAGE_URL)

        splash = TextView(this).apply {
            text = getString(R.string.app_name)
            textSize = 36f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(0xFF34C759.toInt())
        }
        setContentView(FrameLayout(this).apply {
            addView(webView, FrameLayout.LayoutParams(-1, -1))
            addView(splash, FrameLayout.LayoutParams(-1, -1))
        })
    }

    fun hideBrandSplash() = runOnUiThread { splash.visibility = View.GONE }

    private fun askPrivacy() {
        AlertDialog.Builder(this)
            .setTitle("隐私政策")
            .setMessage("使用脑口袋前，请阅读并同意隐私政策。同意前不会请求广告。")
            .setCancelable(false)
            .setPositiveButton("同意") { _, _ -> PrivacyConsent.agree(this) }
            .setNegativeButton("不同意", null)
            .show()
    }

    private fun hasMic() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun requestMic() = runOnUiThread {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1)
    }

    /** 调网页 window.NK_APP[fn](args)；页面未定义时什么都不做。须在 UI 线程调用。 */
    private fun callPage(fn: String, args: String) {
        webView.evaluateJavascript("window.NK_APP&&window.NK_APP.$fn&&window.NK_APP.$fn($args);", null)
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun contentUri(file: File) = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)

    // ---- 版本 ----
    fun versionName(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    fun versionCode(): Long = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))

    // ---- 升级 ----
    /** 手动检查更新：有新版弹窗，已是最新 / 检查失败如实提示。 */
    fun onUpdateClicked() {
        lifecycleScope.launch {
            when (val r = withContext(Dispatchers.IO) { checkUpdateDetailed() }) {
                is CheckResult.HasNew -> showUpdatePrompt(r.meta)
                CheckResult.UpToDate -> toast("已是最新版本 ${versionName()}")
                is CheckResult.Failed -> toast("检查更新失败：${r.reason}")
            }
        }
    }

    /** 升级弹窗：强制升级时没有「稍后」。 */
    private fun showUpdatePrompt(meta: OtaMeta) {
        val b = AlertDialog.Builder(this)
            .setTitle("发现新版本 ${meta.version}")
            .setMessage(meta.releaseNoteHint())
            .setCancelable(!meta.forceUpdate)
            .setPositiveButton("升级") { _, _ -> installUpdate(meta) }
        if (!meta.forceUpdate) b.setNegativeButton("稍后", null)
        b.show()
    }

    /** 下载校验整包后交给系统安装器；下载失败则改用外部浏览器打开下载地址。 */
    private fun installUpdate(meta: OtaMeta) {
        lifecycleScope.launch {
            val apk = withContext(Dispatchers.IO) { downloadUpdateApk(meta) }
            if (apk == null) {
                if (!openDownloadedUpdate(meta)) toast("下载更新失败")
                return@launch
            }
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(contentUri(apk), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }

    /** 升级诊断 JSON。阻塞联网，只在后台线程调用（JsBridge 即是）。 */
    fun diagnoseUpgrade(): String = runBlocking { diagnoseUpgradeJson() }

    /** 服务器上比本机新的版本；没有（或查不到）为 null。阻塞联网，只在后台线程调用。 */
    fun currentUpgradeMeta(): OtaMeta? = runBlocking { fetchPendingMeta() }

    /**
     * 前台检查：pulse 有新推送 → 记为待提示；有待提示的新版 → 弹升级窗后清标记；
     * 服务器有本壳可用的更新热包 → 下载应用并重载页面。
     */
    fun reliableForegroundCheck(now: Long) {
        lifecycleScope.launch(Dispatchers.IO) {
            fetchPulse()?.let { markPushed(it) }
            if (hasPending()) {
                fetchPendingMeta()?.let { meta ->
                    withContext(Dispatchers.Main) { showUpdatePrompt(meta) }
                    clearInAppPending()
                }
            }
            val meta = fetchOtaMeta() ?: return@launch
            val hot = meta.hot ?: return@launch
            if (hot.hotCode > updateManager.appliedHotCode() && versionCode() >= hot.hotMinShellCode &&
                downloadHotUpdate(meta) != null
            ) {
                withContext(Dispatchers.Main) { webView.reload() }
            }
        }
    }

    // ---- 备份 ----
    fun shareBackupFile(path: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, contentUri(File(path)))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runOnUiThread { startActivity(Intent.createChooser(send, "分享备份包")) }
    }

    /** 导出/导入结果交给页面 window.NK_APP._onBundleResult(op, result)。 */
    fun deliverBundleResult(json: String, op: String) =
        runOnUiThread { callPage("_onBundleResult", "${JSONObject.quote(op)},$json") }

    fun pickBundleForImport() = runOnUiThread { pickBundle.launch("*/*") }

    // ---- 激励视频 ----
    fun startRewardAd(): String = RewardAd.show(this, webView)

    fun rewardAdReady(): Boolean = RewardAd.ready()
}
