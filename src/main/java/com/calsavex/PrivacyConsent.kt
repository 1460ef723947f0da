/*
 * Keeps a single privacy-consent flag in private SharedPreferences. isAgreed reads it, defaulting
 * to false, and agree sets it and reports whether it was previously unset.
 */
package com.calsavex

import android.content.Context

/**
 * 隐私协议同意状态。
 *
 * 用 SharedPreferences 记录"已同意"，一次性决策。
 */
object PrivacyConsent {

    private const val PREFS = "nk_privacy"
    private const val KEY_AGREED = "agreed"

    fun isAgreed(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_AGREED, false)

    /** 记录用户已同意。返回是否是首次同意。 */
    fun agree(ctx: Context): Boolean {
        val first = !isAgreed(ctx)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_AGREED, true).apply()
        return first
    }
}
