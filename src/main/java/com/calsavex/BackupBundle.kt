/*
 * Packs the app's notes, ringtone preferences, an entitlement snapshot and the referenced media
 * files into a zip bundle, and reads such a bundle back into the local note store. Export builds
 * everything in a temporary work directory under filesDir/backups. It records a SHA-256 and a size
 * for each JSON and media file in manifest.json, zips the lot, and deletes the work directory in
 * finally whatever the outcome. Import reads the chosen file into memory, checks the zip
 * signature, extracts entries into its own work directory and rejects paths that resolve outside
 * it. It then verifies the manifest's hashes and sizes and merges notes one by one by a key built
 * from id and creation time. Both public entry points report through a JSON string with an ok flag
 * rather than by throwing.
 */
package com.calsavex

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * 备份包导出/导入。
 *
 * • 包内：manifest.json 摘要 + notes.json + settings.json + entitlement.json + media/
 * • 校验：包标识 / 魔数 / 清单 SHA-256 / 大小 + 路径防穿越
 * • 导入时缺字段落默认，不整体拒读
 *
 * 导出：收集本地笔记（active + archived）+ 本地偏好 + 权益状态快照 + 本应用媒体 → zip（.nkd）。
 * 导入：解压 → 清单校验 → 逐条按冲突规则回填。
 */
object BackupBundle {

    /**
     * Written to the manifest's bundle field on export; import rejects any manifest whose bundle
     * field differs.
     */
    private const val BUNDLE_TAG = "calsavex-local-export"
    /**
     * Written as schema_version on export; import does not read it.
     */
    private const val SCHEMA = "1.0"
    /**
     * Subdirectory of filesDir holding finished bundles as well as the temporary export and import
     * work directories.
     */
    private const val DIR_BACKUPS = "backups"
    /**
     * Used both as the folder name inside the bundle and as the app's media directory under
     * filesDir and the external files dir.
     */
    private const val DIR_MEDIA = "media"

    /** zip 文件魔数：PK\x03\x04。 */
    private const val MAGIC_0 = 0x50
    private const val MAGIC_1 = 0x4B
    private const val MAGIC_2 = 0x03
    private const val MAGIC_3 = 0x04

    // ── 导出 ──────────────────────────────────────────────

    /**
     * 导出当前设备全部数据为 .nkd 备份包。
     * @return 结构化 JSON 字符串。
     */
    fun export(context: Context, notes: NoteRepository, account: AccountManager): String {
        // This one timestamp names the work directory, feeds the output file stamp and the
        // manifest's created_at, and is passed to the entitlement snapshot.
        val createdAt = System.currentTimeMillis()
        val outDir = File(context.filesDir, DIR_BACKUPS).apply { mkdirs() }
        // The millisecond suffix keeps exports started in different milliseconds in separate work
        // directories; finally removes it.
        val work = File(outDir, ".work_$createdAt").apply { mkdirs() }
        val workMedia = File(work, DIR_MEDIA).apply { mkdirs() }
        try {
            // Covers active and archived notes only, so trashed notes are not exported.
            val all = allNotes(notes)
            val mediaCopied = linkedSetOf<String>()   // 包内相对名
            // Gets one entry per failed lookup, so a name referenced by two notes is counted
            // twice.
            val mediaMissing = mutableListOf<String>()
            val notesArr = JSONArray()
            var totalChars = 0
            for (n in all) {
                // Returns the note's media fields with each uri rewritten to media/<name> when its
                // file was copied into the bundle, or left as it was when the file was not found.
                val (outUri, outList) = collectMedia(context, n.mediaUri, n.mediaList, workMedia, mediaCopied, mediaMissing)
                notesArr.put(
                    JSONObject().apply {
                        put("id", n.id)
                        put("content", n.content)
                        // Unknown or null kinds are written as text.
                        put("kind", clampKind(n.kind))
                        put("media_uri", outUri)
                        put("media_list", outList)
                        put("remind_at", n.remindAt)
                        // Booleans are stored as 1/0; import reads them back with optInt(...) ==
                        // 1.
                        put("remind_done", if (n.remindDone) 1 else 0)
                        put("remind_style", n.remindStyle)
                        put("recur", if (n.recur) 1 else 0)
                        put("created_at", n.createdAt)
                        put("tags", n.tags)
                        put("summary", n.summary)
                        put("event_at", n.eventAt)
                        put("status", n.status)
                        put("importance", n.importance)
                        put("updated_at", n.updatedAt)
                        put("source", n.source)
                        put("related_ids", n.relatedIds)
                    }
                )
                // Counts UTF-16 chars of content; the total is only reported in the manifest
                // counts.
                totalChars += n.content.length
            }

            // 账号（本地 id / 昵称 + wx/phone 绑定布尔）
            val accInfo = account.accountInfo()
            val accountJson = JSONObject().apply {
                put("local_id", accInfo["local_id"] ?: JSONObject.NULL)
                put("nickname", accInfo["nickname"] ?: JSONObject.NULL)
                // Comparing with true turns a missing or non-Boolean value into false.
                put("wx_bound", accInfo["wx_bound"] == true)
                put("phone_bound", accInfo["phone_bound"] == true)
            }
            // 本地偏好：提示音开关 / 铃声 / 自定义名；前端侧偏好暂不入包
            val settingsJson = JSONObject().apply {
                put("sound_on", RingtonePrefs.isSoundOn(context))
                put("ringtone", RingtonePrefs.ringtone(context))
                put("custom_name", RingtonePrefs.customName(context) ?: JSONObject.NULL)
                put("frontend", JSONObject.NULL)
                put("note", "皮肤/自定义场景包/关键词规则存于前端，随后续版本经桥入参纳入备份")
            }
            // Import later reads the plan, expire_at and captured_at keys from this JSON.
            val ent = EntitlementPrefs.snapshot(context).toJson(createdAt)

            // Each JSON is serialized once, and the same byte arrays are written to disk, hashed
            // for the manifest and put into the zip, so the recorded hash matches the zipped
            // content.
            val notesBytes = notesArr.toString().toByteArray(Charsets.UTF_8)
            val settingsBytes = settingsJson.toString().toByteArray(Charsets.UTF_8)
            val entBytes = ent.toString().toByteArray(Charsets.UTF_8)
            File(work, "notes.json").writeBytes(notesBytes)
            File(work, "settings.json").writeBytes(settingsBytes)
            File(work, "entitlement.json").writeBytes(entBytes)

            val fileEntries = JSONArray()
            // Hashes the file as read back from disk and records its length, giving import a
            // per-file hash and size to check.
            fun registerFile(rel: String, f: File) {
                val b = f.readBytes()
                fileEntries.put(
                    JSONObject().apply {
                        put("rel", rel)
                        put("sha256", sha256(b))
                        put("size", f.length())
                    }
                )
            }
            registerFile("notes.json", File(work, "notes.json"))
            registerFile("settings.json", File(work, "settings.json"))
            registerFile("entitlement.json", File(work, "entitlement.json"))
            // mediaCopied only holds names whose copy succeeded, so each registered media file
            // exists in workMedia.
            for (name in mediaCopied) registerFile("$DIR_MEDIA/$name", File(workMedia, name))

            // manifest.json is not part of its own files list, so import checks it only by parsing
            // and by its bundle tag.
            val manifest = JSONObject().apply {
                put("bundle", BUNDLE_TAG)
                put("schema_version", SCHEMA)
                put("app_version", "1.0.134")
                put("created_at", createdAt)
                put("created_at_iso", iso(createdAt))
                put("device", "android")
                put("provider", "local")
                put(
                    "counts",
                    JSONObject().apply {
                        put("notes", all.size)
                        put("media", mediaCopied.size)
                        put("chars", totalChars)
                    }
                )
                put("account", accountJson)
                put("files", fileEntries)
            }
            val manifestBytes = manifest.toString().toByteArray(Charsets.UTF_8)
            File(work, "manifest.json").writeBytes(manifestBytes)

            // The stamp uses the default locale and time zone, so the file name follows local time
            // while created_at_iso is UTC.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(createdAt)
            val outFile = File(outDir, "calsavex_备份_$stamp.nkd")
            // Entries are written in a fixed order with the manifest first; media bytes come from
            // the work copies, not from their original location.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(outFile))).use { zos ->
                writeEntry(zos, "manifest.json", manifestBytes)
                writeEntry(zos, "notes.json", notesBytes)
                writeEntry(zos, "settings.json", settingsBytes)
                writeEntry(zos, "entitlement.json", entBytes)
                for (name in mediaCopied) {
                    val f = File(workMedia, name)
                    if (f.exists()) writeEntry(zos, "$DIR_MEDIA/$name", f.readBytes())
                }
            }

            // detail is an empty string when every media file was found, otherwise a note with the
            // missing count.
            val detail = buildList {
                if (mediaMissing.isNotEmpty()) add("缺失媒体 ${mediaMissing.size} 个未入包")
            }.joinToString("；")
            return JSONObject()
                .put("ok", true)
                .put("notes", all.size)
                .put("media", mediaCopied.size)
                .put("bytes", outFile.length())
                .put("file", outFile.absolutePath)
                .put("detail", detail)
                .toString()
        } catch (e: Exception) {
            // Any failure returns ok=false with the exception class and at most 80 chars of its
            // message.
            return JSONObject()
                .put("ok", false)
                .put("reason", "导出异常：${e.javaClass.simpleName}：${e.message?.take(80) ?: ""}")
                .toString()
        } finally {
            // Runs on success and failure alike; it removes the work copies but not the finished
            // .nkd file.
            work.deleteRecursively()
        }
    }

    // ── 导入 ──────────────────────────────────────────────

    /**
     * 从 .nkd 备份包导入。
     * @return 结构化 JSON：{ok, added, updated, conflicts, notes, media, detail}
     */
    fun import_(context: Context, notes: NoteRepository, account: AccountManager, uri: String?): String {
        // A null or blank uri is answered before any directory is created.
        if (uri.isNullOrBlank()) {
            return JSONObject().put("ok", false).put("reason", "empty_uri").toString()
        }
        val workDir = File(context.filesDir, DIR_BACKUPS).apply { mkdirs() }
        // Unique per millisecond of start; finally removes it.
        val work = File(workDir, ".import_${System.currentTimeMillis()}").apply { mkdirs() }
        try {
            // An unreadable source, or a content provider that yields no stream, gives null and a
            // rejection.
            val zipBytes = readUriBytes(context, uri) ?: return reject("无法读取所选文件")
            // Anything whose first four bytes are not the zip signature is rejected before any
            // unzipping.
            if (!isZipMagic(zipBytes)) return reject("文件不是合法备份包（魔数不符）")
            ZipInputStream(BufferedInputStream(ByteArrayInputStream(zipBytes))).use { zin ->
                var entry = zin.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        // 路径防穿越
                        val openOk = run {
                            // Resolves the entry against work and compares canonical paths. For
                            // example, an entry named ../x resolves to the parent of work and
                            // fails the prefix check, while media/a.jpg passes.
                            val target = File(work, entry.name).canonicalPath
                            val base = work.canonicalPath
                            // Appending the separator keeps a sibling such as .import_12x from
                            // passing as a prefix match of .import_12.
                            target.startsWith(base + File.separator)
                        }
                        // The first out-of-range entry aborts the whole import; files already
                        // extracted are discarded in finally.
                        if (!openOk) return reject("包内路径越界：${entry.name}")
                        val name = entry.name
                        val parent = File(work, name).parentFile
                        // Parent folders such as media/ are created here because directory entries
                        // are skipped.
                        parent?.mkdirs()
                        // A duplicate entry name truncates and overwrites the file extracted
                        // earlier.
                        FileOutputStream(File(work, name)).use { fos ->
                            zin.copyTo(fos, bufferSize = 1 shl 16)
                        }
                    }
                    zin.closeEntry()
                    entry = zin.nextEntry
                }
            }

            // Checks run only after full extraction, so every listed file must already be on disk.
            val manifestFile = File(work, "manifest.json")
            if (!manifestFile.exists()) return reject("缺少 manifest.json")
            val manifest = try {
                JSONObject(manifestFile.readText(Charsets.UTF_8))
            } catch (e: Exception) {
                return reject("manifest.json 解析失败")
            }
            // Only the bundle tag is required; schema_version and app_version are not compared.
            if (manifest.optString("bundle") != BUNDLE_TAG) return reject("备份包标识不符")
            val files = manifest.optJSONArray("files") ?: JSONArray()
            // Each listed file must exist, and its hash and size are compared only when the
            // manifest supplies them. For example, an entry with no sha256 and no size passes on
            // existence alone.
            for (i in 0 until files.length()) {
                val fe = files.optJSONObject(i) ?: continue
                val rel = fe.optString("rel")
                val f = File(work, rel)
                if (!f.exists()) return reject("清单文件缺失：$rel")
                val b = f.readBytes()
                val wantSha = fe.optString("sha256")
                val wantSize = fe.optLong("size", -1)
                // The hex comparison ignores case and surrounding whitespace.
                if (wantSha.isNotBlank() && !equalsSha(wantSha, sha256(b))) {
                    return reject("文件哈希不符（可能损坏或被篡改）：$rel")
                }
                if (wantSize >= 0 && f.length() != wantSize) return reject("文件大小不符：$rel")
            }

            // notes.json is required even when the manifest does not list it; settings.json is
            // never read on import.
            val notesFile = File(work, "notes.json")
            if (!notesFile.exists()) return reject("缺少 notes.json")
            val notesArr = try {
                JSONArray(notesFile.readText(Charsets.UTF_8))
            } catch (e: Exception) {
                return reject("notes.json 解析失败")
            }

            var added = 0
            var updated = 0
            var conflicts = 0
            var mediaRestored = 0

            // Indexes local active and archived notes under the same key scheme as the imported
            // notes.
            val localIndex = buildLocalIndex(notes)
            for (i in 0 until notesArr.length()) {
                val raw = notesArr.optJSONObject(i) ?: continue
                // Works on a filled-in copy, so missing fields get defaults before keying and
                // comparing.
                val n = normalizeNote(raw)
                val key = conflictKey(n)
                // Media are restored for every note before the merge decision, including notes
                // that end up unchanged or as conflict copies.
                mediaRestored += restoreMedia(context, work, n)

                // An unknown key inserts the note. The same key with the same content and media
                // does nothing. With different content, the imported version replaces the local
                // one only if its timestamp is strictly newer; otherwise it is added as a conflict
                // copy. For example, timestamps 500 and 500 with different text give a conflict
                // copy. Inserts and updates also replace the index entry, so a later note in the
                // bundle with the same key compares against them.
                if (!localIndex.containsKey(key)) {
                    insertImported(notes, n)
                    added++
                    localIndex[key] = n
                } else {
                    val localN = localIndex[key]!!
                    if (!sameContent(localN, n)) {
                        if (tsOf(n) > tsOf(localN)) {
                            updateImported(notes, localN, n)
                            updated++
                            localIndex[key] = n
                        } else {
                            insertConflictCopy(notes, n)
                            conflicts++
                        }
                    }
                }
            }

            // Entitlement is applied after the notes; a missing or unparsable file only changes
            // the detail text and never fails the import.
            val entFile = File(work, "entitlement.json")
            val detail = if (entFile.exists()) {
                try {
                    val ent = JSONObject(entFile.readText(Charsets.UTF_8))
                    val r = EntitlementPrefs.adopt(
                        context,
                        ent.optString("plan", "free"),
                        ent.optLong("expire_at", 0L),
                        ent.optLong("captured_at", 0L)
                    )
                    // The detail text follows the changed flag of the result that
                    // EntitlementPrefs.adopt returns.
                    if (r.changed) "权益接续到期 ${r.expireAt}" else "权益未早于本机，保留本机"
                } catch (e: Exception) {
                    "权益快照解析跳过"
                }
            } else {
                "无权益快照"
            }

            // notes counts every array element, including skipped non-object items and unchanged
            // notes, so added+updated+conflicts can be smaller.
            return JSONObject()
                .put("ok", true)
                .put("added", added)
                .put("updated", updated)
                .put("conflicts", conflicts)
                .put("notes", notesArr.length())
                .put("media", mediaRestored)
                .put("detail", detail)
                .toString()
        } catch (e: Exception) {
            // Uses the same reason format as export's error path, through reject.
            return reject("导入异常：${e.javaClass.simpleName}：${e.message?.take(80) ?: ""}")
        } finally {
            // Removes extracted files on every path, including early rejects inside the try.
            work.deleteRecursively()
        }
    }

    // ── 媒体收集 / 恢复 ─────────────────────────────────────

    /**
     * 收集一条笔记的媒体（单 + 多），拷贝至包内 media/，
     * 返回（写入后的 media_uri, media_list）。找不到的媒体记入 missing。
     */
    private fun collectMedia(
        context: Context,
        mediaUri: String?,
        mediaList: String?,
        workMedia: File,
        copied: MutableSet<String>,
        missing: MutableList<String>
    ): Pair<String?, String?> {
        val outUri = mediaName(mediaUri)?.let {
            if (copyToWorkMedia(context, it, workMedia)) { copied += it; "$DIR_MEDIA/$it" } else { missing += it; mediaUri }
        } ?: mediaUri
        // A blank list becomes null; list text that does not parse is passed through unchanged by
        // the catch.
        val outList = if (mediaList.isNullOrBlank()) null else {
            try {
                val a = JSONArray(mediaList)
                val arrOut = JSONArray()
                for (i in 0 until a.length()) {
                    // Non-object items are left out of the rewritten list.
                    val item = a.optJSONObject(i) ?: continue
                    val n = mediaName(item.optString("uri"))
                    // A copy through toString keeps the item's other keys and leaves the source
                    // array untouched.
                    val copiedItem = JSONObject(item.toString())
                    if (n != null) {
                        if (copyToWorkMedia(context, n, workMedia)) {
                            copied += n
                            copiedItem.put("uri", "$DIR_MEDIA/$n")
                        } else {
                            missing += n
                        }
                    }
                    arrOut.put(copiedItem)
                }
                arrOut.toString()
            } catch (_: Exception) {
                mediaList
            }
        }
        return outUri to outList
    }

    /** 拷贝自本应用媒体目录到包内 media/，返回是否成功。 */
    private fun copyToWorkMedia(context: Context, name: String, workMedia: File): Boolean {
        val src = locateMediaFile(context, name) ?: return false
        return try {
            // Overwriting lets a name shared by several notes be copied again without failing.
            src.copyTo(File(workMedia, name), overwrite = true)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** 在本应用内部与外部两个媒体目录中查找同名文件。 */
    private fun locateMediaFile(context: Context, name: String): File? {
        // filesDir is checked first, so a file present in both places is taken from internal
        // storage.
        val candidates = listOf(
            File(File(context.filesDir, DIR_MEDIA), name),
            File(File(context.getExternalFilesDir(null), DIR_MEDIA), name)
        )
        for (f in candidates) if (f.exists() && f.isFile) return f
        return null
    }

    /** 从 uri 字段取媒体文件名（最后路径段），不合法时返回 null。 */
    private fun mediaName(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val trimmed = raw.trim()
        // 剥前缀
        val s = if (trimmed.startsWith("$DIR_MEDIA/")) trimmed.substringAfter("$DIR_MEDIA/") else trimmed
        // 只取最后路径段，且不含协议 / 上级跳
        val base = s.substringAfterLast('/').substringBefore('?')
        if (base.isBlank() || base.contains(':') || base.contains("..")) return null
        return base
    }

    /** 把一条笔记的媒体从包内 media/ 恢复回本应用媒体目录（同名跳过）。 */
    private fun restoreMedia(context: Context, work: File, n: JSONObject): Int {
        var restored = 0
        // Always restores into internal filesDir/media, even for files originally found in
        // external storage.
        val mediaDir = File(context.filesDir, DIR_MEDIA).apply { mkdirs() }
        fun namesOf(raw: String?): List<String> {
            val out = mutableListOf<String>()
            mediaName(raw)?.let { out += it }
            return out
        }
        // The set drops a name listed both as media_uri and inside media_list.
        val names = linkedSetOf<String>()
        namesOf(n.optString("media_uri")).forEach { names += it }
        try {
            // A missing key yields an empty string, which fails to parse and is ignored by the
            // empty catch.
            val a = JSONArray(n.optString("media_list"))
            for (i in 0 until a.length()) {
                val item = a.optJSONObject(i) ?: continue
                namesOf(item.optString("uri")).forEach { names += it }
            }
        } catch (_: Exception) {
        }
        for (name in names) {
            val src = File(work, "$DIR_MEDIA/$name")
            if (!src.exists()) continue
            val dst = File(mediaDir, name)
            // Existing local files are never replaced, so a different file with the same name
            // keeps the local version.
            if (dst.exists()) continue
            try {
                src.copyTo(dst, overwrite = false)
                restored++
            } catch (e: Exception) { /* 单项失败不阻断 */ }
        }
        // Counts only files actually copied.
        return restored
    }

    // ── 数据收集 / 冲突规则 ─────────────────────────────────

    private fun allNotes(notes: NoteRepository): List<NoteRepository.Note> {
        val out = mutableListOf<NoteRepository.Note>()
        for (st in listOf("active", "archived")) {
            var off = 0
            while (true) {
                // Reads pages of 200, and a short page ends the status. For example, 450 notes are
                // read as 200, 200, 50, and exactly 400 costs one extra empty page.
                val page = notes.listByStatus(st, 200, off)
                out.addAll(page)
                if (page.size < 200) break
                off += 200
            }
        }
        return out
    }

    /**
     * The export side checks against the repository's kind set, while import uses its own fixed
     * list in normalizeNote.
     */
    private fun clampKind(k: String?): String {
        return if (k != null && k in NoteRepository.VALID_KINDS) k else "text"
    }

    /** 导入侧字段补默认（可读性优先）。 */
    private fun normalizeNote(r: JSONObject): JSONObject {
        // Unknown kinds fall back to text and unknown statuses to active; trashed is accepted as a
        // status here.
        val kind = when (val k = r.optString("kind", "text")) {
            "text", "image", "video", "voice" -> k
            else -> "text"
        }
        val status = when (val s = r.optString("status", "active")) {
            "archived", "active", "trashed" -> s
            else -> "active"
        }
        // Defaults fill only absent keys, so a key present with an explicit JSON null keeps it.
        return JSONObject(r.toString()).apply {
            put("kind", kind)
            put("status", status)
            if (!has("content")) put("content", "")
            if (!has("created_at")) put("created_at", 0L)
            if (!has("remind_at")) put("remind_at", 0L)
            if (!has("remind_style")) put("remind_style", "ring")
            if (!has("tags")) put("tags", "[]")
            if (!has("related_ids")) put("related_ids", "[]")
        }
    }

    /** 同一条笔记：id 与创建时间都相同（别的设备上同 id 的笔记是另一条）。 */
    private fun conflictKey(n: JSONObject): String {
        // For example, id 12 created at 1000 gives id:12|1000.
        val id = n.opt("id")
        if (id != null && id != JSONObject.NULL && id.toString().isNotBlank()) return "id:$id|${n.optLong("created_at", 0)}"
        // Without a usable id, the key is the creation time plus the first 40 chars of content.
        return "fp:${n.optLong("created_at", 0)}|${n.optString("content", "").take(40)}"
    }

    /**
     * For example, updated_at 0 and created_at 900 give 900.
     */
    private fun tsOf(n: JSONObject): Long = n.optLong("updated_at", 0).let { if (it > 0) it else n.optLong("created_at", 0) }

    /** 媒体按包内文件名比较：包里写 media/<名>，本机存 content://…/media/<名>。 */
    private fun sameContent(a: JSONObject, b: JSONObject): Boolean {
        // Builds one string from the reduced media_uri and from media_list with each item's uri
        // reduced; when the list does not parse, the raw list text is used.
        fun media(n: JSONObject): String {
            val uri = n.optString("media_uri")
            val list = try {
                JSONArray(n.optString("media_list")).apply {
                    for (i in 0 until length()) optJSONObject(i)?.let { it.put("uri", mediaName(it.optString("uri")) ?: it.optString("uri")) }
                }.toString()
            } catch (_: Exception) {
                n.optString("media_list")
            }
            return (mediaName(uri) ?: uri) + "\n" + list
        }
        // Only content and media count, so notes that differ only in tags, reminders or status are
        // left unchanged on import.
        return a.optString("content") == b.optString("content") && media(a) == media(b)
    }

    /**
     * Mirrors the local fields that the keying, comparison and timestamp steps read; a later local
     * note with the same key replaces an earlier one.
     */
    private fun buildLocalIndex(notes: NoteRepository): MutableMap<String, JSONObject> {
        val m = mutableMapOf<String, JSONObject>()
        for (nn in allNotes(notes)) {
            val st = JSONObject().apply {
                put("id", nn.id); put("content", nn.content)
                put("kind", nn.kind); put("media_uri", nn.mediaUri); put("media_list", nn.mediaList)
                put("remind_at", nn.remindAt); put("remind_style", nn.remindStyle)
                put("created_at", nn.createdAt); put("updated_at", nn.updatedAt)
                put("tags", nn.tags); put("status", nn.status)
            }
            m[conflictKey(st)] = st
        }
        return m
    }

    /**
     * A non-positive id, created_at or updated_at is passed as null, and so are blank media
     * fields; source defaults to restore when absent.
     */
    private fun insertImported(notes: NoteRepository, n: JSONObject) {
        val id = n.optLong("id", 0).takeIf { it > 0 }
        val createdAt = n.optLong("created_at", 0).takeIf { it > 0 }
        val updatedAt = n.optLong("updated_at", 0).takeIf { it > 0 }
        val status = n.optString("status", "active")
        val content = n.optString("content", "")
        val kind = n.optString("kind", "text")
        val mediaUri = n.optString("media_uri").takeIf { it.isNotBlank() }
        val mediaList = n.optString("media_list").takeIf { it.isNotBlank() }
        val remindAt = n.optLong("remind_at", 0)
        val remindStyle = n.optString("remind_style", "ring")
        val recur = n.optInt("recur", 0) == 1
        val tags = n.optString("tags", "[]")
        // An absent summary is passed as null rather than an empty string.
        val summary = if (n.has("summary")) n.optString("summary") else null
        val eventAt = n.optLong("event_at", 0)
        val importance = n.optInt("importance", 0)
        val source = n.optString("source", "restore")
        val relatedIds = n.optString("related_ids", "[]")
        notes.insertPreserved(
            id, createdAt, updatedAt, status, content, kind, mediaUri, mediaList,
            remindAt, remindStyle, recur, tags, summary, eventAt, importance, source, relatedIds
        )
    }

    private fun updateImported(notes: NoteRepository, localN: JSONObject, n: JSONObject) {
        // Targets the local row by its id; a local entry without a positive id is inserted as a
        // new note instead.
        val id = localN.optLong("id", -1)
        if (id <= 0) {
            insertImported(notes, n)
            return
        }
        val content = n.optString("content", "")
        val kind = n.optString("kind", "text")
        val mediaUri = n.optString("media_uri").takeIf { it.isNotBlank() }
        val mediaList = n.optString("media_list").takeIf { it.isNotBlank() }
        val remindAt = n.optLong("remind_at", 0)
        val remindStyle = n.optString("remind_style", "ring")
        // recur is null when the key is absent, unlike the other fields, which always carry a
        // value or a default.
        val recur = if (n.has("recur")) n.optInt("recur", 0) == 1 else null
        val tags = n.optString("tags", "[]")
        val summary = if (n.has("summary")) n.optString("summary") else null
        val eventAt = n.optLong("event_at", 0)
        val importance = n.optInt("importance", 0)
        val relatedIds = n.optString("related_ids", "[]")
        // source is always written as restore, whatever the bundle says.
        notes.updateEx(
            id, content, kind, mediaUri, mediaList, remindAt, remindStyle,
            recur, tags, summary, eventAt, importance, "restore", relatedIds
        )
    }

    /**
     * Leaves the local note untouched and adds the imported version as a new active note with
     * prefixed content, a null id and no updated_at.
     */
    private fun insertConflictCopy(notes: NoteRepository, n: JSONObject) {
        val content = "[冲突副本] " + n.optString("content", "")
        val origCreatedAt = n.optLong("created_at", 0).takeIf { it > 0 }
        val kind = n.optString("kind", "text")
        val mediaUri = n.optString("media_uri").takeIf { it.isNotBlank() }
        val mediaList = n.optString("media_list").takeIf { it.isNotBlank() }
        val remindAt = n.optLong("remind_at", 0)
        val remindStyle = n.optString("remind_style", "ring")
        val recur = n.optInt("recur", 0) == 1
        val tags = n.optString("tags", "[]")
        // The marker and import time replace the imported summary.
        val summary = "同时间异内容冲突副本，导入时间 " + System.currentTimeMillis()
        val eventAt = n.optLong("event_at", 0)
        val importance = n.optInt("importance", 0)
        val relatedIds = n.optString("related_ids", "[]")
        // createdAt 沿用原值；id 与 updatedAt 传 null
        notes.insertPreserved(
            null, origCreatedAt, null, "active", content, kind, mediaUri, mediaList,
            remindAt, remindStyle, recur, tags, summary, eventAt, importance, "conflict_copy", relatedIds
        )
    }

    // ── 文件 / 流工具 ──────────────────────────────────────

    private fun readUriBytes(context: Context, raw: String): ByteArray? {
        // · file:// / 其他路径走 File，content:// 走 ContentResolver
        return try {
            // A string with no scheme, such as a bare path, falls to the else branch and is opened
            // as a file.
            val u = Uri.parse(raw)
            val stream: InputStream = when (u.scheme) {
                "file" -> File(u.path ?: return null).inputStream()
                "content" -> context.contentResolver.openInputStream(u) ?: return null
                else -> File(raw).inputStream()
            }
            // Reads the whole stream at once, so the bundle is held entirely in memory.
            stream.use { it.readBytes() }
        } catch (e: Exception) {
            null
        }
    }

    private fun isZipMagic(b: ByteArray): Boolean {
        // Bytes are masked with 0xFF so they compare as unsigned values.
        return b.size >= 4 &&
            (b[0].toInt() and 0xFF) == MAGIC_0 &&
            (b[1].toInt() and 0xFF) == MAGIC_1 &&
            (b[2].toInt() and 0xFF) == MAGIC_2 &&
            (b[3].toInt() and 0xFF) == MAGIC_3
    }

    private fun sha256(b: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        val d = md.digest(b)
        // Two lowercase hex digits per byte, 64 chars for SHA-256.
        return d.joinToString("") { "%02x".format(it) }
    }

    private fun equalsSha(a: String, b: String): Boolean = a.trim().lowercase() == b.trim().lowercase()

    /**
     * UTC with a literal Z suffix; the US locale keeps the digits ASCII.
     */
    private fun iso(ms: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(ms)
    }

    /**
     * Same {ok:false, reason} shape as the early empty_uri answer.
     */
    private fun reject(reason: String): String = JSONObject().put("ok", false).put("reason", reason).toString()

    private fun writeEntry(zos: ZipOutputStream, name: String, bytes: ByteArray) {
        // Uses the default method, so entries are deflated; the name becomes the path inside the
        // zip.
        zos.putNextEntry(ZipEntry(name))
        zos.write(bytes)
        zos.closeEntry()
    }
}
