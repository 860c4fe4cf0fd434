/*
 * Routes reminder alarms, notification actions and boot or reinstall broadcasts to ReminderStore,
 * using the "id" extra, which defaults to 0.
 */
package dev.taltetia.pink_pulse

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val store = ReminderStore(context)
        val id = intent.getIntExtra("id", 0)
        when (intent.action) {
            "dev.taltetia.REMIND" -> store.deliver(id)
            "dev.taltetia.DONE" -> store.delete(id)
            "dev.taltetia.HOUR" -> store.defer(id, false)
            "dev.taltetia.TOMORROW" -> store.defer(id, true)
            // Both reschedule every undelivered stored reminder.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> store.restore()
        }
    }
}
