package com.calsavex

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

/** The jobs the page offers, through the bridge as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class BridgeJobsTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val otaBase = OtaConfig.load(ctx).otaBaseUrl

    private fun versionJson(code: Int, apk: ByteArray = ByteArray(0), extra: String = "") =
        ("""{"version":"1.0.$code","version_code":$code,"download_url":"$otaBase/app.apk",""" +
            """"hash_sha256":"${sha256(apk)}","release_note":"修复若干问题"$extra}""").toByteArray()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    private fun bundleResult(a: MainActivity, op: String): JSONObject {
        waitUntil { a.lastJs.contains("_onBundleResult(\"$op\",") }
        return JSONObject(a.lastJs.substringAfter("_onBundleResult(\"$op\",").removeSuffix(");"))
    }

    @Test
    fun notesAreSavedListedTrashedAndRestored() {
        val nk = startMain().bridge
        fun listed() = JSONArray(nk.listNotes()).let { arr -> (0 until arr.length()).map { arr.getJSONObject(it).getString("content") } }
        val id = nk.saveNote("买牛奶", "text", 0).toLong()
        assertEquals(listOf("买牛奶"), listed())
        assertEquals("ok", nk.deleteNote(id))
        assertEquals(emptyList<String>(), listed())
        assertTrue(nk.listTrash().contains("买牛奶"))
        assertEquals("fail", nk.deleteNote(id))
        assertEquals("ok", nk.restoreNote(id))
        assertEquals(listOf("买牛奶"), listed())
        assertEquals("1", nk.noteCount())
    }

    @Test
    fun notesAreEditedPagedAndTheirRemindersSnoozedOrDone() {
        val nk = startMain().bridge
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val at = System.currentTimeMillis() + 3_600_000
        val rich = nk.saveNoteRich("看图", "image", 0, "content://com.calsavex.fileprovider/media/a.jpg", "loud").toLong()
        assertEquals("ring", JSONArray(nk.listNotes()).getJSONObject(0).getString("remind_style"))
        val list = nk.saveNoteRichList("清单", at, """[{"kind":"voice","uri":"content://x/v.m4a"},{"kind":"image"}]""", "media", 1).toLong()
        assertEquals("-1", nk.saveNoteRichList("坏清单", 0, "not json", "ring"))
        val first = JSONArray(nk.listNotesAfter(0, 1)).getJSONObject(0)
        assertEquals(list, first.getLong("id"))
        assertEquals("voice", first.getString("kind"))
        assertEquals(1, first.getInt("recur"))
        assertEquals(rich, JSONArray(nk.listNotesAfter(list, 10)).getJSONObject(0).getLong("id"))

        assertEquals("ok", nk.updateNote(rich, "看新图", "image", at + 1, null, "ring"))
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == at + 1 })
        assertEquals("ok", nk.snoozeReminder(list, at + 600_000))
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == at + 600_000 })
        assertEquals("ok", nk.markReminderDone(list))
        assertTrue(alarms.scheduledAlarms.none { it.triggerAtTime == at + 600_000 })
        assertEquals("fail", nk.snoozeReminder(999, at))
        nk.deleteNote(rich)
        assertEquals("fail", nk.updateNote(rich, "回收站里不能改", "text", 0, null, "ring"))
    }

    @Test
    fun aReminderIsScheduledForItsTimeAndCancelled() {
        val nk = startMain().bridge
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val at = System.currentTimeMillis() + 3_600_000
        val id = nk.saveNote("开会", "text", at).toLong()
        val alarm = alarms.scheduledAlarms.single { it.triggerAtTime == at }
        assertEquals(id, shadowOf(alarm.operation).savedIntent.getLongExtra(ReminderScheduler.EXTRA_NOTE_ID, -1))
        assertEquals("fail", nk.scheduleReminder(id, "开会", "text", System.currentTimeMillis() - 1000, 0))
        assertEquals("ok", nk.cancelReminder(id))
        assertTrue(alarms.scheduledAlarms.none { it.triggerAtTime == at })
    }

    @Test
    fun accountIsBoundAndItsSecretsStayEncrypted() {
        val a = startMain()
        val nk = a.bridge
        assertEquals("ok", nk.bindAccount())
        assertEquals("ok", nk.bindWx("", "小明"))
        assertEquals("fail", nk.bindPhone("12345"))
        assertEquals("fail", nk.sendSmsCode("1380013"))
        assertEquals("ok", nk.sendSmsCode("13800138000"))
        assertEquals("fail", nk.checkSmsCode("13800138000", "123"))
        assertEquals("ok", nk.checkSmsCode("13800138000", "123456"))
        assertEquals("ok", nk.bindPhone("138-0013-8000"))
        val acc = JSONObject(nk.getAccount())
        assertEquals("BOUND", acc.getString("state"))
        assertTrue(acc.getString("user_id").matches(Regex("\\d{8}")))
        assertTrue(acc.getBoolean("bound"))
        assertEquals("小明", acc.getString("nickname"))
        assertEquals("13800138000", acc.getString("phone"))
        assertFalse(acc.has("token"))
        val db = SQLiteDatabase.openDatabase(a.getDatabasePath("calsavex_account.db").path, null, SQLiteDatabase.OPEN_READONLY)
        db.rawQuery("SELECT phone, token, wx_openid FROM account", null).use { c ->
            c.moveToFirst()
            assertFalse(c.getString(0).contains("13800138000"))
            assertEquals(32, CryptoManager.decrypt(c.getString(1))!!.length)
            assertTrue(CryptoManager.decrypt(c.getString(2))!!.startsWith("wx_"))
        }
        db.close()
    }

    @Test
    fun backupIsExportedSharedAndImportedThroughThePicker() {
        val a = startMain()
        val nk = a.bridge
        nk.saveNote("保留的便签", "text", 0)
        val lost = nk.saveNote("误删的便签", "text", 0).toLong()
        nk.exportBundle()
        val exported = bundleResult(a, "export")
        assertTrue(exported.toString(), exported.getBoolean("ok"))
        assertEquals(2, exported.getInt("notes"))
        val share = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val send = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)

        nk.deleteNote(lost)
        nk.emptyTrash()
        nk.importBundle(null)
        waitUntil { shadowOf(a).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(exported.getString("file")))))
        val imported = bundleResult(a, "import")
        assertEquals(1, imported.getInt("added"))
        assertTrue(nk.listNotes().contains("误删的便签"))
    }

    @Test
    fun upgradeCheckPromptsForANewVersionAndInstallsIt() {
        val apk = "new apk".toByteArray()
        val server = otaServer(ctx, mapOf("version.json" to versionJson(135, apk), "app.apk" to apk))
        try {
            val a = startMain()
            assertEquals("ok", a.bridge.upgradeCheckNow())
            waitUntil { latestDialog().title() == "发现新版本 1.0.135" }
            val d = latestDialog()
            assertEquals("修复若干问题", d.findViewById<TextView>(android.R.id.message)!!.text)
            assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            val install = shadowOf(a).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content", install.data!!.scheme)
            val info = JSONObject(a.bridge.upgradeInfo())
            assertEquals("1.0.134(134)", a.bridge.appVersion())
            assertEquals("1.0.134(134)", info.getString("current"))
            assertTrue(info.getBoolean("hasNew"))
            assertEquals("1.0.135", info.getString("latest"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun upgradeCheckSaysUpToDateOrThatTheServerIsDown() {
        val server = otaServer(ctx, mapOf("version.json" to versionJson(134)))
        val a = try {
            // the update notification opens the app with auto_check_update
            startMain(Intent(ctx, MainActivity::class.java).putExtra("auto_check_update", true)).also {
                waitUntil { ShadowToast.getTextOfLatestToast() == "已是最新版本 1.0.134" }
            }
        } finally {
            server.stop(0)
        }
        a.bridge.upgradeCheckNow()
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("检查更新失败") }
        assertFalse(JSONObject(a.bridge.upgradeInfo()).getBoolean("hasNew"))
    }

    @Test
    fun diagnoseReportsTheInstalledAndTheServersVersion() {
        val a = startMain()
        val server = otaServer(ctx, mapOf("version.json" to versionJson(135)))
        val found = try { JSONObject(a.bridge.upgradeDiagnose()) } finally { server.stop(0) }
        assertTrue(found.getBoolean("ok"))
        assertEquals("1.0.134", found.getString("current"))
        assertEquals(134, found.getInt("currentCode"))
        assertEquals(135, found.getInt("latestCode"))
        assertTrue(found.getBoolean("hasNew"))
        val down = JSONObject(a.bridge.upgradeDiagnose())
        assertFalse(down.getBoolean("ok"))
        assertEquals("网络", down.getString("stage"))
    }

    @Test
    fun foregroundCheckPromptsAPushedVersionAndAppliesAHotUpdate() {
        val page = "<html>hot 3</html>"
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("index.html")); it.write(page.toByteArray()) }
        }.toByteArray()
        val hot = ""","hot_code":3,"hot_url":"$otaBase/hot3.zip","hot_sha256":"${sha256(zip)}","hot_min_shell_code":100"""
        val server = otaServer(ctx, mapOf(
            "pulse.json" to """{"version":"1.0.135","version_code":135,"pulse_at":1000}""".toByteArray(),
            "version.json" to versionJson(135, extra = hot),
            "hot3.zip" to zip,
        ))
        try {
            val a = startMain()
            waitUntil { shadowOf(a.web).reloadInvocations == 1 }
            assertEquals("发现新版本 1.0.135", latestDialog().title())
            assertFalse(PushPulse.hasInAppPending(a))
            assertEquals(3L, a.updateManager.appliedHotCode())
            assertEquals(page, a.serve("https://appassets.androidplatform.net/index.html"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun soundPrefsReachTheChannelAFiredReminderIsPostedOn() {
        val nk = startMain().bridge
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        fun firedSound(content: String): Uri? {
            val at = System.currentTimeMillis() + 60_000
            val id = nk.saveNoteEx(content, "text", at, null).toLong()
            alarms.scheduledAlarms.single { it.triggerAtTime == at }.operation!!.send()
            alarms.scheduledAlarms.clear()
            waitUntil { shadowOf(nm).getNotification(id.toInt()) != null }
            return nm.getNotificationChannel(shadowOf(nm).getNotification(id.toInt()).channelId).sound
        }
        assertEquals("ok", nk.setCustomRingtone("鸟鸣", "content://media/external/audio/media/42"))
        val prefs = JSONObject(nk.getSoundPrefs())
        assertEquals("自定义", prefs.getString("ringtone"))
        assertEquals("鸟鸣", prefs.getString("customName"))
        assertEquals(Uri.parse("content://media/external/audio/media/42"), firedSound("喂猫"))
        assertEquals("ok", nk.setSoundOn(false))
        assertFalse(JSONObject(nk.getSoundPrefs()).getBoolean("soundOn"))
        assertNull(firedSound("浇花"))
    }

    @Test
    fun avatarFromTheAlbumIsStoredOnTheAccountAndServedToThePage() {
        val a = startMain()
        val src = File(a.cacheDir, "me.png").apply { writeText("avatar image") }
        assertEquals("ok", a.bridge.pickAvatar())
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
        waitUntil { a.lastJs.contains("_onAvatarResult") }
        val url = JSONObject(a.bridge.getAccount()).getString("avatar")
        assertTrue(a.lastJs.contains(JSONObject.quote(url)))
        assertEquals("avatar image", a.serve(url))
    }

    @Test
    fun holdToTalkAsksForTheMicrophoneFirst() {
        val a = startMain()
        assertEquals("no_permission", a.bridge.voiceHoldStart())
        waitUntil { shadowOf(a).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.RECORD_AUDIO) == true }
    }

    @Test
    fun reminderTapOpensThePageAtItsNote() {
        val a = startMain(Intent(ctx, MainActivity::class.java).putExtra(ReminderScheduler.EXTRA_NOTE_ID, 7L))
        assertEquals("https://appassets.androidplatform.net/index.html?note_id=7", shadowOf(a.web).lastLoadedUrl)
    }

    @Test
    fun mediaIsTakenPickedPlayedAndOpened() {
        val a = startMain()
        val nk = a.bridge
        nk.pickMedia("image")
        val camera = shadowOf(a).nextStartedActivityForResult
        assertEquals(CameraCaptureActivity::class.java.name, camera.intent.component!!.className)
        val shot = "content://com.calsavex.fileprovider/media/img_1.jpg"
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("kind", "image").putExtra("uri", shot))
        waitUntil { a.lastJs.contains("_onMediaResult(\"image\",${JSONObject.quote(shot)}") }

        val src = File(a.cacheDir, "clip.bin").apply { writeText("clip") }
        nk.pickMediaAlbum()
        val album = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.action)
        shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
        waitUntil { a.lastJs.contains("_onMediaResult") && a.lastJs.contains("fileprovider") }
        val copied = File(a.filesDir, "media").listFiles()!!.single { it.name.startsWith("m_") }
        assertEquals("clip", copied.readText())
        assertEquals("https://appassets.androidplatform.net/media/${copied.name}", nk.mediaPlayUrl("content://com.calsavex.fileprovider/media/${copied.name}"))
        assertEquals("data:audio/wav;base64,Y2xpcA==", nk.readAudioBase64(copied.path))

        assertEquals("ok", nk.pickAvatarSource("camera"))
        assertEquals(CameraCaptureActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
        assertEquals("ok", nk.openMedia("content://com.calsavex.fileprovider/media/v.mp4", "video"))
        assertEquals("video/*", shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        assertEquals("ok", nk.openExternal("https://example.com/"))
        assertEquals(Uri.parse("https://example.com/"), shadowOf(a).nextStartedActivity.let { it.data ?: it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data })
    }

    @Test
    fun voiceJobsAnswerWithoutARecognizerAndHoldToTalkDeliversItsPackage() {
        val a = startMain()
        val nk = a.bridge
        assertEquals("no", nk.voiceWakeCapability())
        assertEquals("unsupported", nk.voiceWakeStart())
        assertEquals("unsupported", nk.voiceDictate())
        assertEquals("ok", nk.voiceWakeStop())
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("ok", nk.voiceHoldStart())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("ok", nk.voiceHoldStop())
        waitUntil { a.lastJs.contains("_onVoicePackage(") }
        assertEquals("ok", nk.voiceHoldCancel())
    }

    @Test
    fun dictationGivesTheMicrophoneBackToTheHotwordAndEachHoldSessionFreesTheLastRecognizer() {
        val engine = ComponentName("com.example.asr", "com.example.asr.Recognizer")
        shadowOf(ctx.packageManager).apply {
            addServiceIfNotPresent(engine)
            addIntentFilterForService(engine, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val nk = startMain().bridge
        fun latest() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("ok", nk.voiceWakeStart()); idle()
        val hotword = latest()
        assertEquals("ok", nk.voiceDictate()); idle()
        val dictation = latest()
        shadowOf(dictation).triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("买菜")) })
        idle()
        assertTrue(shadowOf(hotword).isDestroyed)
        assertTrue(latest() !== dictation && !shadowOf(latest()).isDestroyed)

        assertEquals("ok", nk.voiceHoldStart()); idle()
        val hold = latest()
        assertEquals("ok", nk.voiceHoldStop()); idle()
        assertEquals("ok", nk.voiceHoldStart()); idle()
        assertTrue(shadowOf(hold).isDestroyed)
    }

    @Test
    fun permissionsAreReportedAndTheirSettingsOpened() {
        val a = startMain()
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        val check = JSONObject(a.bridge.permissionSelfCheck())
        assertTrue(check.getBoolean("camera"))
        assertFalse(check.getBoolean("microphone"))
        assertEquals(35, check.getInt("sdk"))
        assertEquals("ok", a.bridge.openAppSettings())
        val settings = shadowOf(a.application).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.calsavex", settings.dataString)
    }

    @Test
    fun editorSyncKeepsItsHostAndStaysOff() {
        val nk = startMain().bridge
        assertEquals(NoteSync.DEFAULT_HOST, nk.editorHost())
        assertEquals("ok", nk.setEditorHost(" http://editor.local:3000/ "))
        assertEquals("editor.local:3000", nk.editorHost())
        assertEquals("""{"ok":false,"reason":"disabled"}""", nk.syncToEditorNow())
        assertEquals("started", nk.syncToEditor())
    }

    @Test
    fun nativeGetReadsThroughCorsAndReportsHttpErrors() {
        val nk = startMain().bridge
        val server = otaServer(ctx, mapOf("version.json" to versionJson(135)))
        try {
            val ok = JSONObject(nk.httpGetText("$otaBase/version.json", 0))
            assertTrue(ok.getBoolean("ok"))
            assertEquals(135, JSONObject(ok.getString("body")).getInt("version_code"))
            assertEquals("HTTP 404", JSONObject(nk.httpGetText("$otaBase/none.json", 2000)).getString("err"))
        } finally {
            server.stop(0)
        }
    }
}
