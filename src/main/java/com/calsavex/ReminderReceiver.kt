/*
 * Turns a fired reminder alarm into a notification and also handles the notification's play
 * button. A fire broadcast is handled on a worker thread. That thread loads the note and resolves
 * its text, kind, media and style, then builds the notification, or shows none for the silent-skip
 * style. It then either rolls a daily reminder forward and re-arms it through ReminderScheduler,
 * or marks a one-shot reminder done. The play button sends a second broadcast back to this
 * receiver, which hands the media to a system viewer chosen by the user.
 */
package com.calsavex

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Action strings come from ReminderScheduler so the alarm intent and this match use
            // the same package-prefixed value.
            ReminderScheduler.actionFire(context) -> {
                // goAsync keeps the broadcast alive while the database read and notification work
                // run off the main thread; finish sits in finally so the broadcast is released
                // even if handleFire throws.
                val pending = goAsync()
                Thread {
                    try {
                        handleFire(context, intent)
                    } finally {
                        pending.finish()
                    }
                }.start()
            }
            ReminderScheduler.actionPlay(context) -> {
                val uriStr = intent.getStringExtra(ReminderScheduler.EXTRA_MEDIA_URI)
                val kind = intent.getStringExtra(ReminderScheduler.EXTRA_KIND) ?: "video"
                // A missing or empty URI does nothing, so a stale play button is harmless.
                if (!uriStr.isNullOrEmpty()) playWithSystem(context, uriStr, kind)
            }
        }
    }

    private fun handleFire(context: Context, intent: Intent) {
        val repo = NoteRepository(context)
        val noteId = intent.getLongExtra(ReminderScheduler.EXTRA_NOTE_ID, -1L)
        // A missing id arrives as -1 and skips the lookup; values from the note win over the alarm
        // extras, which are only a fallback.
        val note: NoteRepository.Note? = if (noteId > 0) repo.get(noteId) else null

        val content = note?.content ?: intent.getStringExtra(ReminderScheduler.EXTRA_CONTENT) ?: "到点提醒"
        val kind = note?.kind ?: intent.getStringExtra(ReminderScheduler.EXTRA_KIND) ?: "text"
        val mediaUri = note?.mediaUri
        val style = note?.remindStyle ?: "ring"

        // 媒体样式：图片→大图；视频/语音→原汁原味播放按钮（系统播放器播原文件）
        val wantMedia = style == "media" && !mediaUri.isNullOrEmpty()

        val recur = note?.recur ?: (intent.getIntExtra(ReminderScheduler.EXTRA_RECUR, 0) == 1)
        // 静默：不弹通知，但周期提醒仍要滚到下一次
        if (style == "none") {
            // Same roll-forward as after notifying: alarms must keep advancing even when nothing
            // is shown.
            if (recur) {
                val base = note?.remindAt ?: System.currentTimeMillis()
                var next = base + ReminderScheduler.DAY_MS
                val now = System.currentTimeMillis()
                while (next <= now) next += ReminderScheduler.DAY_MS
                repo.updateRemindAt(noteId, next)
                ReminderScheduler.schedule(context, noteId, content, kind, next, true)
            } else if (noteId > 0) {
                repo.markRemindDone(noteId)
            }
            return
        }

        // Called on every fire so the channel exists before notify; posting to a missing channel
        // shows nothing on Android 8+.
        ReminderScheduler.ensureChannel(context)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(ReminderScheduler.EXTRA_NOTE_ID, noteId)
        }
        // Request codes differ per note, so each note keeps its own tap target.
        val contentPi = PendingIntent.getActivity(
            context, noteId.toInt(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // 全屏启动提醒界面
        val alertIntent = Intent(context, ReminderAlertActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(ReminderScheduler.EXTRA_NOTE_ID, noteId)
        }
        // Offset keeps this request code apart from the content intent of the same note.
        val fullScreenPi = PendingIntent.getActivity(
            context, noteId.toInt() + 800000, alertIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val title = when (kind) {
            "image" -> "图片提醒"
            "voice" -> "原语音提醒"
            "video" -> "视频提醒"
            else -> "文字提醒"
        }

        val builder = NotificationCompat.Builder(context, ReminderScheduler.channelId(context))
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(content)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(contentPi)
            .setFullScreenIntent(fullScreenPi, true)

        if (wantMedia) {
            when (kind) {
                "image" -> {
                    // 媒体样式图片：缩略图, 展开后看大图
                    val bmp = decodeSampledBitmap(context, mediaUri!!, 512, 512)
                    if (bmp != null) {
                        builder.setLargeIcon(bmp)
                            .setStyle(
                                NotificationCompat.BigPictureStyle()
                                    .bigPicture(bmp)
                                    .bigLargeIcon(null as Bitmap?)
                                    .setSummaryText(content)
                            )
                    } else {
                        // Decode failed, so the reminder falls back to plain expandable text.
                        builder.setStyle(NotificationCompat.BigTextStyle().bigText(content))
                    }
                }
                "video", "voice" -> {
                    val label = if (kind == "voice") "语音" else "视频"
                    builder.setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(content + "\n\n▸ 原汁原味的" + label + "，点下方按键播放")
                    )
                    builder.addAction(
                        android.R.drawable.ic_media_play, "播放原" + label,
                        playPi(context, noteId, mediaUri!!, kind),
                    )
                }
                else -> {
                    builder.setStyle(NotificationCompat.BigTextStyle().bigText(content))
                }
            }
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(content))
            when (style) {
                "silent" -> {
                    // Sound and vibration set here only apply below Android 8; on newer systems
                    // the channel's settings decide.
                    builder.setSound(null)
                    builder.setVibrate(longArrayOf(0))
                }
                "vibrate" -> {
                    builder.setSound(null)
                    builder.setVibrate(longArrayOf(0, 500, 350, 500, 350))
                }
                else -> {
                    // resolveUri returning null means the user chose no ringtone, so sound is
                    // cleared rather than left at the default.
                    val uri = RingtonePrefs.resolveUri(context)
                    if (uri != null) builder.setSound(uri)
                    else { builder.setSound(null) }
                }
            }
            // Ring, silent and vibrate reminders still get a button for the original voice or
            // video.
            if (!mediaUri.isNullOrEmpty() && (kind == "voice" || kind == "video")) {
                val label = if (kind == "voice") "语音" else "视频"
                builder.addAction(
                    android.R.drawable.ic_media_play, "查看原" + label,
                    playPi(context, noteId, mediaUri, kind),
                )
            }
        }

        // 发出通知；没有通知权限时忽略
        try {
            // The note id doubles as the notification id, so a repeat fire replaces the earlier
            // notification for that note.
            NotificationManagerCompat.from(context).notify(noteId.toInt(), builder.build())
        } catch (_: SecurityException) {}

        // 周期提醒：顺延到下一个未来时刻并重新排期；一次性提醒标记为完成
        if (recur) {
            val base = note?.remindAt ?: System.currentTimeMillis()
            var next = base + ReminderScheduler.DAY_MS
            val now = System.currentTimeMillis()
            // Skips every missed day: with remindAt 08:00 yesterday and now 09:00 today, 08:00
            // today is past, so next becomes 08:00 tomorrow.
            while (next <= now) next += ReminderScheduler.DAY_MS
            repo.updateRemindAt(noteId, next)
            ReminderScheduler.schedule(context, noteId, content, kind, next, true)
        } else if (noteId > 0) {
            repo.markRemindDone(noteId)
        }
    }

    private fun playPi(context: Context, noteId: Long, mediaUri: String, kind: String): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ReminderScheduler.actionPlay(context)
            putExtra(ReminderScheduler.EXTRA_MEDIA_URI, mediaUri)
            putExtra(ReminderScheduler.EXTRA_KIND, kind)
        }
        // Offset 900000 keeps this broadcast apart from the alarm broadcast, which uses the bare
        // note id with the same receiver.
        return PendingIntent.getBroadcast(
            context, noteId.toInt() + 900000, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun playWithSystem(context: Context, uriStr: String, kind: String) {
        try {
            val uri = Uri.parse(uriStr)
            val type = when {
                kind == "image" -> "image/*"
                kind == "voice" -> "audio/*"
                else -> "video/*"
            }
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, type)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Any failure, such as no app able to open the type, is swallowed.
            val chooser = Intent.createChooser(intent, "播放原始内容")
            // Needed because a receiver context has no activity task to start into.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (_: Exception) {
        }
    }

    private fun decodeSampledBitmap(context: Context, uriStr: String, reqW: Int, reqH: Int): Bitmap? {
        return try {
            val uri = Uri.parse(uriStr)
            // First pass only fills outWidth and outHeight without allocating pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            opts.inSampleSize = computeSampleSize(opts, reqW, reqH)
            opts.inJustDecodeBounds = false
            opts.inPreferredConfig = Bitmap.Config.RGB_565
            // A fresh stream is opened because the bounds pass consumed the first one; RGB_565
            // halves memory at the cost of alpha.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        } catch (_: Exception) { null }
    }

    /**
     * Picks the largest power of two that still leaves both sides of the half-size image at least
     * the requested size. For 4000×3000 with 512×512: halves are 2000 and 1500; s=2 gives 1000 and
     * 750, s=4 gives 500 and 375, below 512, so s stays 4 and the decode is 1000×750.
     */
    private fun computeSampleSize(opts: BitmapFactory.Options, reqW: Int, reqH: Int): Int {
        val h = opts.outHeight
        val w = opts.outWidth
        var s = 1
        if (h > reqH || w > reqW) {
            val hh = h / 2
            val hw = w / 2
            while ((hh / s) >= reqH && (hw / s) >= reqW) s *= 2
        }
        return s
    }
}
