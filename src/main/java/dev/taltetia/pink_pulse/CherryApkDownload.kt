/*
 * Downloads an APK over HTTPS into a pending file, resuming from whatever bytes that file already
 * holds, and returns only once the file's SHA-256 equals the expected hex digest. The download
 * loop runs attempts within a twenty-minute session. Each attempt requests the missing range,
 * readSegment checks the headers and turns them into a Segment, and copySegment writes exactly
 * that many bytes. The total length and strong ETag are carried between attempts, so a resumed
 * piece must come from the same file. CherryApkRejected and TLS errors end the download at once,
 * while other I/O errors are retried with backoff until the stall limit or the session time is
 * reached.
 */
package dev.taltetia.pink_pulse

import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException

/**
 * Opening connections and sleeping are injected so they can be replaced. The default open cast
 * fails for any connection that is not HTTPS.
 */
internal class CherryApkDownload(
    private val open: (URL) -> HttpURLConnection = {
        it.openConnection() as HttpsURLConnection
    },
    private val pause: (Long) -> Unit = { Thread.sleep(it) },
    private val readTimeoutMs: Int = 30_000,
) {
    // A pending file left by an earlier call is resumed rather than truncated. The expected digest
    // must be exactly 64 lowercase hex characters.
    fun download(url: URL, pending: File, expected: String) {
        require(url.protocol == "https")
        require(expected.matches(Regex("[0-9a-f]{64}")))
        if (pending.length() > MAX_APK_BYTES) throw CherryApkRejected("Invalid cached APK size")

        val start = System.nanoTime()
        var total: Long? = null
        var validator: String? = null
        var stalls = 0
        // The session time is checked only between attempts, so one slow attempt can run past the
        // limit.
        while (System.nanoTime() - start < SESSION_NANOS) {
            val offset = pending.length()
            try {
                val connection = open(url)
                try {
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = 12_000
                    connection.readTimeout = readTimeoutMs
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    if (offset > 0) {
                        connection.setRequestProperty("Range", "bytes=$offset-")
                        // With If-Range, a server whose file has changed sends the whole body with
                        // status 200 instead of a partial range.
                        validator?.let { connection.setRequestProperty("If-Range", it) }
                    }

                    val code = connection.responseCode
                    // An unsatisfiable range means the cached file already holds the whole APK.
                    if (code == 416 && offset > 0) {
                        val unsatisfied = UNSATISFIED.matchEntire(
                            connection.getHeaderField("Content-Range").orEmpty()
                        )
                        val full = unsatisfied?.groupValues?.get(1)?.toLongOrNull()
                        accept(
                            full != null && full == offset && (total?.let { full == it } ?: true),
                            "Invalid range response"
                        )
                        verifyDigest(pending, expected)
                        return
                    }
                    // The IOException goes to the catch block below and counts as a stall, because
                    // no bytes were written.
                    if (code in RETRY_STATUS) throw IOException("Temporary HTTP status")

                    val segment = readSegment(connection, code, offset)
                    val responseValidator = connection
                        .getHeaderField("ETag")
                        ?.takeIf(STRONG_ETAG::matches)
                    // Only appended pieces must agree with earlier responses, since a 200 response
                    // replaces the file entirely.
                    if (segment.append) {
                        accept(total == null || total == segment.total, "APK length changed during download")
                        accept(
                            validator == null ||
                                responseValidator == null ||
                                validator == responseValidator,
                            "APK validator changed during download"
                        )
                    }

                    total = segment.total
                    // A partial response without an ETag keeps the earlier validator, while a full
                    // response resets it.
                    validator = if (segment.append) responseValidator ?: validator else responseValidator
                    copySegment(connection, pending, segment)
                } finally {
                    connection.disconnect()
                }
                if (pending.length() == total) {
                    verifyDigest(pending, expected)
                    return
                }
                // An attempt that finished its segment without completing the file clears the
                // stall count.
                stalls = 0
            } catch (error: IOException) {
                // These errors are final, while every other IOException is retried.
                if (error is CherryApkRejected || error is SSLException) throw error
                // Bytes written before a failure count as progress, so the next attempt starts at
                // once without a pause.
                if (pending.length() > offset) {
                    stalls = 0
                    continue
                }
                stalls += 1
                if (stalls == MAX_STALLS) throw CherryDownloadInterrupted()
                // Pauses are 500, 1000 and 2000 ms, and the fourth consecutive stall throws before
                // it would pause.
                pause(500L shl (stalls - 1))
            }
        }
        throw CherryDownloadInterrupted()
    }

    private fun readSegment(connection: HttpURLConnection, code: Int, offset: Long): Segment {
        val length = connection.contentLengthLong
        val encoding = connection.getHeaderField("Content-Encoding")
        accept(encoding == null || encoding.equals("identity", true), "Unexpected APK encoding")
        // A missing Content-Length reads as -1 and is rejected here.
        accept(length in 1..MAX_APK_BYTES, "Invalid APK length")

        if (code == 200) {
            accept(connection.getHeaderField("Content-Range") == null, "Unexpected Content-Range")
            // A 200 response overwrites the pending file from the start, even when a range was
            // requested.
            return Segment(length, length, append = false)
        }

        accept(code == 206 && offset > 0, "Unexpected APK HTTP status")
        val parsed = CONTENT_RANGE.matchEntire(connection.getHeaderField("Content-Range").orEmpty())
            ?.groupValues?.drop(1)?.map { it.toLongOrNull() }
            ?: throw CherryApkRejected("Missing or invalid Content-Range")
        val start = parsed[0]; val end = parsed[1]; val total = parsed[2]
        // With offset 1000 and length 4000, "bytes 1000-4999/5000" is valid. "bytes
        // 1000-4999/4999" fails because end must be below total.
        val valid = start != null && end != null && total != null &&
            total in 1..MAX_APK_BYTES && start == offset &&
            start <= end && end < total && end - start + 1 == length
        if (!valid) throw CherryApkRejected("Inconsistent Content-Range")
        return Segment(length, total, append = true)
    }

    private fun copySegment(connection: HttpURLConnection, pending: File, segment: Segment) {
        connection.inputStream.use { input ->
            FileOutputStream(pending, segment.append).use { output ->
                val buffer = ByteArray(BUFFER_BYTES)
                var remaining = segment.count
                while (remaining > 0) {
                    // Reads are capped at the remaining count, so bytes beyond the declared length
                    // are never written.
                    val read = input.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                    if (read <= 0) throw EOFException("APK transfer ended early")
                    output.write(buffer, 0, read)
                    remaining -= read.toLong()
                }
            }
        }
    }

    private fun verifyDigest(file: File, expected: String) {
        accept(file.length() in 1..MAX_APK_BYTES, "Invalid completed APK size")
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, which matches the format required of
        // expected.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        accept(actual == expected, "APK SHA-256 differs")
    }

    private fun accept(condition: Boolean, reason: String) {
        if (!condition) throw CherryApkRejected(reason)
    }

    // count is the number of bytes in this response, total is the full APK size, and append says
    // whether to keep the existing file bytes.
    private data class Segment(val count: Long, val total: Long, val append: Boolean)
    private companion object {
        val RETRY_STATUS = setOf(408, 429, 500, 502, 503, 504)
        val CONTENT_RANGE = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
        val UNSATISFIED = Regex("bytes \\*/([0-9]+)")
        /**
         * Only strong ETags are kept: a quoted value with no W/ prefix and no inner quote.
         */
        val STRONG_ETAG = Regex("\"[\\x21\\x23-\\x7e]*\"")
        const val BUFFER_BYTES = 64 * 1024
        const val MAX_APK_BYTES = 350L * 1024 * 1024
        const val MAX_STALLS = 4
        const val SESSION_NANOS = 20 * 60 * 1_000_000_000L
    }
}
