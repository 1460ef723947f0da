/*
 * Checks the update rules against a local HTTP server that otaServer starts for each test from
 * fixed files, all reached through config.otaBaseUrl. Each test serves version or pulse JSON or
 * zip archives built in memory. It then calls UpdateChecker, UpdateManager or PushPulse and
 * asserts the result, plus the files left under filesDir/ota. The server has to be stopped in a
 * finally block, so that a failed assertion does not leave it running into the next serving call.
 */
package com.calsavex

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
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

/** The rules the upgrade jobs rest on: version gates, refusals, verified downloads, pulse dedupe. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Loaded once per test instance. Tests derive variants with copy() rather than changing it.
     */
    private val config = OtaConfig.load(ctx)

    /**
     * Converts each text body to bytes. Stops the server even when block throws.
     */
    private fun serving(files: Map<String, String>, block: () -> Unit) {
        val server = otaServer(ctx, files.mapValues { it.value.toByteArray() })
        try { block() } finally { server.stop(0) }
    }

    /**
     * Entries are written in the order given and under the names given, so a "../" entry can be
     * built on purpose. The ZipOutputStream is closed by use before toByteArray reads the buffer;
     * without that, the archive would be incomplete.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) } }
    }.toByteArray()

    @Test
    fun checkGatesOnTheMinimumVersionOnlyWhenNewerAndRefusesWhatItMayNotFetch() {
        // The server's 135 is newer than 134, so the minimum of 140 applies and 134 fails. Against
        // an installed 135 the server is not newer, so the gate is skipped and the result is
        // UpToDate, although 135 is below 140.
        serving(mapOf("version.json" to """{"version":"1.0.135","version_code":135,"min_app_version_code":140}""")) {
            assertEquals(CheckResult.Failed("当前版本低于服务端最低要求(min=140)"), UpdateChecker.checkDetailed(config, 134))
            assertEquals(CheckResult.UpToDate, UpdateChecker.checkDetailed(config, 135))
            // The base URL is http, so turning cleartext off alone turns the same request into a
            // failure.
            assertEquals(CheckResult.Failed("配置已禁止明文(allow_cleartext=false)，但地址为 http"),
                UpdateChecker.checkDetailed(config.copy(allowCleartext = false), 134))
            // No version.json exists under /missing, so the status code comes back inside the
            // failure message.
            assertEquals(CheckResult.Failed("服务器返回 HTTP 404"),
                UpdateChecker.checkDetailed(config.copy(otaBaseUrl = config.otaBaseUrl + "/missing"), 134))
        }
    }

    @Test
    fun shareCodeTravelsOnTheMetaAndItsDownloads() {
        serving(mapOf("version.json" to """{"version":"1.0.135","version_code":135,"download_url":"${config.otaBaseUrl}/a.apk","hot_code":2,"hot_url":"${config.otaBaseUrl}/h.zip?v=2"}""")) {
            // " AB " arrives trimmed as "AB". It is joined with "?" to a URL without a query and
            // with "&" to one that already has "?v=2".
            val meta = UpdateChecker.fetchMeta(config.copy(shareCode = " AB "))!!
            assertEquals("${config.otaBaseUrl}/a.apk?sharecode=AB", meta.downloadUrl)
            assertEquals("${config.otaBaseUrl}/h.zip?v=2&sharecode=AB", meta.hot!!.hotUrl)
        }
    }

    @Test
    fun downloadsAreAppliedOnlyWhenVerifiedAndSafe() {
        val dir = File(ctx.filesDir, "ota").apply { mkdirs() }
        val um = UpdateManager(dir)
        val good = zip("index.html" to "<html>ok</html>")
        val escaping = zip("index.html" to "x", "../evil.txt" to "x")
        val noPage = zip("app.js" to "x")
        val server = otaServer(ctx, mapOf("a.apk" to "apk".toByteArray(), "good.zip" to good, "escaping.zip" to escaping, "nopage.zip" to noPage))
        try {
            val base = config.otaBaseUrl
            fun hot(code: Long, name: String, bytes: ByteArray) = HotInfo(code, "$base/$name", sha256(bytes), bytes.size.toLong(), 0)
            // The hash is that of "other" while the server sends "apk", so the size of 3 matches
            // but the hash does not.
            val apkMeta = OtaMeta("1.0.135", 135, false, "$base/a.apk", sha256("other".toByteArray()), 3, 0)
            runBlocking {
                assertNull(um.downloadApk(apkMeta))
                // A rejected download leaves no APK file behind.
                assertFalse(File(dir, "ota_1.0.135.apk").exists())
                assertEquals("apk", um.downloadApk(apkMeta.copy(sha256 = sha256("apk".toByteArray())))!!.readText())
                assertNull(um.downloadHotApply(hot(9, "escaping.zip", escaping)))
                // Rejects the archive whose entry escapes the directory, and writes nothing
                // outside dir.
                assertFalse(File(dir, "evil.txt").exists())
                assertNull(um.downloadHotApply(hot(9, "nopage.zip", noPage)))
                // The good.zip bytes are served, but the hash passed in is that of noPage, so the
                // mismatch alone causes the refusal.
                assertNull(um.downloadHotApply(hot(9, "good.zip", noPage)))
                // A verified archive that contains index.html is extracted into app_hot_<code>.
                assertEquals(File(dir, "app_hot_9"), um.downloadHotApply(hot(9, "good.zip", good)))
                um.downloadHotApply(hot(10, "good.zip", good))
                assertNull(um.downloadHotApply(hot(11, "nopage.zip", noPage)))
            }
            assertEquals(10L, um.appliedHotCode())
            // Only app_hot_10 remains: app_hot_9 is removed when 10 is applied, and the failed 11
            // leaves no directory and keeps code 10.
            assertEquals(listOf("app_hot_10"), dir.list()!!.filter { it.startsWith("app_") })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun theNewestFullVersionIsTheEntryAndAPagelessOneLeavesItInPlace() {
        val dir = File(ctx.filesDir, "ota").apply { mkdirs() }
        val um = UpdateManager(dir)
        val good = zip("index.html" to "<html>ok</html>")
        val noPage = zip("app.js" to "x")
        fun meta(version: String, name: String, bytes: ByteArray) = OtaMeta(version, 0, false, "${config.otaBaseUrl}/$name", sha256(bytes), 0, 0)
        val server = otaServer(ctx, mapOf("good.zip" to good, "nopage.zip" to noPage))
        try {
            // A full version is extracted into app_<version>.
            runBlocking { assertEquals(File(dir, "app_10"), um.downloadAndApply(meta("10", "good.zip", good))) }
            // Adds an older full version and a hot directory by hand. app_10 still wins over
            // app_9, so versions are compared as numbers; as strings, "app_9" would sort above
            // "app_10".
            listOf("app_9", "app_hot_3").forEach { File(dir, it).mkdirs() }
            assertEquals(File(dir, "app_10"), um.appliedEntryDir())
            // A full archive without index.html is refused, and the entry stays where it was.
            runBlocking { assertNull(um.downloadAndApply(meta("11", "nopage.zip", noPage))) }
            assertEquals(File(dir, "app_10"), um.appliedEntryDir())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun pulseIsPushedOncePerPulseOrNewerVersionAndNotForAnInstalledOne() {
        val pulse = """{"version":"1.0.135","version_code":135,"pulse_at":1000}"""
        serving(mapOf("pulse.json" to pulse)) {
            // The installed 134 is below the pulse's 135, so a pulse is returned.
            val p = PushPulse.shouldPush(ctx, config.otaBaseUrl, 134)!!
            // The installed 135 already matches the pulse, so nothing is pushed.
            assertNull(PushPulse.shouldPush(ctx, config.otaBaseUrl, 135))
            PushPulse.markPushed(ctx, p)
            // Once marked, the same pulse_at is not pushed again.
            assertNull(PushPulse.shouldPush(ctx, config.otaBaseUrl, 134))
        }
        serving(mapOf("pulse.json" to pulse.replace("1000", "2000"))) {
            // The mark from the first block persists in ctx. A newer pulse_at of 2000 is pushed
            // again anyway.
            assertEquals(2000L, PushPulse.shouldPush(ctx, config.otaBaseUrl, 134)!!.pulseAt)
        }
    }

    @Test
    fun aForcedUpdateCannotBePutOff() {
        serving(mapOf(
            "pulse.json" to """{"version":"1.0.135","version_code":135,"pulse_at":1000}""",
            "version.json" to """{"version":"1.0.135","version_code":135,"force_update":true}""",
        )) {
            val a = startMain()
            // The dialog is checked only after the pending in-app pulse has been consumed and
            // pulse 1000 recorded as seen.
            waitUntil { !PushPulse.hasInAppPending(a) && PushPulse.seenPulseAt(a) == 1000L }
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            // With force_update, the negative button is hidden, only the upgrade button is left,
            // and back or outside taps cannot dismiss the dialog.
            assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
            assertEquals("升级", d.getButton(DialogInterface.BUTTON_POSITIVE).text)
            assertFalse(shadowOf(d).isCancelable)
        }
    }
}
