/*
 * Tests CherryApkDownload against a local HTTPS UpdateServer: resuming, restarting, retrying and
 * rejecting. Each test writes a prefix into a temporary pending file, then downloads into it with
 * an expected SHA-256 and reads it back. The pause function given to the download only records
 * each requested wait in pauses, so the backoff is checked without sleeping.
 */
package dev.taltetia.pink_pulse

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URL

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CherryApkDownloadTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * The bytes vary along the body, so a piece written at a wrong offset would not compare equal.
     */
    private val apk = ByteArray(100_000) { (it * 31 % 251).toByte() }
    private val url = URL("https://app-updates.example/android/app.apk")
    private val pauses = ArrayList<Long>()
    private val pending by lazy { folder.newFile("pending.apk") }

    private fun download(prefix: ByteArray = ByteArray(0), expected: String = sha256(apk)): File {
        pending.writeBytes(prefix)
        CherryApkDownload(pause = { pauses += it }).download(url, pending, expected)
        return pending
    }

    /**
     * A Content-Range covering from to to-1. For example, part(10_000) gives "bytes
     * 10000-99999/100000".
     */
    private fun part(from: Int, to: Int = apk.size, total: Int = apk.size) =
        "Content-Range" to "bytes $from-${to - 1}/$total"

    @Test
    fun resumesWithRangeAndIfRange() {
        // The first reply covers the rest from 10 000 but stops after 30 000 bytes, leaving 40 000
        // on disk. The second reply continues from 40 000.
        UpdateServer { exchange, n ->
            if (n == 1) exchange.reply(206, apk.copyOfRange(10_000, apk.size), part(10_000), "ETag" to "\"v1\"", sent = 30_000)
            else exchange.reply(206, apk.copyOfRange(40_000, apk.size), part(40_000))
        }.use { server ->
            assertArrayEquals(apk, download(apk.copyOf(10_000)).readBytes())
            val headers = server.requests.map { it.requestHeaders.run { getFirst("Range") to getFirst("If-Range") } }
            // The first request resumes from the prefix with no validator. The retry adds
            // If-Range, carrying the ETag of the reply that was cut short.
            assertEquals(listOf("bytes=10000-" to null, "bytes=40000-" to "\"v1\""), headers)
        }
        // Bytes written before the failure count as progress: the retry does not wait.
        assertEquals(emptyList<Long>(), pauses)
    }

    @Test
    fun fullAnswerToARangeRestartsTheFile() {
        // A 200 to a ranged request carries the whole file, so the 10 000 zero bytes must be
        // replaced, not appended to.
        UpdateServer { exchange, _ -> exchange.reply(200, apk) }.use {
            assertArrayEquals(apk, download(ByteArray(10_000)).readBytes())
        }
    }

    @Test
    fun unsatisfiableRangeOnACompleteFileVerifiesIt() {
        UpdateServer { exchange, _ -> exchange.reply(416, headers = arrayOf("Content-Range" to "bytes */${apk.size}")) }.use { server ->
            assertArrayEquals(apk, download(apk).readBytes())
            assertEquals(1, server.requests.size)
        }
    }

    @Test
    fun retryStatusesBackOffThenInterrupt() {
        UpdateServer { exchange, _ -> exchange.reply(503) }.use { server ->
            assertThrows(CherryDownloadInterrupted::class.java) { download() }
            // One first try plus three retries.
            assertEquals(4, server.requests.size)
        }
        // Each wait doubles, starting at 500 ms.
        assertEquals(listOf(500L, 1000L, 2000L), pauses)
    }

    @Test
    fun rejectionsStopAtOnce() {
        val firstPart = { exchange: HttpExchange ->
            exchange.reply(200, apk, "ETag" to "\"v1\"", sent = 40_000)
        }
        // Each case must end in CherryApkRejected. The cases are: a wrong hash; a 206 starting at
        // 0 when 10 000 bytes were held; a gzip-encoded body; a resumed part whose total is 120
        // 000 after a first reply of 100 000; and a resumed part whose ETag changed from v1 to v2.
        val cases = listOf<Triple<ByteArray, String, (HttpExchange, Int) -> Unit>>(
            Triple(ByteArray(0), sha256(ByteArray(1)), { exchange, _ -> exchange.reply(200, apk) }),
            Triple(apk.copyOf(10_000), sha256(apk), { exchange, _ -> exchange.reply(206, apk.copyOf(90_000), part(0, 90_000)) }),
            Triple(ByteArray(0), sha256(apk), { exchange, _ -> exchange.reply(200, apk, "Content-Encoding" to "gzip") }),
            Triple(ByteArray(0), sha256(apk), { exchange, n ->
                if (n == 1) firstPart(exchange) else exchange.reply(206, ByteArray(60_000), part(40_000, 100_000, 120_000))
            }),
            Triple(ByteArray(0), sha256(apk), { exchange, n ->
                if (n == 1) firstPart(exchange) else exchange.reply(206, apk.copyOfRange(40_000, apk.size), part(40_000), "ETag" to "\"v2\"")
            }),
        )
        for ((prefix, expected, answer) in cases) {
            UpdateServer(answer).use { assertThrows(CherryApkRejected::class.java) { download(prefix, expected) } }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A plain http URL is refused with IllegalArgumentException.
            CherryApkDownload().download(URL("http://app-updates.example/app.apk"), pending, sha256(apk))
        }
        // No rejection waits before giving up.
        assertEquals(emptyList<Long>(), pauses)
    }
}
