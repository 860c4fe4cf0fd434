/*
 * Calls MainActivity's reminder methods on the channel under Robolectric, as the Dart side would,
 * and checks each Reply. later lies one hour ahead, so reminders saved with it are in the future.
 * The tests cover validation, time ordering, deletion along with its alarm, the enabled check
 * against notification settings, the interface language, and reminder ids passed to Dart at launch
 * and on a new intent.
 */
package dev.taltetia.pink_pulse

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val later = System.currentTimeMillis() + 3_600_000

    @Test
    fun launchRegistersTheChannel() {
        // With nothing saved, the list is empty, and an unknown method answers notImplemented.
        assertEquals(emptyList<Any>(), activity.call("listReminders").value)
        assertEquals("notImplemented", activity.call("unknown").code)
    }

    @Test
    fun saveRefusesBlankTitleAndPastTime() {
        assertEquals("invalid_reminder", activity.call("saveReminder", mapOf("title" to " ", "time" to later)).code)
        // 1000 ms after the epoch is in the past.
        assertEquals("invalid_reminder", activity.call("saveReminder", mapOf("title" to "Call", "time" to 1000L)).code)
        // A successful save answers null, so done is the only sign that it succeeded.
        assertEquals(true, activity.call("saveReminder", mapOf("title" to "Call", "time" to later)).done)
        assertEquals(1, activity.call("listReminders").value.let { it as List<*> }.size)
    }

    @Test
    fun listIsSortedByTime() {
        activity.call("saveReminder", mapOf("title" to "Second", "time" to later + 60_000))
        activity.call("saveReminder", mapOf("title" to "First", "time" to later))
        // Ids follow save order (Second got 1, First got 2), but the list is sorted by time, so
        // First comes first.
        assertEquals(
            listOf(mapOf("id" to 2, "title" to "First", "time" to later), mapOf("id" to 1, "title" to "Second", "time" to later + 60_000)),
            activity.call("listReminders").value,
        )
    }

    @Test
    fun deleteRemovesTheReminderAndItsAlarm() {
        activity.call("saveReminder", mapOf("title" to "Call", "time" to later))
        activity.call("deleteReminder", mapOf("id" to 1))
        assertEquals(emptyList<Any>(), activity.call("listReminders").value)
        // Deleting reminder 1 also cancels its alarm, leaving none scheduled.
        assertEquals(null, shadowOf(activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }

    @Test
    fun enabledFollowsNotificationsAndTheChannel() {
        val notifications = activity.getSystemService(NotificationManager::class.java)!!
        // This first call leaves a personal-events channel, which the next line then silences.
        assertEquals(true, activity.call("remindersEnabled").value)
        // Setting the channel alone to IMPORTANCE_NONE turns the answer false.
        notifications.getNotificationChannel("personal-events").importance = NotificationManager.IMPORTANCE_NONE
        assertEquals(false, activity.call("remindersEnabled").value)
        notifications.deleteNotificationChannel("personal-events")
        // With the channel gone, notifications switched off for the app also give false.
        shadowOf(notifications).setNotificationsEnabled(false)
        assertEquals(false, activity.call("remindersEnabled").value)
    }

    @Test
    fun interfaceLanguageChoosesTheTexts() {
        val notifications = activity.getSystemService(NotificationManager::class.java)!!
        // Each remindersEnabled call sets the channel name from the saved interface language. The
        // default text differs from the en one.
        activity.call("remindersEnabled")
        assertEquals("Напоминания", notifications.getNotificationChannel("personal-events").name)
        activity.call("setInterfaceLanguage", mapOf("language" to "en"))
        activity.call("remindersEnabled")
        assertEquals("Reminders", notifications.getNotificationChannel("personal-events").name)
    }

    @Test
    fun openReminderIsHandedToDart() {
        // The launch intent carries 7 and a new intent to the running activity carries 8. Both
        // reach Dart, in that order.
        val intent = Intent(activity, MainActivity::class.java).putExtra("openReminder", 7)
        val opened = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        opened.newIntent(Intent(intent).putExtra("openReminder", 8))
        assertEquals(
            listOf(Triple("dev.taltetia/pink_pulse", "openReminder", 7), Triple("dev.taltetia/pink_pulse", "openReminder", 8)),
            opened.get().flutterEngine!!.dartExecutor.sent.map { Triple(it.first, it.second.method, it.second.arguments) },
        )
    }
}
