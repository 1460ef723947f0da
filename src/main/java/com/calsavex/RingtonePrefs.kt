/*
 * Keeps the sound settings in a private SharedPreferences file: an on/off switch, the chosen
 * ringtone name, and the name and URI of a custom sound. resolveUri combines them into the Uri to
 * play.
 */
package com.calsavex

import android.content.Context
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri

/** 铃声设置（持久化） */
object RingtonePrefs {
    const val DEFAULT_RINGTONE = "手机默认铃声"
    private const val KEY_SOUND_ON = "sound_on"
    private const val KEY_RINGTONE = "ringtone"
    private const val KEY_CUSTOM_URI = "custom_uri"
    private const val KEY_CUSTOM_NAME = "custom_name"
    private const val PREFS = "calsavex_ringtone"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The sound counts as on until it is set otherwise.
     */
    fun isSoundOn(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SOUND_ON, true)

    fun setSoundOn(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_SOUND_ON, on).apply()
    }

    fun ringtone(context: Context): String =
        prefs(context).getString(KEY_RINGTONE, DEFAULT_RINGTONE) ?: DEFAULT_RINGTONE

    fun customName(context: Context): String? =
        prefs(context).getString(KEY_CUSTOM_NAME, null)

    fun setRingtone(context: Context, name: String) {
        // Blank input such as "  " stores DEFAULT_RINGTONE. Any stored custom name and URI are
        // kept.
        val n = name.trim().ifBlank { DEFAULT_RINGTONE }
        prefs(context).edit().putString(KEY_RINGTONE, n).apply()
    }

    /** 记录自定义铃声的名称与 Uri */
    fun setCustomRingtone(context: Context, name: String, uri: String?) {
        // The ringtone name becomes the custom marker. A blank URI is stored as null, which
        // removes the key.
        prefs(context).edit()
            .putString(KEY_RINGTONE, "自定义")
            .putString(KEY_CUSTOM_NAME, name)
            .putString(KEY_CUSTOM_URI, uri?.takeIf { it.isNotBlank() })
            .apply()
    }

    /** 返回实际播放用的 Uri；关闭铃声或自定义 Uri 解析失败返回 null */
    fun resolveUri(context: Context): Uri? {
        if (!isSoundOn(context)) return null
        // Only the custom marker reads the stored URI. Every other name, including the default,
        // gets the system default notification sound.
        if (ringtone(context) == "自定义") {
            val raw = prefs(context).getString(KEY_CUSTOM_URI, null)
            if (!raw.isNullOrBlank()) {
                // This returns null only if parsing throws; a missing or blank custom URI falls
                // through to the default.
                return runCatching { Uri.parse(raw) }.getOrNull()
            }
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }
}
