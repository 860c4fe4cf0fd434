/*
 * Drives installCherryUpdate through MainActivity's channel under Robolectric, with UpdateServer
 * answering the catalog JSON and the APK. The shadow package manager makes the installed app
 * version 1, signed by 01. The downloaded archive at pending reads as version 2, also signed by 01
 * unless archive is called again with another signer. start issues the call, and await keeps
 * idling the main looper until the reply is done. The tests cover opening the installer, refusals
 * before any request, a second call while one runs, failed checks that delete the pending file,
 * and an interrupted download that keeps it.
 */
package dev.taltetia.pink_pulse

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.concurrent.CountDownLatch

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** installCherryUpdate through MainActivity's channel, against the update server on this machine. */
@RunWith(RobolectricTestRunner::class)
class CherryUpdateTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val packages = shadowOf(activity.packageManager)
    private val apk = ByteArray(5_000) { it.toByte() }
    /**
     * The pending download's path is named by the APK's hash. archive registers the package info
     * for exactly this path.
     */
    private val pending = File(activity.cacheDir, "updates/pending-${sha256(apk)}.apk")

    init {
        packages.setCanRequestPackageInstalls(true)
        signed(packages.getInternalMutablePackageInfo(activity.packageName).apply { longVersionCode = 1 }, "01")
        archive("01")
        // FileProvider keeps an authority's roots for the process, and each test's app has its own
        // cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun signed(info: PackageInfo, signer: String) = info.apply {
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }
    }

    /** The host's reading of the downloaded file: this package at version 2, with these signers. */
    private fun archive(signer: String) = packages.setPackageArchiveInfo(
        pending.absolutePath,
        signed(PackageInfo().apply { packageName = activity.packageName; longVersionCode = 2 }, signer),
    )

    /** The catalog comes first, so download gets the APK's requests numbered from 1. */
    private fun serve(version: Int = 2, download: (HttpExchange, Int) -> Unit = { exchange, _ -> exchange.reply(200, apk) }) =
        UpdateServer { exchange, n ->
            when (exchange.requestURI.path) {
                "/updates/android.json" ->
                    exchange.reply(200, """{"versionCode":$version,"versionName":"1.2.3","sha256":"${sha256(apk)}"}""".toByteArray())
                "/android/CherryHour-1.2.3-debug.apk" -> download(exchange, n - 1)
                else -> exchange.reply(404)
            }
        }

    /** Waits for the reply, running the main looper that the worker thread answers on. */
    private fun await(reply: Reply) = reply.also {
        // Gives up after 30 s and returns the reply with done still false, so the assertions that
        // follow fail on it.
        val end = System.currentTimeMillis() + 30_000
        while (!it.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun start(origin: String = "https://app-updates.example") =
        activity.call("installCherryUpdate", mapOf("origin" to origin))

    private fun update(origin: String = "https://app-updates.example") = await(start(origin))

    @Test
    fun installerOpensTheVerifiedUpdate() {
        serve().use {
            // With checkActivities(true), starting an activity that nothing resolves fails, which
            // gives installer_unavailable. With false, the start is only recorded.
            shadowOf(activity.application).checkActivities(true)
            assertEquals("installer_unavailable", update().code)
            shadowOf(activity.application).checkActivities(false)
            // The opened installer is a success value, not an error code.
            assertEquals("installer_opened", update().value)
        }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer gets a content URI for updates/update.apk, not a file path, and read
        // permission is granted on it.
        assertEquals(Uri.parse("content://dev.taltetia.pink_pulse.updates/updates/update.apk"), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(activity.cacheDir, "updates/update.apk").readBytes())
    }

    @Test
    fun refusalsBeforeAnyDownload() {
        serve().use { server ->
            assertEquals("invalid_origin", update("https://elsewhere.example").code)
            packages.setCanRequestPackageInstalls(false)
            // Without install permission, the reply is the success value permission_required, and
            // the unknown-sources settings page for this package is started.
            assertEquals("permission_required", update().value)
            // Neither refusal made a request, not even for the catalog.
            assertEquals(0, server.requests.size)
        }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals(Uri.parse("package:dev.taltetia.pink_pulse"), intent.data)
    }

    @Test
    fun secondCallWhileOneRunsIsRefused() {
        val release = CountDownLatch(1)
        serve { exchange, _ ->
            release.await()
            exchange.reply(200, apk)
        }.use {
            val first = start()
            // Only the second call is awaited here, and it is refused at once.
            assertEquals("update_in_progress", update().code)
            release.countDown()
            assertEquals("installer_opened", await(first).value)
        }
    }

    @Test
    fun failedRulesDeleteThePendingFile() {
        // A catalog version of 1 is not above the installed 1, so the update fails after the
        // catalog request alone.
        serve(version = 1).use { server ->
            assertEquals("update_failed", update().code)
            assertEquals(1, server.requests.size)
        }
        // From now on the archive reads as signed by 02, while the installed app is signed by 01.
        archive("02")
        serve().use { server ->
            assertEquals("update_failed", update().code)
            // Both the catalog and the APK were fetched, so this failure came after the download.
            assertEquals(2, server.requests.size)
        }
        // Neither failure leaves the pending file behind.
        assertEquals(false, pending.exists())
    }

    @Test
    fun interruptedDownloadKeepsThePendingFile() {
        // The first APK response stops after 1 000 bytes, and every retry gets 503.
        serve { exchange, n -> if (n == 1) exchange.reply(200, apk, sent = 1_000) else exchange.reply(503) }.use {
            assertEquals("download_interrupted", update().code)
        }
        // The 1 000 bytes received stay in pending.
        assertArrayEquals(apk.copyOf(1_000), pending.readBytes())
    }
}
