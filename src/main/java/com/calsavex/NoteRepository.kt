/*
 * Keeps notes in one SQLite table and, when the platform's SQLite supports it, mirrors each note's
 * content into an FTS5 trigram table whose rowid equals the note id. Writes go through insert,
 * update and status methods that normalize values first and then keep the FTS row in step; reads
 * map full rows to Note and can emit them as JSON. Notes move between active, archived and trashed
 * through status and deleted_at, and only trashed rows can be purged. Search tries FTS phrase
 * matching for needles of three or more characters and falls back to LIKE over content, summary
 * and tags. Schema upgrades only add columns, then reconcile against the standard column list.
 */
package com.calsavex

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every public method opens writableDatabase or readableDatabase itself, so callers need no setup
 * step before using it.
 */
class NoteRepository(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        const val DB_NAME = "calsavex_notes.db"
        /**
         * Each block in onUpgrade is keyed to a version below this; raising it without a matching
         * block still reaches reconcileColumns.
         */
        const val DB_VERSION = 5
        const val TABLE = "notes"
        const val FTS_TABLE = "notes_fts"

        // 状态值：active / archived / trashed
        // kind 值：text / image / voice / video
        const val MAX_TAGS = 30
        /**
         * Upper bound used by clampImportance; 0 stays reserved for unset.
         */
        const val MAX_IMPORTANCE = 5

        /**
         * Whitelists read by clampStatus, clampKind and normalizeStyle; a value outside them is
         * replaced by a fixed default (active, text, ring) rather than rejected.
         */
        val VALID_STATUS = arrayOf("active", "archived", "trashed")
        val VALID_KINDS = arrayOf("text", "image", "voice", "video")
        val VALID_STYLES = arrayOf("none", "silent", "vibrate", "ring", "media")

        private const val TAG = "NoteRepository"
    }

    // ---------------- 标准表结构（ADD COLUMN 补齐用） ----------------
    // 全部标准列的清单，供 onCreate 建表与 reconcileColumns 兜底使用（列缺失即执行 ADD COLUMN）
    private val standardColumns: LinkedHashMap<String, String> = linkedMapOf(
        "id" to "INTEGER PRIMARY KEY AUTOINCREMENT",
        "content" to "TEXT NOT NULL",
        "kind" to "TEXT NOT NULL DEFAULT 'text'",
        "media_uri" to "TEXT",
        "media_list" to "TEXT",
        "remind_at" to "INTEGER NOT NULL DEFAULT 0",
        "remind_done" to "INTEGER NOT NULL DEFAULT 0",
        "remind_style" to "TEXT NOT NULL DEFAULT 'ring'",
        "recur" to "INTEGER NOT NULL DEFAULT 0",
        "created_at" to "INTEGER NOT NULL",
        "tags" to "TEXT NOT NULL DEFAULT '[]'",
        "summary" to "TEXT",
        "event_at" to "INTEGER NOT NULL DEFAULT 0",
        "status" to "TEXT NOT NULL DEFAULT 'active'",
        "deleted_at" to "INTEGER NOT NULL DEFAULT 0",
        "importance" to "INTEGER NOT NULL DEFAULT 0",
        "updated_at" to "INTEGER NOT NULL DEFAULT 0",
        "source" to "TEXT NOT NULL DEFAULT 'manual'",
        "related_ids" to "TEXT NOT NULL DEFAULT '[]'"
    )

    /**
     * Columns are emitted in map order, so id comes first; a fresh install gets the whole schema
     * at once and does not run the upgrade blocks.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val cols = standardColumns.entries.joinToString(", ") { "${it.key} ${it.value}" }
        db.execSQL("CREATE TABLE $TABLE ($cols)")
        // If FTS5 creation fails here, the notes table still exists and the FTS helpers and search
        // see ftsAvailable return false.
        createFts(db)
    }

    // FTS5 全文索引（trigram tokenizer）。
    // 创建失败则降级为 LIKE 搜索（fail-soft，不阻断功能）。
    private fun createFts(db: SQLiteDatabase) {
        // IF NOT EXISTS lets both onCreate and the upgrade path call this; on failure only a
        // warning is logged.
        try {
            db.execSQL(
                "CREATE VIRTUAL TABLE IF NOT EXISTS $FTS_TABLE " +
                "USING fts5(content, tokenize='trigram')"
            )
            Log.i(TAG, "FTS5 trigram index ready: $FTS_TABLE")
        } catch (e: Exception) {
            Log.w(TAG, "FTS5 unavailable, fallback to LIKE: ${e.message}")
        }
    }

    /**
     * Queries sqlite_master on each call instead of caching, so every FTS helper and search check
     * it per operation; true only when the virtual table really exists.
     */
    private fun ftsAvailable(db: SQLiteDatabase): Boolean =
        db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf(FTS_TABLE)
        ).use { it.moveToFirst() }

    /**
     * Blocks are cumulative: a database at version 2 runs all three in order, then
     * reconcileColumns.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // 分段 ADD COLUMN：容错——每列检查不存在再添加，避免重入时报错。
        if (oldVersion < 3) {
            safeAddColumn(db, "media_list", "TEXT")
        }
        if (oldVersion < 4) {
            safeAddColumn(db, "recur", "INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 5) {
            // 扩展 notes 表 + 建 FTS5 + 回填。
            // 仅 ADD COLUMN / CREATE VIRTUAL TABLE IF NOT EXISTS，不动旧数据。
            safeAddColumn(db, "tags", "TEXT NOT NULL DEFAULT '[]'")
            safeAddColumn(db, "summary", "TEXT")
            safeAddColumn(db, "event_at", "INTEGER NOT NULL DEFAULT 0")
            safeAddColumn(db, "status", "TEXT NOT NULL DEFAULT 'active'")
            safeAddColumn(db, "deleted_at", "INTEGER NOT NULL DEFAULT 0")
            safeAddColumn(db, "importance", "INTEGER NOT NULL DEFAULT 0")
            safeAddColumn(db, "updated_at", "INTEGER NOT NULL DEFAULT 0")
            safeAddColumn(db, "source", "TEXT NOT NULL DEFAULT 'manual'")
            safeAddColumn(db, "related_ids", "TEXT NOT NULL DEFAULT '[]'")
            createFts(db)
            // Runs right after createFts in the same block so notes written before FTS existed
            // become searchable, each under its own id as rowid.
            backfillFts(db) // 老库笔记一次性回填 FTS 索引
        }
        // 终极兜底：逐列探测表结构，缺失一律 ADD COLUMN（防止任何上游遗漏导致 SQL 错）
        reconcileColumns(db)
    }

    // 保证 standardColumns 中每个列都存在，缺失则添加（容错，ADD COLUMN 不会改旧数据）。
    private fun reconcileColumns(db: SQLiteDatabase) {
        db.rawQuery("PRAGMA table_info($TABLE)", null).use { cur ->
            val have = mutableSetOf<String>()
            while (cur.moveToNext()) have += cur.getString(1)
            for ((name, def) in standardColumns) {
                // SQLite's ADD COLUMN cannot add a PRIMARY KEY column, so id is never attempted.
                if (name == "id") continue // 主键列已由 onCreate 建好
                if (name !in have) {
                    db.execSQL("ALTER TABLE $TABLE ADD COLUMN $name $def")
                }
            }
        }
    }

    private fun safeAddColumn(db: SQLiteDatabase, name: String, def: String) {
        // Scans table_info until the name matches and stops at the first hit; the column is only
        // added when absent, so rerunning an upgrade block leaves existing columns alone.
        val found = db.rawQuery("PRAGMA table_info($TABLE)", null).use { cur ->
            var f = false
            while (cur.moveToNext()) if (cur.getString(1) == name) { f = true; break }
            f
        }
        if (!found) db.execSQL("ALTER TABLE $TABLE ADD COLUMN $name $def")
    }

    // ---------------- FTS 索引维护 ----------------
    // 注意：rowid 必须显式设为 id，以保证 FTS 命中 id 与主表 id 一一对应（FTS5 没有 docid 列）。
    private fun backfillFts(db: SQLiteDatabase) {
        // Nothing is indexed when the virtual table is missing; search then relies on LIKE.
        if (!ftsAvailable(db)) return
        db.rawQuery("SELECT id, content FROM $TABLE", null).use { cur ->
            while (cur.moveToNext()) {
                val id = cur.getLong(0)
                // A null content is indexed as an empty string so the id still gets an index row.
                val content = cur.getString(1) ?: ""
                db.execSQL(
                    "INSERT INTO $FTS_TABLE(rowid, content) VALUES (?, ?)",
                    arrayOf(id, content)
                )
            }
        }
    }

    /**
     * Called only after the main insert returned a positive id, so the FTS rowid matches an
     * existing note.
     */
    private fun ftsInsert(db: SQLiteDatabase, id: Long, content: String) {
        if (!ftsAvailable(db)) return
        db.execSQL(
            "INSERT INTO $FTS_TABLE(rowid, content) VALUES (?, ?)",
            arrayOf(id, content)
        )
    }

    private fun ftsUpdate(db: SQLiteDatabase, id: Long, content: String) {
        if (!ftsAvailable(db)) return
        // An FTS5 row is replaced by delete-then-insert under the same rowid; this also works when
        // no prior row existed.
        db.execSQL("DELETE FROM $FTS_TABLE WHERE rowid=?", arrayOf(id))
        db.execSQL(
            "INSERT INTO $FTS_TABLE(rowid, content) VALUES (?, ?)",
            arrayOf(id, content)
        )
    }

    /**
     * Deleting a rowid with no FTS row affects nothing, so callers need not check first.
     */
    private fun ftsDelete(db: SQLiteDatabase, id: Long) {
        if (!ftsAvailable(db)) return
        db.execSQL("DELETE FROM $FTS_TABLE WHERE rowid=?", arrayOf(id))
    }

    // ---------------- 规范化辅助（防脏值 / 防 OOM） ----------------
    private fun clampStatus(s: String?): String = if (s in VALID_STATUS) s!! else "active"
    /**
     * As with clampStatus, a null or unknown value falls back, e.g. kind "audio" becomes "text";
     * the !! is reached only after membership proved the value non-null.
     */
    private fun clampKind(k: String?): String = if (k in VALID_KINDS) k!! else "text"
    private fun normalizeStyle(s: String?): String = if (s in VALID_STYLES) s!! else "ring"

    // importance 限定在 0..MAX_IMPORTANCE，0 = 未设置
    private fun clampImportance(v: Int): Int = when {
        // Example: 7 clamps to 5, -2 to 0, and 3 stays 3.
        v < 0 -> 0
        v > MAX_IMPORTANCE -> MAX_IMPORTANCE
        else -> v
    }

    // tags / related_ids 是 JSON 数组字符串：解析 → 去空（tags 还去重）→ 上限 → 重新序列化。
    // 解析失败则返回空数组 []（容错，绝不抛出）。
    private fun normalizeTags(tagsJson: String?): String {
        // Example: input [" a ","a","",3] gives ["a","3"]: entries are trimmed, blanks dropped,
        // duplicates kept once in first-seen order, and non-strings turned into their string form
        // by optString.
        val out = JSONArray()
        val seen = mutableSetOf<String>()
        if (!tagsJson.isNullOrEmpty()) {
            try {
                val arr = JSONArray(tagsJson)
                for (i in 0 until arr.length()) {
                    // The cap counts kept tags, so blanks and duplicates do not use up any of the
                    // 30 slots.
                    if (out.length() >= MAX_TAGS) break
                    val t = arr.optString(i)?.trim().orEmpty()
                    if (t.isNotEmpty() && seen.add(t)) out.put(t)
                }
            } catch (_: Exception) { /* 非法 JSON → 空数组 */ }
        }
        // Null, empty or unparseable input all yield "[]".
        return out.toString()
    }

    // 只看前 MAX_TAGS 个元素
    private fun normalizeRelated(json: String?): String {
        // Unlike tags, duplicates are kept, as no seen-set is used.
        val out = JSONArray()
        if (!json.isNullOrEmpty()) {
            try {
                val arr = JSONArray(json)
                for (i in 0 until arr.length()) {
                    val v = arr.optString(i)?.trim().orEmpty()
                    if (v.isNotEmpty()) out.put(v)
                    // The limit counts input positions, not kept values: with 35 entries only
                    // positions 0..29 are read, and blank ones among them still use a slot.
                    if (i + 1 >= MAX_TAGS) break
                }
            } catch (_: Exception) { /* 非法 JSON → 空数组 */ }
        }
        return out.toString()
    }

    // ---------------- insert / update ----------------
    data class Note(
        val id: Long,
        val content: String,
        val kind: String,          // text / image / voice / video
        val mediaUri: String?,
        val mediaList: String?,
        val remindAt: Long,
        val remindDone: Boolean,
        val remindStyle: String,   // none / silent / vibrate / ring / media
        val recur: Boolean,        // 周期提醒
        val createdAt: Long,
        // ---- 以下字段均有缺省值 ----
        val tags: String = "[]",        // JSON 数组字符串
        val summary: String? = null,
        val eventAt: Long = 0L,
        val status: String = "active",  // active / archived / trashed
        val deletedAt: Long = 0L,       // 软删时间
        val importance: Int = 0,        // 1..5，0 = 未设置
        val updatedAt: Long = 0L,       // 最后修改时间
        val source: String = "manual",  // 来源
        val relatedIds: String = "[]"   // JSON 数组字符串
    )

    // ============================================================
    // 恢复 / 导入专用：尽量保留原 id、原时间戳与原状态。
    // 原 id 已被占用时不覆盖旧数据，改由自增分配新 id。
    // ============================================================
    fun insertPreserved(
        preserveId: Long?,        // null/<=0 或命中已存在 id → 自增分配新 id
        createdAt: Long?,         // null/<=0 → now
        updatedAt: Long?,         // null/<=0 → now
        status: String?,          // active / archived / trashed，非法值 → active
        content: String,
        kind: String,
        mediaUri: String? = null,
        mediaList: String? = null,
        remindAt: Long = 0L,
        remindStyle: String = "ring",
        recur: Boolean = false,
        tags: String = "[]",
        summary: String? = null,
        eventAt: Long = 0L,       // ≤0 → now
        importance: Int = 0,
        source: String = "restore",
        relatedIds: String = "[]"
    ): Long {
        val now = System.currentTimeMillis()
        val db = writableDatabase
        // 传入 id 命中已存在主键时，绝不覆盖旧数据：不传 id，从 autoincrement 取。
        val usePreserved = preserveId != null && preserveId > 0 && !idExists(db, preserveId)

        val v = ContentValues()
        // The explicit id is set only after idExists returned false; with AUTOINCREMENT, SQLite
        // moves its sequence past an explicit larger id, so later plain inserts get higher ids.
        if (usePreserved) v.put("id", preserveId)
        v.put("content", content)
        v.put("kind", clampKind(kind))
        v.put("media_uri", mediaUri)
        v.put("media_list", mediaList)
        v.put("remind_at", remindAt)
        v.put("remind_done", 0)                 // 恢复统一清除已触发标记
        v.put("remind_style", normalizeStyle(remindStyle))
        v.put("recur", if (recur) 1 else 0)
        // Example: createdAt 0 or null stores now; a positive value is kept as given.
        v.put("created_at", if (createdAt != null && createdAt > 0) createdAt else now)
        v.put("tags", normalizeTags(tags))
        v.put("summary", summary)
        // event_at is not left 0: zero or negative input becomes now.
        v.put("event_at", if (eventAt > 0) eventAt else now)
        v.put("status", clampStatus(status))      // 保留原状态
        v.put("deleted_at", 0)
        v.put("importance", clampImportance(importance))
        v.put("updated_at", if (updatedAt != null && updatedAt > 0) updatedAt else now)
        // An empty source becomes "manual"; longer values are cut to 30 characters.
        v.put("source", source.ifEmpty { "manual" }.take(30))
        v.put("related_ids", normalizeRelated(relatedIds))

        val id = db.insert(TABLE, null, v)
        // SQLiteDatabase.insert returns -1 on failure, so the index is written only for a real
        // row; the result is returned to the caller either way.
        if (id > 0) ftsInsert(db, id, content)
        return id
    }

    // 判断 preserveId 是否已被占用（命中即走自增路径，绝不覆盖）
    private fun idExists(db: SQLiteDatabase, id: Long): Boolean =
        db.rawQuery("SELECT 1 FROM $TABLE WHERE id=?", arrayOf(id.toString()))
            .use { it.moveToFirst() }

    /**
     * Fixed-signature wrapper; every added field takes insertEx's default.
     */
    fun insert(content: String, kind: String, mediaUri: String?, mediaList: String?, remindAt: Long, remindStyle: String, recur: Boolean = false): Long =
        insertEx(content, kind, mediaUri, mediaList, remindAt, remindStyle, recur)

    // 扩展版 insert：新增字段全部带缺省值，旧调用零改即生效。
    fun insertEx(
        content: String, kind: String, mediaUri: String? = null, mediaList: String? = null,
        remindAt: Long = 0L, remindStyle: String = "ring", recur: Boolean = false,
        tags: String = "[]", summary: String? = null, eventAt: Long = 0L,
        importance: Int = 0, source: String = "manual", relatedIds: String = "[]"
    ): Long {
        // created_at and updated_at share this one timestamp, so a new note starts with equal
        // values.
        val now = System.currentTimeMillis()
        val db = writableDatabase
        val v = ContentValues().apply {
            put("content", content)
            put("kind", clampKind(kind))
            put("media_uri", mediaUri)
            put("media_list", mediaList)
            put("remind_at", remindAt)
            put("remind_done", 0)
            put("remind_style", normalizeStyle(remindStyle))
            put("recur", if (recur) 1 else 0)
            put("created_at", now)
            put("tags", normalizeTags(tags))
            put("summary", summary)
            put("event_at", if (eventAt > 0) eventAt else now)
            // New notes always start active with no deletion time, whatever the caller holds.
            put("status", "active")
            put("deleted_at", 0)
            put("importance", clampImportance(importance))
            put("updated_at", now)
            put("source", source.ifEmpty { "manual" }.take(30))
            put("related_ids", normalizeRelated(relatedIds))
        }
        val id = db.insert(TABLE, null, v)
        if (id > 0) ftsInsert(db, id, content)
        return id
    }

    /**
     * Delegates with all optional fields null, so only content, kind, media, reminder time and
     * style are written.
     */
    fun update(id: Long, content: String, kind: String, mediaUri: String?, mediaList: String?, remindAt: Long, remindStyle: String): Boolean =
        updateEx(id, content, kind, mediaUri, mediaList, remindAt, remindStyle)

    // 扩展版 update：新增字段可选（null = 不改），统一维护 updated_at。
    fun updateEx(
        id: Long, content: String, kind: String, mediaUri: String?, mediaList: String?,
        remindAt: Long, remindStyle: String, recur: Boolean? = null,
        tags: String? = null, summary: String? = null, eventAt: Long? = null,
        importance: Int? = null, source: String? = null, relatedIds: String? = null
    ): Boolean {
        val db = writableDatabase
        val v = ContentValues().apply {
            put("content", content)
            put("kind", clampKind(kind))
            // media_uri is always written, so passing null clears it, while a null mediaList keeps
            // the stored list.
            put("media_uri", mediaUri)
            if (mediaList != null) put("media_list", mediaList)
            put("remind_at", remindAt)
            put("remind_style", normalizeStyle(remindStyle))
            if (recur != null) put("recur", if (recur) 1 else 0)
            if (tags != null) put("tags", normalizeTags(tags))
            if (summary != null) put("summary", summary)
            // Non-positive eventAt is ignored here instead of defaulting to now as inserts do.
            if (eventAt != null && eventAt > 0) put("event_at", eventAt)
            if (importance != null) put("importance", clampImportance(importance))
            // Cut to 30 characters; unlike inserts, an empty string is stored as is.
            if (source != null) put("source", source.take(30))
            if (relatedIds != null) put("related_ids", normalizeRelated(relatedIds))
            put("updated_at", System.currentTimeMillis())
        }
        // Trashed notes are excluded, so editing one returns false and changes nothing;
        // remind_done is not touched by this update.
        val n = db.update(TABLE, v, "id=? AND status<>?", arrayOf(id.toString(), "trashed"))
        // Reindexed only when a row changed, so a trashed note gets no new index row.
        if (n > 0) ftsUpdate(db, id, content)
        return n > 0
    }

    // 软删：移入回收站（status=trashed + deleted_at=now + 同步 updated_at + 删 FTS 索引）。
    // 物理清理由 purge() 在回收站内触发。
    fun delete(id: Long): Boolean {
        // The status<>trashed guard makes a second delete return false and keeps the first
        // deleted_at.
        val now = System.currentTimeMillis()
        val db = writableDatabase
        val v = ContentValues().apply {
            put("status", "trashed")
            put("deleted_at", now)
            put("updated_at", now)
        }
        val n = db.update(TABLE, v, "id=? AND status<>?", arrayOf(id.toString(), "trashed"))
        // Removing the index row keeps the note out of FTS hits; LIKE search filters trashed notes
        // by status.
        if (n > 0) ftsDelete(db, id)
        return n > 0
    }

    // 从回收站恢复：清空 deleted_at/恢复 active 状态，并补回 FTS 索引（删除时已删过 FTS）。
    fun restore(id: Long): Boolean {
        val now = System.currentTimeMillis()
        val db = writableDatabase
        // Content is read before the update so the index can be rebuilt; a missing id yields "",
        // but then the update matches nothing and no index row is written.
        val content = get(id)?.content ?: ""
        val v = ContentValues().apply {
            put("status", "active")
            put("deleted_at", 0)
            put("updated_at", now)
        }
        // Matches the id in any status, not only trashed rows; a note that was never trashed
        // still has its index row, so the row is replaced rather than added.
        val n = db.update(TABLE, v, "id=?", arrayOf(id.toString()))
        if (n > 0) ftsUpdate(db, id, content)
        return n > 0
    }

    /**
     * Archived notes keep their FTS row and stay searchable, but list and listAfter only return
     * active ones.
     */
    fun archive(id: Long): Boolean = setStatus(id, "archived")

    // 通用状态流转入口，统一维护 deleted_at（仅 trashed 时置 now，其余清 0）。
    fun setStatus(id: Long, status: String): Boolean {
        // An unknown status is coerced to active, so a misspelt value reactivates the note rather
        // than failing; unlike delete and restore, this method does not touch the FTS table.
        val s = clampStatus(status)
        val now = System.currentTimeMillis()
        val db = writableDatabase
        val v = ContentValues().apply {
            put("status", s)
            put("updated_at", now)
            if (s == "trashed") put("deleted_at", now) else put("deleted_at", 0)
        }
        // True whenever the id exists, even if the status was already the same, since updated_at
        // is always rewritten.
        return db.update(TABLE, v, "id=?", arrayOf(id.toString())) > 0
    }

    // 物理删除（仅回收站内可调）：删除行 + FTS 索引。
    fun purge(id: Long): Boolean {
        val db = writableDatabase
        // The index row is dropped before the guarded DELETE; the note row itself only goes when
        // its status is trashed.
        ftsDelete(db, id) // FTS 索引确保无残留
        return db.delete(TABLE, "id=? AND status=?", arrayOf(id.toString(), "trashed")) > 0
    }

    // 清空回收站：逐条删 FTS 后批量 DELETE。
    fun emptyTrash(): Int {
        val db = writableDatabase
        // Index rows are cleared one id at a time only when FTS exists; ftsDelete checks
        // availability again for each id.
        if (ftsAvailable(db)) {
            db.rawQuery("SELECT id FROM $TABLE WHERE status=?", arrayOf("trashed"))
                .use { cur -> while (cur.moveToNext()) ftsDelete(db, cur.getLong(0)) }
        }
        // Returns the number of trashed rows physically removed, 0 when the trash is empty.
        return db.delete(TABLE, "status=?", arrayOf("trashed"))
    }

    // ---------------- 查询 ----------------

    // 通用行映射：按列名读取当前行。
    private fun rowToNote(cur: Cursor): Note {
        // Lookups by name use getColumnIndexOrThrow, so the cursor must carry every standard
        // column; every caller here passes SELECT * rows.
        fun col(name: String): Int = cur.getColumnIndexOrThrow(name)
        // NULL text columns become null here and then fall back to the defaults below.
        fun str(name: String): String? = if (cur.isNull(col(name))) null else cur.getString(col(name))
        fun lng(name: String): Long = cur.getLong(col(name))
        fun intg(name: String): Int = cur.getInt(col(name))

        return Note(
            id = lng("id"), content = str("content") ?: "",
            kind = str("kind") ?: "text", mediaUri = str("media_uri"), mediaList = str("media_list"),
            remindAt = lng("remind_at"), remindDone = intg("remind_done") != 0,
            remindStyle = str("remind_style") ?: "ring", recur = intg("recur") != 0,
            createdAt = lng("created_at"),
            tags = str("tags") ?: "[]", summary = str("summary"), eventAt = lng("event_at"),
            status = str("status") ?: "active", deletedAt = lng("deleted_at"),
            importance = intg("importance"), updatedAt = lng("updated_at"),
            source = str("source") ?: "manual", relatedIds = str("related_ids") ?: "[]"
        )
    }

    // 兼容旧调用：默认查 active 列表。
    fun list(limit: Int, offset: Int): List<Note> = listByStatus("active", limit, offset)

    /**
     * status is clamped, so an unknown value lists active notes; results are newest first by id,
     * and OFFSET pages still step over the skipped rows.
     */
    fun listByStatus(status: String, limit: Int, offset: Int): List<Note> {
        val s = clampStatus(status)
        val out = mutableListOf<Note>()
        readableDatabase.rawQuery(
            "SELECT * FROM $TABLE WHERE status=? ORDER BY id DESC LIMIT ? OFFSET ?",
            arrayOf(s, limit.toString(), offset.toString())
        ).use { cur -> while (cur.moveToNext()) out += rowToNote(cur) }
        return out
    }

    // 增量加载：从 afterId 之后（更早）的 active 笔记（id 自增，DESC 分页 = keyset，无 OFFSET 开销）
    fun listAfter(afterId: Long, limit: Int): List<Note> {
        val out = mutableListOf<Note>()
        // Example: afterId 120 with limit 50 returns up to 50 active notes with ids below 120,
        // highest first; afterId 0 or less returns the newest page. Pass the last id of a page as
        // the next afterId.
        val sql = if (afterId > 0)
            "SELECT * FROM $TABLE WHERE status='active' AND id<? ORDER BY id DESC LIMIT ?"
        else
            "SELECT * FROM $TABLE WHERE status='active' ORDER BY id DESC LIMIT ?"
        val args = if (afterId > 0) arrayOf(afterId.toString(), limit.toString())
                   else arrayOf(limit.toString())
        readableDatabase.rawQuery(sql, args).use { cur ->
            while (cur.moveToNext()) out += rowToNote(cur)
        }
        return out
    }

    // 直接输出 active 列表 JSON（全字段）
    fun listAsJson(limit: Int = 500, offset: Int = 0): String {
        val arr = JSONArray()
        // Goes through list, so only active notes are included.
        list(limit, offset).forEach { arr.put(noteToJson(it)) }
        return arr.toString()
    }

    // 直接输出指定游标之后的下一批 active 笔记（全字段）
    fun listAfterAsJson(afterId: Long, limit: Int): String {
        // Limits outside 1..200 become 50: 0 gives 50, 500 gives 50, 120 stays 120.
        val lim = if (limit in 1..200) limit else 50
        val arr = JSONArray()
        listAfter(afterId, lim).forEach { arr.put(noteToJson(it)) }
        return arr.toString()
    }

    // 直接输出回收站笔记 JSON（全字段）。
    fun trashAsJson(limit: Int = 200): String {
        val arr = JSONArray()
        // Newest trashed notes first by id, always starting at offset 0.
        listByStatus("trashed", limit, 0).forEach { arr.put(noteToJson(it)) }
        return arr.toString()
    }

    private fun noteToJson(n: Note): JSONObject = JSONObject().apply {
        put("id", n.id); put("content", n.content); put("kind", n.kind)
        // Android's JSONObject.put removes the key when the value is null, so a missing media_uri,
        // media_list or summary is absent from the output rather than null.
        put("media_uri", n.mediaUri); put("media_list", n.mediaList)
        put("remind_at", n.remindAt); put("remind_done", if (n.remindDone) 1 else 0)
        put("remind_style", n.remindStyle); put("recur", if (n.recur) 1 else 0)
        put("created_at", n.createdAt)
        // tags and related_ids are emitted as JSON text strings, not nested arrays, so readers
        // must parse them again.
        put("tags", n.tags); put("summary", n.summary); put("event_at", n.eventAt)
        put("status", n.status); put("deleted_at", n.deletedAt)
        put("importance", n.importance); put("updated_at", n.updatedAt)
        put("source", n.source); put("related_ids", n.relatedIds)
    }

    fun get(id: Long): Note? {
        // The return inside use still closes the cursor; null when no row has this id, whatever
        // its status.
        readableDatabase.rawQuery("SELECT * FROM $TABLE WHERE id=?", arrayOf(id.toString())).use { cur ->
            return if (cur.moveToFirst()) rowToNote(cur) else null
        }
    }

    /**
     * Applies to any status and reports nothing back; once remind_done is 1, pendingReminders
     * skips the note.
     */
    fun markRemindDone(id: Long) {
        val db = writableDatabase
        val v = ContentValues().apply {
            put("remind_done", 1)
            put("updated_at", System.currentTimeMillis())
        }
        db.update(TABLE, v, "id=?", arrayOf(id.toString()))
    }

    /**
     * Only remind_at and updated_at change; remind_done keeps its current value.
     */
    fun updateRemindAt(id: Long, atMs: Long): Boolean {
        val db = writableDatabase
        val v = ContentValues().apply {
            put("remind_at", atMs)
            put("updated_at", System.currentTimeMillis())
        }
        return db.update(TABLE, v, "id=?", arrayOf(id.toString())) > 0
    }

    // FTS5 全文搜索：query 短于 3 字符时 FTS trigram 无法建词，自动降级为 LIKE。
    fun search(query: String, limit: Int = 20): List<Note> {
        // Example: "ab" is too short for trigrams and goes to LIKE; "abc" uses FTS when the table
        // exists.
        val needle = query.trim()
        if (needle.isEmpty()) return emptyList()
        val db = readableDatabase
        // null means FTS was not used or the MATCH failed; an empty list means FTS ran and found
        // nothing.
        val ftsIds = if (needle.length >= 3 && ftsAvailable(db)) ftsMatchIds(db, needle) else null
        // FTS 命中（含全空集合）→ 直接走主表按 id 取出即可；null（无 FTS/太短）→ 降级 LIKE
        return if (ftsIds != null) {
            val out = mutableListOf<Note>()
            for (id in ftsIds) {
                // Each hit is loaded by its own query; index rows whose note no longer exists are
                // skipped.
                val n = get(id) ?: continue
                if (n.status == "trashed") continue // 搜索排除回收站
                out += n
            }
            // 若 FTS 命中全空（FTS 只索引 content），再走一次 LIKE 兜底
            if (out.isEmpty()) return likeSearch(db, needle, limit)
            // Results keep the order the FTS query returned them in, and the limit is applied
            // after trashed notes are dropped.
            out.take(limit)
        } else {
            likeSearch(db, needle, limit)
        }
    }

    // 返回 FTS 命中 id 列表；查询失败返回 null（调用方据此降级 LIKE）。
    private fun ftsMatchIds(db: SQLiteDatabase, needle: String): List<Long>? {
        // 双引号包裹做短语搜索，避免 FTS 语法字符（*、-、NOT 等）破坏查询。
        val esc = needle.replace("\"", "\"\"")
        // Example: the needle say "hi" becomes the phrase "say ""hi""", a doubled quote being the
        // escape inside an FTS5 string.
        val phrase = "\"$esc\""
        val ids = mutableListOf<Long>()
        return try {
            db.rawQuery(
                "SELECT rowid FROM $FTS_TABLE WHERE $FTS_TABLE MATCH ?",
                arrayOf(phrase)
            ).use { cur -> while (cur.moveToNext()) ids += cur.getLong(0) }
            ids
        } catch (_: Exception) {
            null // MATCH 失败 → 降级 LIKE
        }
    }

    private fun likeSearch(db: SQLiteDatabase, needle: String, limit: Int): List<Note> {
        val out = mutableListOf<Note>()
        // The needle is bound as a parameter inside %…%; tags is matched against its raw JSON
        // text, so the quotes and commas there are part of what can match. Results are ranked by
        // importance, then newest id.
        val like = "%$needle%"
        db.rawQuery(
            "SELECT * FROM $TABLE WHERE status<>'trashed' AND (content LIKE ? OR IFNULL(summary,'') LIKE ? OR tags LIKE ?) ORDER BY importance DESC, id DESC LIMIT ?",
            arrayOf(like, like, like, limit.toString())
        ).use { cur -> while (cur.moveToNext()) out += rowToNote(cur) }
        return out
    }

    // 标签聚合：排除回收站，解析每条 tags JSON 数组后计数，返回 (tag → 出现次数) 按次数降序。
    fun tagAgg(): List<Pair<String, Int>> {
        // LinkedHashMap keeps first-seen order and sortedByDescending is stable, so equal counts
        // stay in that order. Example: rows ["a","b"] and ["b"] give (b,2), (a,1).
        val m = LinkedHashMap<String, Int>()
        readableDatabase.rawQuery(
            "SELECT tags FROM $TABLE WHERE status<>'trashed'", null
        ).use { cur ->
            while (cur.moveToNext()) {
                val raw = cur.getString(0) ?: "[]"
                try {
                    val arr = JSONArray(raw)
                    for (i in 0 until arr.length()) {
                        // Tags are counted as stored; no trimming or dedup happens here, as
                        // normalizeTags already applied that on write.
                        val t = arr.optString(i)
                        m[t] = (m[t] ?: 0) + 1
                    }
                } catch (_: Exception) { /* 非法 JSON → 跳过 */ }
            }
        }
        return m.entries.map { it.key to it.value }.sortedByDescending { it.second }
    }

    // 只查已到期、未完成的 active 提醒，按提醒时间升序
    fun pendingReminders(now: Long = System.currentTimeMillis()): List<Note> {
        val out = mutableListOf<Note>()
        // remind_at > 0 excludes notes without a reminder. Example with now = 1000: remind_at 500
        // with remind_done 0 is returned, 1500 is not yet due, and 500 with remind_done 1 is
        // skipped.
        readableDatabase.rawQuery(
            "SELECT * FROM $TABLE WHERE remind_at > 0 AND remind_at <= ? AND remind_done = 0 AND status='active' ORDER BY remind_at ASC",
            arrayOf(now.toString())
        ).use { cur -> while (cur.moveToNext()) out += rowToNote(cur) }
        return out
    }

    // count 返回当前 active 笔记数（与 list/listAfterAsJson 口径一致；排除回收站）
    fun count(): Int {
        // COUNT(*) always yields exactly one row, so the result of moveToFirst is not checked.
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE WHERE status='active'", null).use { cur ->
            cur.moveToFirst(); return cur.getInt(0)
        }
    }
}
