/*
 * Fetches, checks and opens in the system installer an update for this same app.
 * installCherryUpdate does the permission and concurrency checks on the caller's thread, then a
 * background thread reads a small JSON catalog through updateRequest, downloads the APK to a
 * hash-named pending file, and checks the archive against the installed package. Only then is the
 * file renamed and opened on the UI thread. The shared updateRunning flag allows one run at a
 * time.
 */
package dev.taltetia.pink_pulse

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

private val updateRunning = AtomicBoolean(false)
/**
 * Matches only pending names built from a 64-character lowercase hex hash, so cleanup never
 * touches update.apk or other cache files.
 */
private val PENDING_UPDATE_NAME = Regex("pending-[0-9a-f]{64}\\.apk")

/**
 * On Android P and later the long code also carries the major version; earlier releases only have
 * the int code, widened here.
 */
private fun updateVersion(packageInfo: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
    else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()

/**
 * A set makes the comparison ignore order and duplicates; a missing signature array gives an empty
 * set, which the install path rejects.
 */
private fun currentSigners(packageInfo: PackageInfo): Set<String> {
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.signingInfo?.apkContentsSigners ?: emptyArray()
    } else @Suppress("DEPRECATION") {
        packageInfo.signatures ?: emptyArray()
    }
    return signatures.map { it.toCharsString() }.toSet()
}

fun installCherryUpdate(activity: MainActivity, origin: String?, result: MethodChannel.Result) {
    if (origin != "https://app-updates.example") return result.error("invalid_origin", null, null)
    // Without install permission the settings page opens and the call ends with
    // permission_required before any download, so the caller must call again once it is granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
        return try {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            activity.startActivity(intent)
            result.success("permission_required")
        } catch (error: Exception) {
            result.error("installer_unavailable", null, null)
        }
    }
    // Taken here and released on every exit: the UI-thread finally block, or either catch branch.
    if (!updateRunning.compareAndSet(false, true)) return result.error("update_in_progress", null, null)
    Thread {
        val updates = File(activity.cacheDir, "updates")
        val destination = File(updates, "update.apk")
        var downloaded: File? = null
        try {
            check(updates.isDirectory || updates.mkdirs())
            val catalog = JSONObject(updateRequest("$origin/updates/android.json") { connection ->
                connection.inputStream.buffered().use { input -> ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(1024)
                    var read = input.read(buffer)
                    while (read >= 0) {
                        // The catalog body is capped at 4096 bytes: with 4000 bytes already read,
                        // another 1024-byte chunk makes 5024 and fails.
                        check(output.size() + read <= 4096)
                        output.write(buffer, 0, read)
                        read = input.read(buffer)
                    }
                }.toString("UTF-8") }
            })
            val version = catalog.getLong("versionCode")
            val name = catalog.getString("versionName")
            val expected = catalog.getString("sha256")
            // The name goes into the APK path, so it must be three dot-separated digit groups such
            // as 2.10.3.
            check(Regex("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}").matches(name))
            check(Regex("[0-9a-f]{64}").matches(expected))
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            val current = activity.packageManager.getPackageInfo(activity.packageName, flags)
            // An equal version code fails; only a strictly higher one proceeds.
            check(version > updateVersion(current))

            // Pending files for other hashes are deleted, while one with this same hash is kept.
            val temporary = File(updates, "pending-$expected.apk")
            downloaded = temporary
            updates.listFiles()?.forEach { existing ->
                if (PENDING_UPDATE_NAME.matches(existing.name) && existing != temporary) existing.delete()
            }
            CherryApkDownload().download(java.net.URL("$origin/android/CherryHour-$name-debug.apk"), temporary, expected)
            val archive = activity.packageManager.getPackageArchiveInfo(temporary.absolutePath, flags)
            // The archive must declare this package name and exactly the catalog's version code.
            check(archive != null && archive.packageName == activity.packageName && updateVersion(archive) == version)
            val installedSigners = currentSigners(current)
            check(installedSigners.isNotEmpty() && currentSigners(archive) == installedSigners)

            if (destination.exists()) check(destination.delete())
            check(temporary.renameTo(destination))
            // The result is reported on the UI thread, and finally clears the flag even when the
            // activity is finishing.
            activity.runOnUiThread {
                try {
                    check(!activity.isFinishing && !activity.isDestroyed)
                    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", destination)
                    activity.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    result.success("installer_opened")
                } catch (error: Exception) {
                    result.error("installer_unavailable", null, null)
                } finally {
                    updateRunning.set(false)
                }
            }
        } catch (interrupted: CherryDownloadInterrupted) {
            // This path keeps the pending file, unlike the general failure below.
            updateRunning.set(false)
            activity.runOnUiThread { result.error("download_interrupted", null, null) }
        } catch (error: Exception) {
            // downloaded is set only once the pending name exists, so earlier failures delete
            // nothing.
            downloaded?.delete()
            updateRunning.set(false)
            activity.runOnUiThread { result.error("update_failed", null, null) }
        }
    }.start()
}

private fun <T> updateRequest(url: String, read: (HttpsURLConnection) -> T): T {
    val connection = java.net.URL(url).openConnection() as HttpsURLConnection
    return try {
        // Redirects are not followed, so a 3xx answer fails the HTTP_OK check.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 12000
        connection.readTimeout = 30000
        check(connection.responseCode == HttpsURLConnection.HTTP_OK)
        read(connection)
    } finally {
        connection.disconnect()
    }
}
