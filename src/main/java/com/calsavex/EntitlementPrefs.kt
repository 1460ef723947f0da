package com.calsavex

import android.content.Context
import org.json.JSONObject

/**
 * 权益状态（套餐 + 到期时间），持久化到 SharedPreferences。
 *
 * 备份导出时取快照；导入时只有备份里的到期时间晚于本机的，才采用备份的权益。
 * 本类不授予、也不延长备份之外的任何权益。
 */
object EntitlementPrefs {

    private const val PREFS = "calsavex_entitlement"
    private const val KEY_PLAN = "plan"
    private const val KEY_EXPIRE_AT = "expire_at"

    data class Snapshot(val plan: String, val expireAt: Long) {
        fun toJson(capturedAt: Long): JSONObject = JSONObject()
            .put("plan", plan)
            .put("expire_at", expireAt)
            .put("captured_at", capturedAt)
    }

    data class AdoptResult(val changed: Boolean, val expireAt: Long)

    fun snapshot(context: Context): Snapshot {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Snapshot(sp.getString(KEY_PLAN, "free") ?: "free", sp.getLong(KEY_EXPIRE_AT, 0L))
    }

    /** 备份的到期时间晚于本机才接续；否则保留本机，返回本机的到期时间。 */
    fun adopt(context: Context, plan: String, expireAt: Long, capturedAt: Long): AdoptResult {
        val local = snapshot(context)
        if (expireAt <= local.expireAt) return AdoptResult(false, local.expireAt)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_PLAN, plan)
            .putLong(KEY_EXPIRE_AT, expireAt)
            .apply()
        return AdoptResult(true, expireAt)
    }
}
