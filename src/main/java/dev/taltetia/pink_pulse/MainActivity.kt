/*
 * Connects the Dart side to native reminder and update code over the single channel
 * dev.taltetia/pink_pulse. configureFlutterEngine installs a handler that picks the work by method
 * name: ReminderStore, installCherryUpdate or a shared preference. Each answer goes back through
 * the call's result, and an unknown name gets notImplemented. openReminder sends a reminder id to
 * Dart, so it needs channel to be assigned first, both at launch and on each later intent.
 */
package dev.taltetia.pink_pulse

import android.content.Intent

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private lateinit var channel: MethodChannel
    /**
     * Built on the first call that needs it, when the activity already serves as a context.
     */
    private val reminders by lazy { ReminderStore(this) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "dev.taltetia/pink_pulse")
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "installCherryUpdate" -> installCherryUpdate(this, call.argument("origin"), result)
                "listReminders" -> result.success(reminders.list())
                "saveReminder" -> try {
                    // A missing title or time is refused like a blank title or a past time.
                    reminders.save(call.argument("title") ?: "", call.argument<Number>("time")?.toLong() ?: 0L)
                    result.success(null)
                } catch (error: IllegalArgumentException) {
                    // Only an IllegalArgumentException from save becomes invalid_reminder; any
                    // other exception is not caught here.
                    result.error("invalid_reminder", null, null)
                }
                "deleteReminder" -> {
                    // A missing id becomes 0.
                    reminders.delete(call.argument("id") ?: 0)
                    result.success(null)
                }
                "remindersEnabled" -> result.success(reminders.enabled())
                "setInterfaceLanguage" -> {
                    // The preference that ReminderStore.strings() reads.
                    getSharedPreferences("navigation", MODE_PRIVATE).edit()
                        .putString("interfaceLanguage", call.argument("language")).commit()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        // Handles the launch intent here because channel has only now been assigned.
        openReminder(intent)
    }

    /** A tap on a reminder's notification while the activity runs (SINGLE_TOP | CLEAR_TOP). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that a later getIntent returns this intent, not the one the activity was
        // launched with.
        setIntent(intent)
        openReminder(intent)
    }

    private fun openReminder(intent: Intent) {
        // The id is sent without waiting for an answer, and it falls back to 0 if the extra is not
        // an int.
        if (intent.hasExtra("openReminder")) channel.invokeMethod("openReminder", intent.getIntExtra("openReminder", 0))
    }
}
