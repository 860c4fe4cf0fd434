package dev.taltetia.pink_pulse

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.IOException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * https://app-updates.example on this machine: the hosts file maps the name to 127.0.0.1, and the
 * build's test certificate is trusted through HttpsURLConnection's default socket factory. Each
 * request is kept in requests and answered by answer with its number, counted from 1.
 */
class UpdateServer(private val answer: (HttpExchange, Int) -> Unit) : AutoCloseable {
    val requests = CopyOnWriteArrayList<HttpExchange>()
    private val ssl = SSLContext.getInstance("TLS").apply {
        val keys = KeyStore.getInstance("PKCS12")
        UpdateServer::class.java.getResourceAsStream("/update.p12").use { keys.load(it, "changeit".toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, "changeit".toCharArray())
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagers.init(keys)
        init(keyManagers.keyManagers, trustManagers.trustManagers, null)
    }
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(ssl)
        createContext("/") { exchange ->
            requests += exchange
            try {
                answer(exchange, requests.size)
            } catch (_: IOException) {
                // A body cut short: the connection is dropped.
            } finally {
                exchange.close()
            }
        }
        start()
    }

    init {
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
    }

    override fun close() = server.stop(0)
}

/** Answers with body's size as Content-Length, writing only its first sent bytes. */
fun HttpExchange.reply(
    code: Int,
    body: ByteArray = ByteArray(0),
    vararg headers: Pair<String, String>,
    sent: Int = body.size,
) {
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body, 0, sent)
}

fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
