package dev.taltetia.pink_pulse

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start in its host, Robolectric: MainActivity is launched and, in the Dart side's
 * place, calls the channel and prints the replies. The README's start command runs it; the plain
 * test command does not.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val now = System.currentTimeMillis()
        for ((title, time) in listOf("Water the plants" to now + 7_200_000, "Call the dentist" to now + 3_600_000)) {
            val reply = activity.call("saveReminder", mapOf("title" to title, "time" to time))
            println("saveReminder $title: ${reply.code ?: "saved"}")
        }
        println("listReminders: ${activity.call("listReminders").value}")
    }
}
