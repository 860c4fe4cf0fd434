/*
 * Covers reminder broadcasts under Robolectric by sending the real alarm and notification-action
 * PendingIntents and then idling the main looper so the receiver runs. ReminderStore saves and
 * schedules, and the test reads the stored JSON records back from the private-reminders
 * preferences. It checks that a reminder is posted only once it is due, only once, and not while
 * its channel is blocked. It also checks that Done removes the reminder, that the two defer
 * actions reschedule it from now, and that boot or package replacement restores alarms only for
 * undelivered reminders.
 */
package dev.taltetia.pink_pulse

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import java.util.Calendar

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each broadcast goes through the host: the alarm fires, or a notification's action is sent. */
@RunWith(RobolectricTestRunner::class)
class ReminderReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = ReminderStore(context)
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)!!)
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    private val notifications = shadowOf(manager)

    private val prefs = context.getSharedPreferences("private-reminders", 0)

    /**
     * All records sit in one JSON object keyed by the id as a string, and a removed id gives null.
     */
    private fun record(id: Int) = JSONObject(prefs.getString("records", "{}")!!).optJSONObject("$id")

    /**
     * Each alarm's intent carries its reminder's id in the extra named id.
     */
    private fun alarmIds() = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getIntExtra("id", 0) }

    /** Sends an alarm's or a notification action's broadcast, as the host does, and delivers it. */
    private fun send(intent: PendingIntent) {
        intent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Saves a reminder due in a moment and fires its alarm once it is due. */
    private fun deliverSoon(title: String): Notification? {
        // 20 ms ahead: the alarm is scheduled, and after the 30 ms sleep it is due when sent.
        store.save(title, System.currentTimeMillis() + 20)
        val alarm = alarms.peekNextScheduledAlarm()!!.operation!!
        Thread.sleep(30)
        send(alarm)
        // lastId is the id of the reminder just saved, and its notification uses the same id.
        return notifications.getNotification("personal-events", prefs.getInt("lastId", 0))
    }

    @Test
    fun deliveryPostsADueReminderOnce() {
        // English texts, so the titles and action labels below can be compared.
        context.getSharedPreferences("navigation", 0).edit().putString("interfaceLanguage", "en").commit()
        store.save("Call mom", System.currentTimeMillis() + 1_000)
        val alarm = alarms.peekNextScheduledAlarm()!!.operation!!
        // Sent a second early, the alarm posts nothing and the record stays undelivered.
        send(alarm)
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(false, record(1).optBoolean("delivered"))

        Thread.sleep(1_000)
        // Now due, the same alarm posts notification 1.
        send(alarm)
        val notification = notifications.getNotification("personal-events", 1)
        assertEquals("personal-events", notification.channelId)
        assertEquals("Reminder", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Call mom", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Done", "In an hour", "Tomorrow"), notification.actions.map { it.title })
        assertEquals(true, record(1).optBoolean("delivered"))

        manager.cancelAll()
        // A third send after the notification was cleared posts nothing, since the record is
        // already marked delivered.
        send(alarm)
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun deliveryWhileTheChannelIsBlockedPostsNothing() {
        // Creates the channel so that its importance can be set.
        store.enabled()
        manager.getNotificationChannel("personal-events").importance = NotificationManager.IMPORTANCE_NONE
        assertEquals(null, deliverSoon("Call mom"))
        // A blocked delivery is not marked as delivered.
        assertEquals(false, record(1).optBoolean("delivered"))
    }

    @Test
    fun doneRemovesTheReminderAndItsNotification() {
        // Action 0 is Done: the record, the notification and the alarm all go.
        send(deliverSoon("Call mom")!!.actions[0].actionIntent)
        assertEquals(null, record(1))
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(emptyList<Int>(), alarmIds())
    }

    @Test
    fun deferMovesTheReminderFromNow() {
        // Action 1 defers by an hour and action 2 by a day, measured from the moment of the tap.
        for ((action, field) in listOf(1 to Calendar.HOUR_OF_DAY, 2 to Calendar.DAY_OF_YEAR)) {
            val notification = deliverSoon("Call mom")!!
            val id = prefs.getInt("lastId", 0)
            val expected = Calendar.getInstance().apply { add(field, 1) }.timeInMillis
            send(notification.actions[action].actionIntent)
            val time = record(id).getLong("time")
            // Allows up to 5 s between computing expected and the receiver's own reading of the
            // clock.
            assertTrue(time - expected in 0..5_000)
            // Deferring clears delivered, so the new alarm will post again.
            assertEquals(false, record(id).has("delivered"))
            assertEquals(time, alarms.scheduledAlarms.last().triggerAtTime)
            assertEquals(null, notifications.getNotification("personal-events", id))
        }
    }

    @Test
    fun restoreReschedulesUndeliveredReminders() {
        // Reminder 1 ends up delivered, and reminder 2 is an hour away.
        deliverSoon("Delivered")
        store.save("Waiting", System.currentTimeMillis() + 3_600_000)
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Cancels every alarm, so only what the broadcast schedules is counted.
            alarms.scheduledAlarms.forEach { context.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
            context.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            // Only the undelivered reminder 2 is scheduled again.
            assertEquals(listOf(2), alarmIds())
        }
    }
}
