/*
 * Keeps one account record in its own SQLite database: a random local UUID, an optional numeric
 * user id and token, and WeChat and phone binding flags with their encrypted values. Every write
 * targets the row with id 1, and ensureRow or localId create that row on demand before updates, so
 * callers need no setup order. readRow is the single read path: it passes the token, openid and
 * phone through CryptoManager.decrypt and feeds both accountInfo and localId. The in-memory state
 * property is changed only by bindLocalMock, while accountInfo reports the state stored in the
 * row.
 */
package com.calsavex

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.SecureRandom
import java.util.UUID

/**
 * 账户状态管理：本地 UUID + 可选的 userId + token（绑定后填）
 * 存储：单独的 SQLite DB（calsavex_account.db），token 用 CryptoManager 加密
 */
class AccountManager(context: Context) {

    /**
     * Stored by name in the state column; readRow maps an unknown stored name back to LOCAL_ONLY.
     */
    enum class State { LOCAL_ONLY, BINDING, BOUND }

    /**
     * Decoded copy of the single table row; token, wxOpenid and phone hold what
     * CryptoManager.decrypt returned.
     */
    private data class Row(
        val localId: String,
        val userId: String?,
        val token: String?,
        val state: State,
        val wxBound: Boolean,
        val wxOpenid: String?,
        val phoneBound: Boolean,
        val phone: String?,
        val nickname: String?,
        val avatar: String?,
    )

    companion object { private const val DB_NAME = "calsavex_account.db"
        /**
         * Version 3 matches the columns created in onCreate; onUpgrade brings older databases up
         * to the same shape.
         */
        private const val DB_VERSION = 3
        private const val TABLE = "account"
        /**
         * Digit count of generated user ids; generateUniqueUserId falls back to 10 digits.
         */
        const val USER_ID_LEN = 8
    }

    /**
     * Only bindLocalMock changes this, moving to BINDING and then BOUND, or back to LOCAL_ONLY on
     * failure; each new instance starts at LOCAL_ONLY and does not load it from the table.
     */
    @Volatile var state: State = State.LOCAL_ONLY
        private set

    /**
     * Opened on first use; the helper runs onCreate or onUpgrade before it returns the writable
     * handle.
     */
    private val db: SQLiteDatabase by lazy {
        object : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            override fun onCreate(d: SQLiteDatabase) {
                // The CHECK on id limits the table to a single row with id 1, which every query
                // and update in this class addresses.
                d.execSQL("""
                    CREATE TABLE IF NOT EXISTS $TABLE (
                        id INTEGER PRIMARY KEY CHECK (id = 1),
                        local_id TEXT NOT NULL,
                        user_id TEXT,
                        token TEXT,
                        state TEXT NOT NULL DEFAULT 'LOCAL_ONLY',
                        wx_bound INTEGER NOT NULL DEFAULT 0,
                        wx_openid TEXT,
                        phone_bound INTEGER NOT NULL DEFAULT 0,
                        phone TEXT,
                        nickname TEXT,
                        avatar TEXT,
                        created_at INTEGER NOT NULL,
                        updated_at INTEGER NOT NULL
                    )
                """.trimIndent())
            }
            /**
             * The steps are cumulative: a version 1 database runs both blocks, gaining the five
             * WeChat, phone and nickname columns and then avatar, while a version 2 database gains
             * only avatar.
             */
            override fun onUpgrade(d: SQLiteDatabase, o: Int, n: Int) {
                if (o < 2) {
                    d.execSQL("ALTER TABLE $TABLE ADD COLUMN wx_bound INTEGER NOT NULL DEFAULT 0")
                    d.execSQL("ALTER TABLE $TABLE ADD COLUMN wx_openid TEXT")
                    d.execSQL("ALTER TABLE $TABLE ADD COLUMN phone_bound INTEGER NOT NULL DEFAULT 0")
                    d.execSQL("ALTER TABLE $TABLE ADD COLUMN phone TEXT")
                    d.execSQL("ALTER TABLE $TABLE ADD COLUMN nickname TEXT")
                }
                if (o < 3) {
                    d.execSQL("ALTER TABLE $TABLE ADD COLUMN avatar TEXT")
                }
            }
        }.writableDatabase
    }

    /** 获取本地 UUID，不存在则自动生成 */
    @Synchronized
    fun localId(): String {
        // Reading first keeps the id stable across calls; a new UUID is generated and inserted
        // only when no row exists.
        val row = readRow()
        if (row != null) return row.localId
        val id = UUID.randomUUID().toString()
        insertLocal(id)
        return id
    }

    /** 完整的账户信息 */
    fun accountInfo(): Map<String, Any?> {
        // With no row, every flag is false, every value is null and state falls back to
        // LOCAL_ONLY.
        val row = readRow()
        // Blank values become null, values starting with http or content pass through unchanged,
        // and anything else is treated as a file name and appended to the fixed app asset base
        // URL.
        val resolvedAvatar = row?.avatar?.let {
            when {
                it.isBlank() -> null
                it.startsWith("http") || it.startsWith("content") -> it
                else -> "https://appassets.androidplatform.net/media/$it"
            }
        }
        // bound needs both WeChat and phone; a row with only one of them reports false here, while
        // the separate flags show which one is set.
        return mapOf(
            "state" to (row?.state?.name ?: State.LOCAL_ONLY.name),
            "bound" to (row?.wxBound == true && row?.phoneBound == true),
            "wx_bound" to (row?.wxBound == true),
            "phone_bound" to (row?.phoneBound == true),
            "wx_openid" to row?.wxOpenid,
            "phone" to row?.phone,
            "nickname" to row?.nickname,
            "avatar" to resolvedAvatar,
            "local_id" to row?.localId,
            "user_id" to row?.userId,
            "token" to row?.token,
        )
    }

    /** 保存头像 */
    @Synchronized
    fun setAvatar(avatar: String): Boolean {
        return try {
            // Creates the row if it is missing, so the update below has a target; otherwise
            // updating id 1 would change nothing.
            ensureRow()
            val now = System.currentTimeMillis()
            db.update(TABLE, ContentValues().apply {
                put("avatar", avatar)
                put("updated_at", now)
            }, "id = 1", null)
            true
        } catch (e: Exception) { false }
    }

    /** 绑定微信 */
    @Synchronized
    fun bindWx(openid: String, nickname: String?): Boolean {
        return try {
            ensureRow()
            val now = System.currentTimeMillis()
            db.update(TABLE, ContentValues().apply {
                put("wx_bound", 1)
                // The openid is stored encrypted and readRow decrypts it; the nickname is
                // overwritten only when a non-blank one is given, so a null nickname keeps the old
                // value.
                put("wx_openid", CryptoManager.encrypt(openid))
                if (!nickname.isNullOrBlank()) put("nickname", nickname)
                put("updated_at", now)
            }, "id = 1", null)
            true
        } catch (e: Exception) { false }
    }

    /** 绑定手机 */
    @Synchronized
    fun bindPhone(phone: String): Boolean {
        return try {
            ensureRow()
            val now = System.currentTimeMillis()
            db.update(TABLE, ContentValues().apply {
                put("phone_bound", 1)
                // Stored encrypted, like the openid.
                put("phone", CryptoManager.encrypt(phone))
                put("updated_at", now)
            }, "id = 1", null)
            true
        } catch (e: Exception) { false }
    }

    /** 解绑微信 */
    @Synchronized
    fun unbindWx(): Boolean {
        return try {
            // Clears the flag and value on every row, which here is the single id 1 row; with no
            // row nothing changes and the call still returns true.
            db.execSQL("UPDATE $TABLE SET wx_bound=0, wx_openid=NULL")
            true
        } catch (e: Exception) { false }
    }

    /** 解绑手机 */
    @Synchronized
    fun unbindPhone(): Boolean {
        return try {
            db.execSQL("UPDATE $TABLE SET phone_bound=0, phone=NULL")
            true
        } catch (e: Exception) { false }
    }

    /**
     * 生成唯一 userId → 写库 → BOUND
     */
    @Synchronized
    fun bindLocalMock(): Boolean {
        // BINDING is visible through the volatile state while this runs; the catch resets it to
        // LOCAL_ONLY if any step throws.
        state = State.BINDING
        return try {
            // Makes sure the row exists, because the update below touches only id 1; local_id is
            // then written back with the same value.
            val lid = localId()
            val uid = generateUniqueUserId()
            // A 32-character hex string: the UUID with its four dashes removed.
            val token = UUID.randomUUID().toString().replace("-", "")
            val now = System.currentTimeMillis()
            db.update(TABLE, ContentValues().apply {
                put("local_id", lid)
                put("user_id", uid)
                put("token", CryptoManager.encrypt(token))
                put("state", State.BOUND.name)
                put("updated_at", now)
            }, "id = 1", null)
            state = State.BOUND
            true
        } catch (e: Exception) {
            state = State.LOCAL_ONLY
            false
        }
    }

    /** 生成不碰撞的 8 位数字 ID（最多重试 20 次） */
    private fun generateUniqueUserId(): String {
        val rnd = SecureRandom()
        // Tries up to 20 random 8-digit candidates, each digit 0 to 9, so leading zeros are kept,
        // e.g. 04718263.
        repeat(20) {
            val candidate = buildString(USER_ID_LEN) {
                repeat(USER_ID_LEN) { append(rnd.nextInt(10)) }
            }
            // Returns the first candidate not found in the table; after 20 matches, a 10-digit id
            // is returned without a check.
            if (!userIdExists(candidate)) return candidate
        }
        // 兜底：用 10 位
        return buildString { repeat(10) { append(rnd.nextInt(10)) } }
    }

    private fun userIdExists(uid: String): Boolean {
        // Any row whose user_id equals the candidate counts; the query is parameterised and use
        // closes the cursor.
        db.rawQuery("SELECT 1 FROM $TABLE WHERE user_id = ? LIMIT 1", arrayOf(uid)).use { c ->
            return c.moveToFirst()
        }
    }

    private fun readRow(): Row? {
        // The column order in the SELECT fixes the indexes read below, from 0 for local_id to 9
        // for avatar.
        db.rawQuery("SELECT local_id, user_id, token, state, wx_bound, wx_openid, phone_bound, phone, nickname, avatar FROM $TABLE WHERE id = 1 LIMIT 1", null).use { c ->
            if (!c.moveToFirst()) return null
            // A flag counts as set only when it is stored as exactly 1.
            return Row(
                localId = c.getString(0),
                userId = c.getString(1),
                token = CryptoManager.decrypt(c.getString(2)),
                state = runCatching { State.valueOf(c.getString(3)) }.getOrDefault(State.LOCAL_ONLY),
                wxBound = c.getInt(4) == 1,
                wxOpenid = CryptoManager.decrypt(c.getString(5)),
                phoneBound = c.getInt(6) == 1,
                phone = CryptoManager.decrypt(c.getString(7)),
                nickname = c.getString(8),
                avatar = c.getString(9),
            )
        }
    }

    private fun ensureRow() {
        // localId() already inserts when no row exists, so the extra insertLocal rewrites that row
        // through CONFLICT_REPLACE with the same id and fresh timestamps.
        if (readRow() == null) insertLocal(localId())
    }

    private fun insertLocal(lid: String) {
        val now = System.currentTimeMillis()
        // CONFLICT_REPLACE replaces any existing id 1 row, so user_id, token, bindings, nickname
        // and avatar fall back to their column defaults; only local_id, state and the timestamps
        // are set here.
        db.insertWithOnConflict(TABLE, null, ContentValues().apply {
            put("id", 1)
            put("local_id", lid)
            put("state", State.LOCAL_ONLY.name)
            put("created_at", now)
            put("updated_at", now)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
