/*
 * Downloads update packages over HTTP, checks each against a SHA-256 from its metadata, and
 * unpacks zip packages into versioned directories under filesDir. The two zip flows,
 * downloadAndApply and downloadHotApply, go through the same chain: downloadTo writes a .part file
 * and renames it, sha256Of hashes the result, unzipSafely extracts into a freshly emptied
 * directory, and a root index.html check gates the prune step. appliedEntryDir and appliedHotDir
 * pick the newest directory by number, not by string order. Every public suspend call runs on
 * Dispatchers.IO, catches exceptions and returns null on any failure, so callers only ever see a
 * finished directory or file.
 */
package com.calsavex

import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 远端资源更新管理器。
 *
 * - 下载包为 zip，含 `index.html` + 全部相对子资源路径。
 * - 解压到 [filesDir] 下 `app_{version}` 目录。
 * - 自带防 **Zip Slip**（目标路径必须以 targetDir 为前缀）；解压尺寸无硬上限。
 * - 旧版本目录在新版本成功解压后删除，避免磁盘无限堆积。
 * - **sha256 校验**：meta 必须含 [OtaMeta.sha256]，不符直接拒绝并删除，绝不应用半成品。
 * - **重试**：下载最多尝试 3 次（含 Content-Length 完整性校验）。
 */
class UpdateManager(private val filesDir: File) {

    /**
     * The timeouts are in milliseconds. The retry backoff grows with the attempt number: 1200 ms
     * after the first failure, 2400 ms after the second, and no wait after the third.
     */
    companion object {
        private const val TAG = "UpdateManager"
        private const val MAX_ATTEMPTS = 3
        private const val CONNECT_TIMEOUT_MS = 15000
        private const val READ_TIMEOUT_MS = 60000
        private const val RETRY_BACKOFF_MS = 1200L
        private const val BUFFER = 64 * 1024
    }

    /**
     * 当前生效的版本根目录（按版本号取最大，热更新目录除外）；返回 null 表示没有可用的远端版本。
     */
    fun appliedEntryDir(): File? {
        // listFiles returns null when filesDir cannot be listed, and this becomes a null result.
        val dirs = filesDir.listFiles { f ->
            f.isDirectory && f.name.startsWith("app_") && !f.name.startsWith("app_hot_")
        } ?: return null
        if (dirs.isEmpty()) return null
        // Compares the dotted version numbers part by part as numbers, so app_10 beats app_9.
        fun parts(d: File) = d.name.removePrefix("app_").split('.').map { it.toLongOrNull() ?: 0L }
        // Worked example: app_1.2 gives [1,2] and app_1.10 gives [1,10], so 1.10 wins on the
        // second part. Missing parts count as 0, so app_1.2 ties app_1.2.0. A non-numeric part
        // also counts as 0.
        return dirs.maxWithOrNull { a, b ->
            val x = parts(a)
            val y = parts(b)
            (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0L }.compareTo(y.getOrElse(it) { 0L }) }
                .firstOrNull { it != 0 } ?: 0
        }
    }

    /**
     * The steps run in a fixed order so that old versions are pruned only after a new directory
     * has been verified, extracted and found to hold index.html.
     */
    suspend fun downloadAndApply(meta: OtaMeta): File? = withContext(Dispatchers.IO) {
        try {
            if (meta.downloadUrl.isBlank() || meta.sha256.isBlank()) {
                Log.w(TAG, "meta 不完整：download_url/sha256 缺失，拒绝更新")
                return@withContext null
            }
            // The zip is named after the version, so a leftover from an earlier try at the same
            // version is simply replaced by downloadTo.
            val zipFile = File(filesDir, "ota_${meta.version}.zip")
            downloadTo(meta.downloadUrl, zipFile)
            val actual = sha256Of(zipFile)
            if (!actual.equals(meta.sha256, ignoreCase = true)) {
                Log.w(TAG, "sha256 不符：expect=${meta.sha256} actual=$actual → 拒绝更新")
                zipFile.delete()
                return@withContext null
            }
            val targetDir = File(filesDir, "app_${meta.version}")
            // The target is emptied first so files from an earlier partial extraction of the same
            // version cannot mix with the new ones.
            if (targetDir.exists()) targetDir.deleteRecursively()
            targetDir.mkdirs()
            val ok = unzipSafely(zipFile, targetDir)
            if (!ok) {
                targetDir.deleteRecursively()
                zipFile.delete()
                return@withContext null
            }
            zipFile.delete()
            // A directory is accepted only if index.html sits at its root. Otherwise it is removed
            // and null is returned, before any old version is touched.
            if (!File(targetDir, "index.html").exists()) {
                targetDir.deleteRecursively()
                return@withContext null
            }
            // 解压成功后删除旧版本；若解压失败则不删旧版本，保留可用资源。
            pruneOldVersions(targetDir)
            targetDir
        } catch (e: Exception) {
            Log.e(TAG, "更新失败（已保留当前版本）：${e.message}")
            null
        }
    }

    // ── 热更新 ──

    private fun hotCodeOf(d: File): Long =
        d.name.removePrefix("app_hot_").toLongOrNull() ?: -1L

    /** 已应用的最新热更新目录 */
    fun appliedHotDir(): File? =
        filesDir.listFiles { f -> f.isDirectory && f.name.startsWith("app_hot_") }
            ?.maxByOrNull { hotCodeOf(it) }

    /** 已应用的热更新 code（数字大小比较，杜绝 "10"<"9" 字典序坑） */
    fun appliedHotCode(): Long = appliedHotDir()?.let { hotCodeOf(it) } ?: 0L

    /**
     * Follows the same verify, extract, index.html check and prune sequence as downloadAndApply,
     * but uses the hot_ zip prefix and app_hot_{hotCode} directories.
     */
    suspend fun downloadHotApply(hot: HotInfo): File? = withContext(Dispatchers.IO) {
        try {
            if (hot.hotUrl.isBlank() || hot.hotSha256.isBlank()) {
                Log.w(TAG, "热更 meta 不完整：hot_url/hot_sha256 缺失，拒绝热更")
                return@withContext null
            }
            val zipFile = File(filesDir, "hot_${hot.hotCode}.zip")
            downloadTo(hot.hotUrl, zipFile)
            val actual = sha256Of(zipFile)
            if (!actual.equals(hot.hotSha256, ignoreCase = true)) {
                Log.w(TAG, "热更 sha256 不符：expect=${hot.hotSha256} actual=$actual → 拒绝")
                zipFile.delete()
                return@withContext null
            }
            val targetDir = File(filesDir, "app_hot_${hot.hotCode}")
            if (targetDir.exists()) targetDir.deleteRecursively()
            targetDir.mkdirs()
            if (!unzipSafely(zipFile, targetDir)) {
                targetDir.deleteRecursively()
                zipFile.delete()
                return@withContext null
            }
            zipFile.delete()
            if (!File(targetDir, "index.html").exists()) {
                targetDir.deleteRecursively(); return@withContext null
            }
            pruneHotVersions(targetDir)
            targetDir
        } catch (e: Exception) {
            Log.e(TAG, "热更失败（已保留当前版本）：${e.message}")
            null
        }
    }

    /**
     * Only the directory whose name equals keep's name survives. The sort affects only the order
     * of deletion, not which directories go.
     */
    private fun pruneHotVersions(keep: File) {
        filesDir.listFiles { f -> f.isDirectory && f.name.startsWith("app_hot_") }
            ?.sortedBy { hotCodeOf(it) }
            ?.forEach { if (it.name != keep.name) it.deleteRecursively() }
    }

    /**
     * A file is written to dest only after a full, length-checked transfer. Otherwise the method
     * throws an IOException whose cause is the last attempt's error.
     */
    private fun downloadTo(urlStr: String, dest: File) {
        val part = File(dest.parentFile, "${dest.name}.part")
        var lastError: Exception? = null
        for (attempt in 1..MAX_ATTEMPTS) {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    instanceFollowRedirects = true
                }
                val code = conn.responseCode
                // A non-2xx status throws inside the try, so it is retried like a network error.
                if (code !in 200..299) {
                    throw IllegalStateException("HTTP $code")
                }
                // This is -1 when the server sends no Content-Length, which makes the length check
                // below skip.
                val expected = conn.contentLengthLong
                var received = 0L
                conn.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(BUFFER)
                        while (true) {
                            val n = input.read(buf)
                            // read returns -1 at end of stream, which ends the loop.
                            if (n <= 0) break
                            received += n
                            out.write(buf, 0, n)
                        }
                        out.flush()
                    }
                }
                if (expected >= 0 && received != expected) {
                    throw IOException("下载不完整：expected=$expected actual=$received")
                }
                // 原子替换，防止留下半截文件
                if (dest.exists()) dest.delete()
                // renameTo can fail, for example across file systems, so the fallback copies the
                // bytes and then removes the .part file.
                if (!part.renameTo(dest)) {
                    part.copyTo(dest, overwrite = true)
                    part.delete()
                }
                return
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "第 $attempt 次下载未成功：${e.message}")
                // The partial file is removed so the next attempt starts from an empty .part.
                runCatching { part.delete() }
                if (attempt < MAX_ATTEMPTS) Thread.sleep(RETRY_BACKOFF_MS * attempt)
            } finally {
                // The finally block runs on the successful return as well, so every connection is
                // disconnected.
                runCatching { conn?.disconnect() }
            }
        }
        runCatching { part.delete() }
        throw IOException("重试 $MAX_ATTEMPTS 次仍失败：${lastError?.message ?: "未知原因"}", lastError)
    }

    /**
     * The result is lowercase hex, two digits per byte, 64 characters in all. Callers compare it
     * ignoring case, so uppercase digests in the metadata also match.
     */
    private fun sha256Of(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(BUFFER)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun unzipSafely(zip: File, targetDir: File): Boolean {
        // Canonical paths resolve ".." segments and symlinks before the prefix test.
        val targetCanonical = targetDir.canonicalPath
        ZipInputStream(zip.inputStream().buffered()).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                val outFile = File(targetDir, entry.name)
                // Zip Slip 防护：必须以 targetDir 为前缀
                val outCanonical = outFile.canonicalPath
                // Worked example: the entry "../x" under app_1 resolves to filesDir/x, which fails
                // the test, so extraction stops and false is returned. Files already written stay
                // behind for the caller to delete. Adding the separator stops a sibling such as
                // app_10 from passing as a prefix match of app_1.
                if (!outCanonical.startsWith(targetCanonical + File.separator) &&
                    outCanonical != targetCanonical
                ) {
                    Log.w(TAG, "Zip Slip 拦截：${entry.name}")
                    return false
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // Parent directories are created here because an archive may list files
                    // without separate directory entries.
                    outFile.parentFile?.mkdirs()
                    outFile.outputStream().use { out ->
                        val buf = ByteArray(BUFFER)
                        while (true) {
                            // ZipInputStream reads only the current entry's bytes and returns -1
                            // at that entry's end.
                            val n = zis.read(buf)
                            if (n <= 0) break
                            out.write(buf, 0, n)
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Every directory whose name starts with app_ is removed unless its name equals keep's name.
     * Sorting only changes the deletion order.
     */
    private fun pruneOldVersions(keep: File) {
        filesDir.listFiles { f -> f.isDirectory && f.name.startsWith("app_") }
            ?.sortedBy { it.name }
            ?.forEach { dir ->
                if (dir.name != keep.name) dir.deleteRecursively()
            }
    }

    /**
     * The APK is downloaded and verified but not unpacked. On success it stays in filesDir under
     * ota_{version}.apk for the caller to use.
     */
    suspend fun downloadApk(meta: OtaMeta): File? = withContext(Dispatchers.IO) {
        try {
            if (meta.downloadUrl.isBlank() || meta.sha256.isBlank()) {
                Log.w(TAG, "meta 不完整：download_url/sha256 缺失，拒绝整包升级")
                return@withContext null
            }
            val apkFile = File(filesDir, "ota_${meta.version}.apk")
            downloadTo(meta.downloadUrl, apkFile)
            val actual = sha256Of(apkFile)
            if (!actual.equals(meta.sha256, ignoreCase = true)) {
                Log.w(TAG, "APK sha256 不符：expect=${meta.sha256} actual=$actual → 拒绝")
                apkFile.delete()
                return@withContext null
            }
            apkFile
        } catch (e: Exception) {
            Log.e(TAG, "APK 下载失败（已保留当前版本）：${e.message}")
            null
        }
    }
}
