/*
 * Exposes native Android features to a web page through @JavascriptInterface methods, most of
 * which return a string (JSON, "ok"/"fail" or an id) that the page reads synchronously.
 * Note-writing methods store through NoteRepository first, and call ReminderScheduler only after a
 * positive id or a successful update comes back, so scheduled alarms refer to stored notes.
 * Several calls reach MainActivity by casting appContext; when that cast fails they either return
 * a failure value or quietly skip the call. Backup, import and syncToEditor run on new threads;
 * backup and import report back through MainActivity.deliverBundleResult rather than through the
 * return value.
 */
package com.calsavex

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

/**
 * JS Bridge —— 网页通过它调用原生能力。
 * Android 12+：exact_alarm 由用户在系统设置里开启（canScheduleExactAlarms），[permissionSelfCheck] 按真值回报。
 */
class JsBridge(
    private val account: AccountManager,
    private val notes: NoteRepository,
    private val appContext: Context,
    private val media: MediaController,
    private val voice: VoiceWakeController,
    private val holdToTalk: HoldToTalk,
    private val versionName: String,
    private val versionCode: Long,
) {
    /**
     * Builds JSON from accountInfo but skips the "token" entry, so it never reaches the page. Null
     * becomes JSON null, Booleans and Numbers keep their type, and anything else is stored via
     * toString(); e.g. {"token":"t","a":true,"n":3} yields {"a":true,"n":3}.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun getAccount(): String {
        val info = account.accountInfo()
        return JSONObject().apply { for ((k, v) in info) { if (k == "token") continue; when (v) { null -> put(k, JSONObject.NULL); is Boolean -> put(k, v); is Number -> put(k, v); else -> put(k, v.toString()) } } }.toString()
    }

    @JavascriptInterface fun bindAccount(): String = if (account.bindLocalMock()) "ok" else "fail"
    /**
     * A blank openid is replaced by "wx_" plus the first ten characters of localId(), so the bind
     * still gets a non-blank id; a localId shorter than ten characters is used whole.
     */
    @JavascriptInterface fun bindWx(openid: String, nickname: String): String { val oid = if (openid.isBlank()) "wx_" + account.localId().take(10) else openid; return if (account.bindWx(oid, nickname)) "ok" else "fail" }

    /**
     * Every non-digit is stripped before the check, so "138-0000-0000" becomes 11 digits and
     * passes. Fewer than 11 digits fails without calling bindPhone, because && short-circuits.
     */
    @JavascriptInterface
    @Throws(IOException::class)
    fun bindPhone(phone: String): String { val p = phone.filter { c -> c.isDigit() }; return if (p.length >= 11 && account.bindPhone(p)) "ok" else "fail" }

    @JavascriptInterface
    @Throws(IOException::class)
    fun sendSmsCode(phone: String): String { val p = phone.filter { c -> c.isDigit() }; return if (p.length >= 11) "ok" else "fail" }

    @JavascriptInterface
    @Throws(IOException::class)
    fun checkSmsCode(phone: String, code: String): String { val p = phone.filter { c -> c.isDigit() }; return if (p.length >= 11 && code.length == 6) "ok" else "fail" }

    /**
     * Formats as name(code), e.g. "1.2.0(12)"; upgradeInfo builds its current field the same way.
     */
    @JavascriptInterface fun appVersion(): String = "$versionName($versionCode)"
    /**
     * Behaves like upgradeCheckNow below. If appContext is not a MainActivity, the safe call skips
     * and "ok" is still returned; only an exception thrown by onUpdateClicked gives "fail".
     */
    @JavascriptInterface fun triggerUpdate(): String {
        return try { (appContext as? MainActivity)?.onUpdateClicked(); "ok" } catch (e: Exception) { "fail" }
    }

    /**
     * 检查更新：触发 MainActivity.onUpdateClicked，无返回值。
     */
    @JavascriptInterface
    fun upgradeCheckNow(): String {
        return try {
            (appContext as? MainActivity)?.onUpdateClicked()
            "ok"
        } catch (e: Exception) { "fail" }
    }

    /**
     * 升级诊断：返回 MainActivity.diagnoseUpgrade 的 JSON；拿不到 Activity 或异常时返回 ok=false 与原因。
     */
    @JavascriptInterface
    fun upgradeDiagnose(): String {
        return try {
            val main = appContext as? MainActivity
            // The failure JSON is written by hand. In the catch branch the exception message is
            // cut to 60 characters, and a null message leaves the text after the colon empty.
            if (main == null) "{\"ok\":false,\"reason\":\"拿不到 Activity 上下文\"}"
            else main.diagnoseUpgrade()
        } catch (e: Exception) {
            "{\"ok\":false,\"reason\":\"诊断异常：${e.javaClass.simpleName}：${e.message?.take(60) ?: ""}\"}"
        }
    }

    /**
     * 首屏就绪：通知 MainActivity 隐藏品牌闪屏。
     * 拿不到 Activity 时静默忽略；异常时返回 "fail"。
     */
    @JavascriptInterface
    fun firstScreenReady(): String {
        return try { (appContext as? MainActivity)?.hideBrandSplash(); "ok" } catch (e: Exception) { "fail" }
    }

    /**
     * 升级快照：当前 vs 远端版本 + 是否有新版 + 是否强制升级。
     * 远端无数据时 hasNew=false，latest=versionName。
     */
    @JavascriptInterface
    fun upgradeInfo(): String {
        val current = "$versionName($versionCode)"
        val main = appContext as? MainActivity
        // Any exception from currentUpgradeMeta is treated the same as having no remote data.
        val meta = try { main?.currentUpgradeMeta() } catch (e: Exception) { null }
        val latest = meta?.version ?: versionName
        val latestCode = meta?.versionCode ?: versionCode
        // hasNew depends only on whether metadata was obtained, not on comparing version codes.
        val hasNew = meta != null
        val force = meta?.forceUpdate ?: false
        // Example: installed "1.0"/10 with remote "2.0"/20 and no force gives
        // {"current":"1.0(10)","latest":"2.0","code":20,"hasNew":true,"force":false}.
        return "{\"current\":\"$current\",\"latest\":\"$latest\",\"code\":$latestCode,\"hasNew\":$hasNew,\"force\":$force}"
    }

    /**
     * The calls chain saveNote → saveNoteEx → saveNoteRich, adding a null media uri and then the
     * "ring" style.
     */
    @JavascriptInterface
    fun saveNote(content: String, kind: String, remindAtMs: Long): String = saveNoteEx(content, kind, remindAtMs, null)

    @JavascriptInterface
    fun saveNoteEx(content: String, kind: String, remindAtMs: Long, mediaUri: String?): String =
        saveNoteRich(content, kind, remindAtMs, mediaUri, "ring")

    /** 写入便签（含通知风格），有提醒时间则排程提醒。 */
    @JavascriptInterface
    fun saveNoteRich(content: String, kind: String, remindAtMs: Long, mediaUri: String?, style: String): String {
        // An unknown style falls back to "ring"; e.g. "loud" is stored as "ring". saveNoteRichList
        // and updateNote repeat the same list.
        val s = if (style in arrayOf("none", "silent", "vibrate", "ring", "media")) style else "ring"
        val id = notes.insert(content, kind, mediaUri, null, remindAtMs, s)
        // A non-positive id means the insert failed. Returning here, before scheduling, keeps
        // alarms from pointing at a note that was not stored.
        if (id <= 0) return "-1"
        if (remindAtMs > 0) ReminderScheduler.schedule(appContext, id, content, kind, remindAtMs)
        return id.toString()
    }

    /** 桌面待办多类型混合（文字+多媒体清单）。 */
    @JavascriptInterface
    fun saveNoteRichList(content: String, remindAtMs: Long, mediaListJson: String, style: String, recurFlag: Int = 0): String {
        val s = if (style in arrayOf("none", "silent", "vibrate", "ring", "media")) style else "ring"
        // 取数组首项的 kind/uri 作为该便签的主类型
        var kind = "text"; var uri: String? = null
        // Only the first array element decides the note's kind and uri, and the full JSON string
        // is still stored as given. An empty array keeps "text" with a null uri, and an empty or
        // missing uri becomes null. Unparseable JSON returns "-1" before anything is written.
        try {
            val arr = org.json.JSONArray(mediaListJson)
            if (arr.length() > 0) { val o = arr.getJSONObject(0); kind = o.optString("kind", "text"); uri = o.optString("uri", "").ifEmpty { null } }
        } catch (_: Exception) { return "-1" }
        // Only a recurFlag of exactly 1 makes the note recurring; 0, 2 or negative values all mean
        // a one-off note.
        val isRecur = recurFlag == 1
        val id = notes.insert(content, kind, uri, mediaListJson, remindAtMs, s, isRecur)
        if (id <= 0) return "-1"
        if (remindAtMs > 0) ReminderScheduler.schedule(appContext, id, content, kind, remindAtMs, isRecur)
        return id.toString()
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun listNotes(): String = notes.listAsJson()

    /** 增量拉取：只返回 id>afterId 的前 limit 条。 */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun listNotesAfter(afterId: Long, limit: Int): String = notes.listAfterAsJson(afterId, limit)

    @JavascriptInterface
    fun updateNote(id: Long, content: String, kind: String, remindAtMs: Long, mediaUri: String?, style: String): String {
        val s = if (style in arrayOf("none", "silent", "vibrate", "ring", "media")) style else "ring"
        // A failed update returns before the alarm is touched, so any earlier reminder stays
        // scheduled.
        if (!notes.update(id, content, kind, mediaUri, null, remindAtMs, s)) return "fail"
        // Cancelling first and then rescheduling means a cleared time (remindAtMs ≤ 0) leaves no
        // alarm, and a changed time leaves only the new one.
        ReminderScheduler.cancel(appContext, id)
        if (remindAtMs > 0) ReminderScheduler.schedule(appContext, id, content, kind, remindAtMs)
        return "ok"
    }

    /**
     * The alarm is cancelled before delete runs and stays cancelled even if delete reports
     * failure; let only puts the two calls in order.
     */
    @JavascriptInterface
    fun deleteNote(id: Long): String = ReminderScheduler.cancel(appContext, id).let { if (notes.delete(id)) "ok" else "fail" }

    @JavascriptInterface
    fun restoreNote(id: Long): String = if (notes.restore(id)) "ok" else "fail"

    @JavascriptInterface
    @Throws(JSONException::class)
    fun listTrash(): String = notes.trashAsJson()

    @JavascriptInterface
    fun emptyTrash(): String = notes.emptyTrash().toString()

    @JavascriptInterface
    fun noteCount(): String = notes.count().toString()

    /**
     * 导出全量备份 → 成功后弹系统分享面板。重活丢到后台线程，结果经 deliverBundleResult 回传。
     */
    @JavascriptInterface
    fun exportBundle(): String {
        // The export runs on a new thread so the bridge call returns at once; the returned text
        // only says packing has started.
        Thread {
            try {
                val res = BackupBundle.export(appContext, notes, account)
                // 导出成功则弹系统分享面板
                val obj = runCatching { JSONObject(res) }.getOrNull()
                // The share panel opens only when ok is true, and deliverBundleResult runs
                // afterwards in both cases.
                if (obj?.optBoolean("ok") == true) {
                    (appContext as? MainActivity)?.shareBackupFile(obj.optString("file"))
                }
                (appContext as? MainActivity)?.deliverBundleResult(res, "export")
            } catch (e: Exception) {
                // Only the exception's class name goes into the reason.
                val err = "{\"ok\":false,\"reason\":\"导出异常：${e.javaClass.simpleName}\"}"
                (appContext as? MainActivity)?.deliverBundleResult(err, "export")
            }
        }.start()
        return "已开始打包，完成后在分享面板选微信"
    }

    /** uri 为空时打开系统文件选择器；否则在后台导入该备份包。 */
    @JavascriptInterface
    fun importBundle(uri: String?): String {
        // A null or blank uri asks for the file picker, which needs a MainActivity; without one, a
        // JSON failure is returned at once.
        if (uri.isNullOrBlank()) {
            val a = (appContext as? MainActivity) ?: return "{\"ok\":false,\"reason\":\"无文件选择器上下文\"}"
            a.pickBundleForImport()
            return "已打开文件选择器，选择备份包"
        }
        // The import also runs off the calling thread, and its outcome arrives through
        // deliverBundleResult tagged "import".
        Thread {
            try {
                val res = BackupBundle.import_(appContext, notes, account, uri)
                (appContext as? MainActivity)?.deliverBundleResult(res, "import")
            } catch (e: Exception) {
                val err = "{\"ok\":false,\"reason\":\"导入异常：${e.javaClass.simpleName}\"}"
                (appContext as? MainActivity)?.deliverBundleResult(err, "import")
            }
        }.start()
        return "正在校验导入，请稍候"
    }

    // ── 笔记同步（见 NoteSync）──────────────────────────────────
    /** 在后台线程往编辑器推送一次便签。 */
    @JavascriptInterface
    fun syncToEditor(): String {
        // Exceptions inside the worker thread are swallowed, so "started" only means the thread
        // was launched. syncToEditorNow runs syncNow on the calling thread and returns its text.
        return try { Thread { try { NoteSync.syncNow(appContext, notes, account) } catch (_: Exception) {} }.start(); "started" } catch (_: Exception) { "fail" }
    }

    /** 同 syncToEditor，但阻塞等结果。 */
    @JavascriptInterface
    fun syncToEditorNow(): String = try { NoteSync.syncNow(appContext, notes, account) }
                                     catch (e: Exception) { "{\"ok\":false,\"reason\":\"${e.javaClass.simpleName}\"}" }

    /** 取当前同步目标地址。 */
    @JavascriptInterface fun editorHost(): String = NoteSync.getHost(appContext)
    /** 保存同步目标地址。 */
    @JavascriptInterface fun setEditorHost(host: String): String { NoteSync.setHost(appContext, host); return "ok" }

    // ── 多媒体 ─────────────────────────────────────
    /** 按 kind 发起多媒体选择。 */
    @JavascriptInterface
    fun pickMedia(kind: String): String { media.pick(kind); return "ok" }

    /** 从相册选取媒体。 */
    @JavascriptInterface
    fun pickMediaAlbum(): String { media.pickAlbum(); return "ok" }

    /** 从相册选头像。 */
    @JavascriptInterface
    fun pickAvatar(): String { media.pickAvatarAlbum(); return "ok" }

    /** 交给 MediaController 打开多媒体。 */
    @JavascriptInterface
    fun openMedia(uri: String, kind: String): String { media.openMedia(uri, kind); return "ok" }

    /** 把网址交给外部应用打开。 */
    @JavascriptInterface
    fun openExternal(url: String): String = try { if (media.openExternal(url)) "ok" else "fail" } catch (_: Exception) { "fail" }

    /** 按来源取头像：source=camera 走相机，其余走相册。 */
    @JavascriptInterface
    fun pickAvatarSource(source: String): String {
        try {
            // Any source other than exactly "camera", including an empty string, opens the album.
            if (source == "camera") media.pickAvatarCamera() else media.pickAvatarAlbum()
            return "ok"
        } catch (_: Exception) { return "fail" }
    }

    /** 取 uri 末段文件名，映射成 appassets 本地媒体地址；取不到返回空串。 */
    @JavascriptInterface
    fun mediaPlayUrl(uri: String): String {
        return try {
            val u = Uri.parse(uri)
            val name = (u.lastPathSegment ?: "").substringAfterLast('/')
            if (name.isNullOrBlank()) "" else "https://appassets.androidplatform.net/media/$name"
        } catch (_: Exception) { "" }
    }

    /**
     * 读取一段语音（content:// 或本地文件路径）为 base64 data URL。
     * 为空或超过 8MB 返回空串。
     */
    @JavascriptInterface
    fun readAudioBase64(uri: String): String {
        return try {
            val parsed = Uri.parse(uri)
            val bytes: ByteArray? = if (uri.startsWith("content://")) {
                appContext.contentResolver.openInputStream(parsed)?.use { it.readBytes() }
            } else {
                val f = java.io.File(uri); if (f.exists()) f.readBytes() else null
            }
            if (bytes == null || bytes.isEmpty()) return ""
            // 8 * 1024 * 1024 = 8,388,608 bytes. The limit is checked after the whole file has
            // been read.
            if (bytes.size > 8 * 1024 * 1024) return ""
            // The extension defaults to wav when the last segment has no dot, and lowercase makes
            // "MP3" match. E.g. clip.M4A → m4a → audio/mp4, while note.flac matches nothing and
            // becomes audio/wav.
            val ext = (parsed.lastPathSegment ?: "").substringAfterLast('.', "wav").lowercase()
            val mime = when (ext) { "webm" -> "webm"; "mp3" -> "mpeg"; "aac" -> "aac"; "m4a" -> "mp4"; "ogg" -> "ogg"; else -> "wav" }
            "data:audio/$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (_: Exception) { "" }
    }

    // ── 语音唤醒（VoiceWakeController）────
    /** 本机语音唤醒是否可用。返回 "yes"/"no"。 */
    @JavascriptInterface
    fun voiceWakeCapability(): String = if (voice.capability()) "yes" else "no"

    /** 开始语音唤醒，返回 VoiceWakeController 的结果。 */
    @JavascriptInterface
    fun voiceWakeStart(): String = voice.start()

    @JavascriptInterface
    fun voiceWakeStop(): String = voice.stop()

    /** 取闹钟声音设置（返回 JSON）：{soundOn, ringtone, customName} */
    @JavascriptInterface
    fun getSoundPrefs(): String = try {
        // If a RingtonePrefs read or a put throws, the hardcoded fallback is returned. A null
        // customName makes JSONObject.put remove the key, so the page sees it missing rather than
        // null, unlike in the fallback.
        JSONObject()
            .put("soundOn", RingtonePrefs.isSoundOn(appContext))
            .put("ringtone", RingtonePrefs.ringtone(appContext))
            .put("customName", RingtonePrefs.customName(appContext))
            .toString()
    } catch (_: Exception) { "{\"soundOn\":true,\"ringtone\":\"手机默认铃声\",\"customName\":null}" }

    /** 开/关闹钟声音，并重建通知渠道。 */
    @JavascriptInterface
    fun setSoundOn(on: Boolean): String = try { RingtonePrefs.setSoundOn(appContext, on); ReminderScheduler.rebuildChannel(appContext); "ok" } catch (_: Exception) { "fail" }

    /** 设置闹钟铃声，并重建通知渠道。 */
    @JavascriptInterface
    fun setRingtone(name: String): String = try { RingtonePrefs.setRingtone(appContext, name); ReminderScheduler.rebuildChannel(appContext); "ok" } catch (_: Exception) { "fail" }

    /** 自定义闹钟铃声：保存显示名与 uri，并重建通知渠道。 */
    @JavascriptInterface
    fun setCustomRingtone(name: String, uri: String?): String = try { RingtonePrefs.setCustomRingtone(appContext, name, uri); ReminderScheduler.rebuildChannel(appContext); "ok" } catch (_: Exception) { "fail" }

    /**
     * The result reflects ReminderScheduler.schedule's Boolean, and only recurFlag 1 marks the
     * reminder as recurring.
     */
    @JavascriptInterface
    fun scheduleReminder(id: Long, content: String, kind: String, atMs: Long, recurFlag: Int = 0): String =
        if (ReminderScheduler.schedule(appContext, id, content, kind, atMs, recurFlag == 1)) "ok" else "fail"

    @JavascriptInterface
    fun cancelReminder(id: Long): String { ReminderScheduler.cancel(appContext, id); return "ok" }

    /**
     * The alarm is cancelled before the note is flagged done. Neither result is checked, so "ok"
     * is always returned.
     */
    @JavascriptInterface
    fun markReminderDone(id: Long): String { ReminderScheduler.cancel(appContext, id); notes.markRemindDone(id); return "ok" }

    @JavascriptInterface
    fun snoozeReminder(id: Long, atMs: Long): String {
        // The stored note is read so the new alarm carries its current content and kind. A missing
        // note, or a failed time update, returns "fail" before anything is scheduled.
        val n = notes.get(id) ?: return "fail"
        if (!notes.updateRemindAt(id, atMs)) return "fail"
        ReminderScheduler.schedule(appContext, id, n.content, n.kind, atMs)
        return "ok"
    }

    /** 语音转文字。 */
    @JavascriptInterface
    fun voiceDictate(): String = voice.dictate()

    // 按住说话（HoldToTalk）
    @JavascriptInterface fun voiceHoldStart(): String { return holdToTalk.start() }
    @JavascriptInterface fun voiceHoldStop(): String { return holdToTalk.stop() }
    @JavascriptInterface fun voiceHoldCancel(): String { return holdToTalk.cancel() }

    /** 开激励视频；拿不到 Activity 时返回 "fail"。 */
    @JavascriptInterface
    fun showRewardAd(): String {
        // The string from startRewardAd is passed straight through.
        val a = (appContext as? MainActivity) ?: return "fail"
        return a.startRewardAd()
    }

    /** 激励视频是否已就绪；拿不到 Activity 时为 false。 */
    @JavascriptInterface
    fun rewardAdReady(): Boolean {
        val a = (appContext as? MainActivity) ?: return false
        return a.rewardAdReady()
    }

    /**
     * 拉起微信支付。appPayJson 为支付参数 JSON。
     * 返回 {ok:true} 起单成功，{ok:false,err:"..."} 起单失败或参数解析失败。
     */
    @JavascriptInterface
    fun requestWxPay(appPayJson: String): String {
        return try {
            val p = JSONObject(appPayJson)
            val err = WxPay.pay(appContext, p)
            // A null from WxPay.pay means the order started; any other value goes in as err. Any
            // exception, including one thrown inside pay, maps to the fixed parse-failure message.
            if (err == null) "{\"ok\":true}" else "{\"ok\":false,\"err\":\"$err\"}"
        } catch (e: Exception) { "{\"ok\":false,\"err\":\"支付参数解析失败\"}" }
    }

    /** 恢复所有「待响」便签的闹钟。 */
    fun restorePendingReminders() {
        // Long.MAX_VALUE as the bound lets every pending reminder through regardless of its time.
        // This method has no @JavascriptInterface, so only native code can call it.
        for (n in notes.pendingReminders(Long.MAX_VALUE)) {
            ReminderScheduler.schedule(appContext, n.id, n.content, n.kind, n.remindAt)
        }
    }

    // ── 权限自检 / 设置跳转 ────────────────────────────────────────
    // Android 12+(S) 起 exact_alarm 需用户在系统设置里开启
    // （canScheduleExactAlarms 返回 false 直到用户开启），自检按 SDK 真值回报。
    @JavascriptInterface
    @Throws(JSONException::class)
    fun permissionSelfCheck(): String {
        val o = JSONObject()
        o.put("notification", NotificationManagerCompat.from(appContext).areNotificationsEnabled())
        // exact_alarm：S+(31) 须真调系统 API；S 以下视为已允许。
        val exact = if (Build.VERSION.SDK_INT >= 31) {
            // canScheduleExactAlarms exists only from API 31, so the SDK check guards the call; on
            // older releases exact_alarm is reported as true.
            val am = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.canScheduleExactAlarms()
        } else true
        o.put("exact_alarm", exact)
        // These checks only read the current grant state for microphone and camera; nothing is
        // requested here.
        o.put("microphone", ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        o.put("camera", ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        // sdk lets the page see whether exact_alarm came from the system or was forced true below
        // API 31.
        o.put("sdk", Build.VERSION.SDK_INT)
        return o.toString()
    }

    /**
     * 跳转系统应用详情页，供用户在那里开启各项权限。
     */
    @JavascriptInterface
    fun openAppSettings(): String {
        return try {
            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a Context that may not be
            // an Activity.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", appContext.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent); "ok"
        } catch (e: Exception) { "fail" }
    }

    /**
     * 原生 GET —— 绕开 WebView 的 CORS。同步在调用线程执行，返回 JSON 串。
     * 不开缓存；超时默认 8s（timeoutMs 在 1000..30000 内时采用）。失败时 ok=false。
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun httpGetText(url: String, timeoutMs: Int): String {
        var conn: HttpURLConnection? = null
        return try {
            // A timeoutMs outside 1000..30000, e.g. 0 or 60000, becomes 8000, and the value is
            // used for both connect and read.
            val to = if (timeoutMs in 1000..30000) timeoutMs else 8000
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = to; readTimeout = to
                instanceFollowRedirects = true
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Accept", "application/json")
            }
            // Reading responseCode sends the request. A non-2xx code returns early, and finally
            // still disconnects.
            val code = conn.responseCode
            if (code !in 200..299) return JSONObject().put("ok", false).put("err", "HTTP $code").toString()
            // The body is decoded as UTF-8 whatever charset the response declares, and is embedded
            // whole as a JSON string value.
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            JSONObject().put("ok", true).put("body", body).toString()
        } catch (e: Exception) {
            // The error text is the class name plus up to 60 characters of the message, e.g.
            // "SocketTimeoutException:timeout".
            JSONObject().put("ok", false).put("err", "${e.javaClass.simpleName}:${(e.message ?: "").take(60)}").toString()
        } finally { conn?.disconnect() }
    }

}
