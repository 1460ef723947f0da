/*
 * Owns the reminder notification channel and the exact alarms that wake ReminderReceiver. schedule
 * packs a note's id, text, kind and repeat flag into a package-prefixed fire broadcast. cancel
 * finds that broadcast again by the same request code to drop it. The channel's sound and
 * vibration come from RingtonePrefs when the channel is created. rebuildChannel must be called
 * after those preferences change, because ensureChannel alone leaves an existing channel as it
 * was; it moves the channel to a new id, which notifications must then use (channelId).
 */
package com.calsavex

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes

/**
 * 到点提醒：通知渠道与闹钟排期。
 */
object ReminderScheduler {

    const val CHANNEL_REMINDER = "calsavex_reminder"

    /**
     * Prefixing with the package name keeps the action unique to this app.
     */
    fun actionFire(context: Context) = context.packageName + ".REMINDER_FIRE"
    fun actionPlay(context: Context) = context.packageName + ".PLAY_MEDIA"

    const val EXTRA_NOTE_ID = "note_id"
    const val EXTRA_CONTENT = "content"
    const val EXTRA_KIND = "kind"
    const val EXTRA_MEDIA_URI = "media_uri"
    /** 1 = 周期提醒（每天重复），0 = 一次性 */
    const val EXTRA_RECUR = "recur"

    /** 每天重复间隔（毫秒） */
    const val DAY_MS = 24L * 60L * 60L * 1000L

    /**
     * Creating a channel whose id already exists leaves its sound and vibration unchanged, so this
     * is cheap to call on every fire.
     */
    fun ensureChannel(context: Context) { buildChannel(context) }

    /** 当前渠道 id：固定前缀加每次重建递增的序号（0 时即 CHANNEL_REMINDER）。 */
    fun channelId(context: Context): String {
        val n = context.getSharedPreferences(CHANNEL_REMINDER, Context.MODE_PRIVATE).getInt("rev", 0)
        return if (n == 0) CHANNEL_REMINDER else "${CHANNEL_REMINDER}_$n"
    }

    /** 删旧渠道并以新 id 重建，使铃声/震动设置立即生效。 */
    fun rebuildChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // An app cannot change an existing channel's sound, and a channel created again under a
        // deleted id comes back with its old settings, so the new channel gets the next id.
        nm.deleteNotificationChannel(channelId(context))
        val prefs = context.getSharedPreferences(CHANNEL_REMINDER, Context.MODE_PRIVATE)
        prefs.edit().putInt("rev", prefs.getInt("rev", 0) + 1).apply()
        buildChannel(context)
    }

    private fun buildChannel(context: Context) {
        val soundOn = RingtonePrefs.isSoundOn(context)
        val channel = NotificationChannel(
            channelId(context),
            "到点提醒",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "脑口袋到点提醒：文字/图片/原语音/视频"
            // With no ringtone URI, vibration is turned off again below regardless of the sound-on
            // flag.
            enableVibration(soundOn)
            val uri = RingtonePrefs.resolveUri(context)
            if (uri != null) {
                setSound(
                    uri,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            } else {
                setSound(null, null)
                enableVibration(false)
            }
        }
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(channel)
    }

    fun schedule(context: Context, noteId: Long, content: String, kind: String, triggerAtMs: Long, recur: Boolean = false): Boolean {
        // Past or current times are refused and nothing is armed; callers get false.
        if (triggerAtMs <= System.currentTimeMillis()) return false
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = actionFire(context)
            putExtra(EXTRA_NOTE_ID, noteId)
            putExtra(EXTRA_CONTENT, content)
            putExtra(EXTRA_KIND, kind)
            putExtra(EXTRA_RECUR, if (recur) 1 else 0)
        }
        // Extras are ignored when matching PendingIntents, so the same note id always maps to one
        // alarm: FLAG_UPDATE_CURRENT replaces its extras, and rescheduling overwrites the earlier
        // time.
        val pi = PendingIntent.getBroadcast(
            context, noteId.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
        } catch (_: SecurityException) {
            // Without exact-alarm permission the call throws, so an inexact alarm that the system
            // may delay is used instead.
            am.set(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
        }
        return true
    }

    fun cancel(context: Context, noteId: Long) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = actionFire(context)
        }
        // FLAG_NO_CREATE returns null when no alarm exists for this note; the bare intent still
        // matches because extras are not compared.
        val pi = PendingIntent.getBroadcast(
            context, noteId.toInt(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
        )
        if (pi != null) {
            // Both the alarm and the PendingIntent are cancelled so a later NO_CREATE lookup no
            // longer finds it.
            am.cancel(pi)
            pi.cancel()
        }
    }
}
