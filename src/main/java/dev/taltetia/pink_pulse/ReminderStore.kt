/*
 * Stores reminders as one JSON object in private preferences, keyed by id string, each with a
 * title, a time and an optional delivered flag. Every change reads the whole object, edits it and
 * commits it synchronously. Each id has one alarm whose PendingIntent uses the id as request code,
 * so scheduling again replaces it and cancel finds it. When the alarm fires, deliver posts a
 * notification whose Done, Hour and Tomorrow actions come back through ReminderReceiver to delete
 * or defer.
 */
package dev.taltetia.pink_pulse

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build

import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

class ReminderStore(
    private val context: Context,
) {
    private val prefs = context.getSharedPreferences("private-reminders", Context.MODE_PRIVATE)
    private val alarms = requireNotNull(context.getSystemService(AlarmManager::class.java))
    private val notifications = requireNotNull(context.getSystemService(NotificationManager::class.java))
    private val channel = "personal-events"

    /**
     * "en" selects English; any other value, including a missing one, selects Russian.
     */
    private fun strings() = context.getSharedPreferences("navigation", Context.MODE_PRIVATE)
        .getString("interfaceLanguage", "ru")
        .let { language ->
            val locale = Locale.forLanguageTag(if (language == "en") "en" else "ru")
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            context.createConfigurationContext(configuration)
        }

    private fun records() = JSONObject(prefs.getString("records", "{}") ?: "{}")

    /**
     * A failed commit throws IllegalStateException; the default keeps the stored lastId.
     */
    private fun store(records: JSONObject, lastId: Int = prefs.getInt("lastId", 0)) {
        check(
            prefs.edit().putString("records", records.toString()).putInt("lastId", lastId).commit()
        )
    }

    /**
     * Returns plain maps sorted by time, earliest first.
     */
    fun list() = records().let { saved ->
        saved.keys().asSequence().map { key ->
            val record = saved.getJSONObject(key)
            mapOf("id" to key.toInt(), "title" to record.getString("title"), "time" to record.getLong("time"))
        }.sortedBy { it["time"] as Long }.toList()
    }

    /**
     * Same component, action and request code give a matching PendingIntent, which is why
     * alarms.cancel(pending(id)) finds the alarm set earlier.
     */
    private fun pending(id: Int) = PendingIntent.getBroadcast(
        context,
        id,
        Intent(context, ReminderReceiver::class.java)
            .setAction("dev.taltetia.REMIND").putExtra("id", id),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Allowed to fire while idle, with inexact timing; a time already past fires promptly.
     */
    private fun schedule(id: Int, at: Long) =
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(id))

    fun save(title: String, at: Long) {
        require(title.isNotBlank() && title.length <= 240 && at > System.currentTimeMillis())
        // Ids only grow: lastId 41 gives 42, and addExact throws rather than wrapping at
        // Int.MAX_VALUE.
        val id = Math.addExact(prefs.getInt("lastId", 0), 1)
        val records = records()
        records.put(id.toString(), JSONObject().put("title", title).put("time", at))
        // The alarm is set before the write; if the commit fails it is cancelled again and lastId
        // stays unchanged.
        schedule(id, at)
        try {
            store(records, id)
        } catch (error: Exception) {
            alarms.cancel(pending(id))
            throw error
        }
    }

    /**
     * A missing id is harmless: remove does nothing and the cancels find nothing.
     */
    fun delete(id: Int) {
        val records = records()
        records.remove(id.toString())
        store(records)
        alarms.cancel(pending(id))
        notifications.cancel(channel, id)
    }

    fun restore() = list().forEach { record ->
        val id = record.getValue("id") as Int
        // Delivered reminders are skipped, so a reboot does not post them again.
        if (!records().getJSONObject(id.toString()).optBoolean("delivered")) {
            schedule(id, record.getValue("time") as Long)
        }
    }

    fun defer(id: Int, tomorrow: Boolean) {
        val records = records()
        val record = records.optJSONObject(id.toString()) ?: return
        val date = Calendar.getInstance()
        // The new time counts from now, not from the old time: "hour" pressed at 14:05 gives
        // 15:05.
        if (tomorrow) date.add(Calendar.DAY_OF_YEAR, 1) else date.add(Calendar.HOUR_OF_DAY, 1)
        // Clearing delivered lets deliver post it again and lets restore reschedule it.
        record.put("time", date.timeInMillis).remove("delivered")
        store(records)
        schedule(id, date.timeInMillis)
        notifications.cancel(channel, id)
    }

    /**
     * Shares the request code with pending(id) but has a different action, so each of the three
     * actions gets its own PendingIntent.
     */
    private fun action(id: Int, key: String) = PendingIntent.getBroadcast(
        context,
        id,
        Intent(context, ReminderReceiver::class.java)
            .setAction("dev.taltetia.$key")
            .putExtra("id", id),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    fun enabled(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel leaves the importance the user set, so IMPORTANCE_NONE
            // here means the user switched this channel off.
            notifications.createNotificationChannel(
                NotificationChannel(channel, strings().getString(R.string.reminder_channel),
                    NotificationManager.IMPORTANCE_DEFAULT),
            )
            if (notifications.getNotificationChannel(channel).importance == NotificationManager.IMPORTANCE_NONE) {
                return false
            }
        }
        return notifications.areNotificationsEnabled()
    }

    /**
     * Draws a 192 by 192 large icon: a rounded background, a card with a V from its top corners, a
     * circle near the V's point and a four-point star at top right.
     */
    private fun illustration(): Bitmap {
        val image = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        paint.color = Color.rgb(78, 21, 49)
        canvas.drawRoundRect(0f, 0f, 192f, 192f, 38f, 38f, paint)

        paint.color = Color.rgb(247, 209, 142)
        canvas.drawRoundRect(31f, 57f, 161f, 139f, 14f, 14f, paint)
        paint.color = Color.rgb(161, 102, 67)
        paint.strokeWidth = 4f
        canvas.drawLine(37f, 66f, 96f, 109f, paint)
        canvas.drawLine(96f, 109f, 155f, 66f, paint)

        paint.color = Color.rgb(151, 43, 88)
        canvas.drawCircle(96f, 106f, 13f, paint)
        paint.color = Color.rgb(255, 234, 195)
        val star = Path()
        star.moveTo(154f, 25f)
        star.lineTo(159f, 37f)
        star.lineTo(171f, 42f)
        star.lineTo(159f, 47f)
        star.lineTo(154f, 59f)
        star.lineTo(149f, 47f)
        star.lineTo(137f, 42f)
        star.lineTo(149f, 37f)
        star.close()
        canvas.drawPath(star, paint)

        return image
    }

    fun deliver(id: Int) {
        val records = records()
        val record = records.optJSONObject(id.toString()) ?: return
        // Returns without posting for an unknown id, one already delivered, a stored time still in
        // the future, or disabled notifications; in the last case it stays undelivered for
        // restore.
        if (record.optBoolean("delivered") || record.getLong("time") > System.currentTimeMillis() || !enabled()) return
        val title = record.getString("title")
        val strings = strings()
        val open = PendingIntent.getActivity(
            context,
            id,
            Intent(context, MainActivity::class.java)
                .putExtra("openReminder", id)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channel)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(context)
        }
        val notification = builder
            .setSmallIcon(R.drawable.ic_reminder)
            .setLargeIcon(illustration())
            .setColor(Color.rgb(133, 38, 78))
            .setContentTitle(strings.getString(R.string.reminder_title))
            .setContentText(title)
            .setStyle(Notification.BigTextStyle().bigText(title))
            .setVisibility(Notification.VISIBILITY_SECRET)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, strings.getString(R.string.reminder_done), action(id, "DONE")).build())
            .addAction(Notification.Action.Builder(null, strings.getString(R.string.reminder_hour), action(id, "HOUR")).build())
            .addAction(
                Notification.Action.Builder(
                    null,
                    strings.getString(R.string.reminder_tomorrow),
                    action(id, "TOMORROW"),
                ).build(),
            )
            .setAutoCancel(true)
            .build()
        try {
            notifications.notify(channel, id, notification)
            // Storage is read again so only this record's flag changes on the state saved at that
            // moment.
            val current = records()
            current.getJSONObject(id.toString()).put("delivered", true)
            store(current)
        } catch (_: SecurityException) {
            // Posting was refused; the reminder stays undelivered and the broadcast does not crash.
        }
    }
}
