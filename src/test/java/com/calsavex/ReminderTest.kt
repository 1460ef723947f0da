/*
 * Robolectric tests for note reminders. fire() schedules an alarm through ReminderScheduler, picks
 * it out of the shadow AlarmManager and sends its PendingIntent, as the system would at trigger
 * time. Results are then polled with waitUntil rather than read right away. A note's notification
 * is looked up by the note id used as the notification id. The tests cover posting and marking
 * done, a play action and a DAY_MS roll-forward for daily notes, silent style, re-arming on boot
 * and on app start, the alert screen with its fallback, and search.
 */
package com.calsavex

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val repo = NoteRepository(ctx)
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private val notifier get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /** Fires [noteId]'s alarm the way AlarmManager does: its PendingIntent sends the broadcast. */
    private fun fire(noteId: Long, at: Long) {
        // Scheduling goes through ReminderScheduler, so the captured alarm holds the PendingIntent
        // the app itself builds.
        ReminderScheduler.schedule(ctx, noteId, "", "text", at)
        // single() fails if no alarm or more than one alarm has this trigger time.
        val alarm = alarms.scheduledAlarms.single { it.triggerAtTime == at }
        // The list is cleared before firing, so any alarm found afterwards was set by the fired
        // reminder.
        alarms.scheduledAlarms.clear()
        alarm.operation!!.send()
    }

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun firedReminderPostsItsNotificationAndIsDone() {
        val at = System.currentTimeMillis() + 60_000
        val id = repo.insert("给妈妈打电话", "text", null, null, at, "ring")
        fire(id, at)
        // The notification id is the note id narrowed to Int.
        waitUntil { notifier.getNotification(id.toInt()) != null }
        val n = notifier.getNotification(id.toInt())
        assertEquals("给妈妈打电话", text(n))
        assertEquals(ReminderAlertActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component!!.className)
        // After firing, the note must be flagged remindDone.
        waitUntil { repo.get(id)!!.remindDone }
    }

    @Test
    fun voiceNoteGetsAPlayActionAndADailyOneRollsForward() {
        val at = System.currentTimeMillis() + 60_000
        val id = repo.insertEx("晨练", "voice", "content://com.calsavex.fileprovider/media/v.m4a",
            remindAt = at, remindStyle = "media", recur = true)
        fire(id, at)
        waitUntil { notifier.getNotification(id.toInt()) != null }
        val n = notifier.getNotification(id.toInt())
        assertEquals("播放原语音", n.actions.single().title)
        // A recurring reminder moves by exactly one DAY_MS. For example, at = now + 60000 becomes
        // at + DAY_MS, and because of the clear in fire(), the alarm checked next is a new one.
        waitUntil { repo.get(id)!!.remindAt == at + ReminderScheduler.DAY_MS }
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == at + ReminderScheduler.DAY_MS })
    }

    @Test
    fun aSilentReminderShowsNothingButADailyOneStillRollsForward() {
        val at = System.currentTimeMillis() + 60_000
        val id = repo.insertEx("喝水", "text", remindAt = at, remindStyle = "none", recur = true)
        fire(id, at)
        // With style none, the roll-forward still happens, but no notification is posted.
        waitUntil { repo.get(id)!!.remindAt == at + ReminderScheduler.DAY_MS }
        assertEquals(null, notifier.getNotification(id.toInt()))
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == at + ReminderScheduler.DAY_MS })
    }

    @Test
    fun bootRearmsAFutureReminderAndNotifiesAMissedOne() {
        // The startup provider is set up first, as startMain does, because Robolectric does not
        // create manifest providers itself.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.calsavex.androidx-startup")
        val future = System.currentTimeMillis() + 3_600_000
        val ahead = repo.insert("明天交房租", "text", null, null, future, "ring")
        // One reminder is due one minute in the past and one is an hour ahead. After boot, only
        // the past one is notified, while the future one is re-armed at its own time.
        val missed = repo.insert("吃药", "text", null, null, System.currentTimeMillis() - 60_000, "ring")
        // setPackage makes the broadcast explicit to this app's package.
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName))
        waitUntil { notifier.getNotification(missed.toInt()) != null }
        assertEquals("吃药", text(notifier.getNotification(missed.toInt())))
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == future })
        assertEquals(null, notifier.getNotification(ahead.toInt()))
    }

    @Test
    fun appStartRearmsFutureReminders() {
        val future = System.currentTimeMillis() + 3_600_000
        repo.insert("开会", "text", null, null, future, "ring")
        // No alarm was scheduled in this test, so any alarm at future must come from the app's
        // start.
        startMain()
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == future })
    }

    @Test
    fun alertScreenShowsTheNoteOrTheFallback() {
        val id = repo.insert("带伞", "text", null, null, 0, "ring")
        // Builds the alert screen for noteId and collects every TextView under the content view.
        // It clicks the one reading 知道了, checks the activity is finishing, and returns all texts.
        fun shown(noteId: Long): List<String> {
            val intent = Intent(ctx, ReminderAlertActivity::class.java).putExtra(ReminderScheduler.EXTRA_NOTE_ID, noteId)
            val a = Robolectric.buildActivity(ReminderAlertActivity::class.java, intent).setup().get()
            val texts = mutableListOf<TextView>()
            fun walk(v: android.view.View) {
                if (v is TextView) texts += v
                if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(a.findViewById(android.R.id.content))
            // single() also fails if the 知道了 label is missing or appears twice.
            texts.single { it.text == "知道了" }.performClick()
            assertTrue(a.isFinishing)
            return texts.map { it.text.toString() }
        }
        assertTrue(shown(id).contains("带伞"))
        // Note 9999 was never inserted, so the screen must show its fallback text 到点提醒.
        assertTrue(shown(9999).contains("到点提醒"))
    }

    @Test
    fun searchFindsANoteByAThreeAndATwoCharacterPiece() {
        repo.insert("周末去超市买牛奶", "text", null, null, 0, "ring")
        repo.insert("修自行车", "text", null, null, 0, "ring")
        // A three-character and a two-character piece from the middle of the note both find it,
        // and neither matches 修自行车.
        assertEquals(listOf("周末去超市买牛奶"), repo.search("买牛奶").map { it.content })
        assertEquals(listOf("周末去超市买牛奶"), repo.search("超市").map { it.content })
        val trashed = repo.search("自行车").single().id
        repo.delete(trashed)
        // After delete, search no longer returns the note.
        assertTrue(repo.search("自行车").isEmpty())
    }
}
