/*
 * Handles boot broadcasts by rescheduling the reminders returned by pendingReminders and posting a
 * notification for each one whose time has already passed. onReceive filters the three boot
 * actions, then uses goAsync and a background thread, so the database read and scheduling run off
 * the main thread while the broadcast stays open until finish. Future reminders go to
 * ReminderScheduler.schedule. Past ones go to fireMissed, which posts a notification and then
 * either moves a recurring reminder forward by whole days and reschedules it, or marks a one-off
 * reminder done.
 */
package com.calsavex

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * 开机广播接收器：系统重启后重新调度所有未完成的提醒，错过的立即通知
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A null action ends the receiver; along with the standard boot action, two quick-boot
        // actions are accepted.
        val action = intent.action ?: return
        if (action != "android.intent.action.BOOT_COMPLETED"
            && action != "android.intent.action.QUICKBOOT_POWERON"
            && action != "com.htc.intent.action.QUICKBOOT_POWERON"
        ) return

        // goAsync keeps the broadcast alive until the background thread finishes
        val pending = goAsync()
        Thread {
            try {
                // The channel is created before anything is posted, including the missed-reminder
                // notifications below.
                ReminderScheduler.ensureChannel(context)
                // 直接重新调度 OTA 检查 Worker
                OtaNotifyWorker.enqueue(context)
                val repo = NoteRepository(context)
                val now = System.currentTimeMillis()
                // Each reminder whose remindAt is still ahead is scheduled; any reminder at or
                // before now fires at once.
                for (r in repo.pendingReminders(Long.MAX_VALUE)) {
                    val fireAt = r.remindAt
                    if (fireAt > now) {
                        ReminderScheduler.schedule(context, r.id, r.content, r.kind, fireAt)
                    } else {
                        // 错过了提醒时间 → 立即触发一条通知
                        fireMissed(context, repo, r)
                    }
                }
            } catch (e: Exception) {
            } finally {
                // Runs on success and on failure; exceptions are swallowed, so finish always
                // releases the broadcast.
                pending.finish()
            }
        }.start()
    }

    /** 错过的提醒：开机时已经过了触发时间 → 立即弹通知 */
    private fun fireMissed(context: Context, repo: NoteRepository, note: NoteRepository.Note) {
        try {
            val tapIntent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(ReminderScheduler.EXTRA_NOTE_ID, note.id)
            }
            // The note id, converted to Int, serves as both the request code and the notification
            // id, so each note gets its own PendingIntent, and a later notification for the same
            // id replaces this one.
            val tapPi = PendingIntent.getActivity(
                context, note.id.toInt(), tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val b = NotificationCompat.Builder(context, ReminderScheduler.channelId(context))
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("📌 有一条错过的提醒")
                .setContentText(note.content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(note.content))
                .setAutoCancel(true)
                .setContentIntent(tapPi)
            NotificationManagerCompat.from(context)
                .notify(note.id.toInt(), b.build())
            // As after a fire: a daily reminder rolls on to its next time, a one-off one is done,
            // so the next boot doesn't report it again.
            if (note.recur) {
                // Steps one whole day at a time until the time is past now; e.g. a remindAt 3 days
                // and 2 hours ago becomes a time 22 hours ahead.
                var next = note.remindAt + ReminderScheduler.DAY_MS
                while (next <= System.currentTimeMillis()) next += ReminderScheduler.DAY_MS
                repo.updateRemindAt(note.id, next)
                ReminderScheduler.schedule(context, note.id, note.content, note.kind, next, true)
            } else repo.markRemindDone(note.id)
        } catch (e: Exception) {
        }
    }
}
