package app.tunnel

import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.text.Charsets

object ExitWitnessProbe {
    private const val EXIT_WITNESS_OVERALL_TIMEOUT_MS = 6000L
    private const val EXIT_WITNESS_MAX_TIMEOUT_MS = 3000L
    private const val EXIT_WITNESS_MAX_URLS = 3
    private const val EXIT_WITNESS_MAX_BODY_BYTES = 64

    /**
     * Turns the shared deadline into one socket timeout: with 4500 ms left it returns 3000, with
     * 1200 ms left it returns 1200, and at zero or less it throws, which the caller records as
     * witness-timeout.
     */
    @Throws(SocketTimeoutException::class)
    fun remainingTimeout(deadline: Long): Int {
        val remainingMs = deadline - SystemClock.elapsedRealtime()
        if (remainingMs <= 0) throw SocketTimeoutException("witness-timeout")
        return minOf(remainingMs, EXIT_WITNESS_MAX_TIMEOUT_MS).toInt()
    }

    fun probeExitWitness(urls: List<String>, socksPort: Int): Map<String, Any?> {
        val startedAt = SystemClock.elapsedRealtime()
        val deadline = startedAt + EXIT_WITNESS_OVERALL_TIMEOUT_MS
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        var lastStatus: Int? = null
        var lastError = "app-owned-exit-witness-unavailable"
        // Only the first three URLs are tried. An empty list skips the loop and returns ok=false
        // with the default error.
        for (candidate in urls.take(EXIT_WITNESS_MAX_URLS)) {
            if (SystemClock.elapsedRealtime() >= deadline) {
                lastError = "witness-timeout"
                break
            }
            try {
                val url = URL(candidate)
                if (!url.protocol.equals("https", ignoreCase = true)) {
                    throw IllegalArgumentException("Only HTTPS witness URLs are supported")
                }
                // Every failure path inside this inner try, including continue and return, passes
                // through the finally block that disconnects.
                val connection = url.openConnection(proxy) as HttpURLConnection
                try {
                    HttpWorkarounds.applyConnectionClose(connection)
                    // Each timeout is computed separately, so the read timeout can be slightly
                    // smaller than the connect timeout.
                    connection.connectTimeout = remainingTimeout(deadline)
                    connection.readTimeout = remainingTimeout(deadline)
                    // Redirects are not followed, so a 3xx response is recorded as
                    // witness-http-status and the next URL is tried.
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("Accept", "text/plain")
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    val status = connection.responseCode
                    lastStatus = status
                    if (status != HttpURLConnection.HTTP_OK) {
                        lastError = "witness-http-status"
                        continue
                    }

                    // Bodies longer than the cap are rejected rather than truncated.
                    val body = connection.inputStream.use { input ->
                        val output = java.io.ByteArrayOutputStream(EXIT_WITNESS_MAX_BODY_BYTES + 1)
                        val buffer = ByteArray(32)
                        // Reading stops once more than 64 bytes are held. For example, two 32-byte
                        // reads reach 64, and one more nonzero read pushes the size past the cap.
                        while (output.size() <= EXIT_WITNESS_MAX_BODY_BYTES) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (read > 0) output.write(buffer, 0, read)
                        }
                        // An oversized body becomes null, and that null is still passed to the
                        // parser on the next line.
                        if (output.size() > EXIT_WITNESS_MAX_BODY_BYTES) null
                        else output.toString(Charsets.UTF_8.name())
                    }
                    val observedExitIp = IpAddressParser.validateAddress(body)
                    if (observedExitIp != null) {
                        return mapOf(
                            "ok" to true,
                            "statusCode" to status,
                            "elapsedMs" to (SystemClock.elapsedRealtime() - startedAt),
                            "observedExitIp" to observedExitIp,
                            "error" to null,
                        )
                    }
                    lastError = "invalid-exit-witness-address"
                } finally {
                    connection.disconnect()
                }
            } catch (error: Throwable) {
                // A non-HTTPS or malformed URL also lands here, so the loop moves on to the next
                // candidate. Timeouts are kept apart from all other errors.
                lastError = if (error is SocketTimeoutException) "witness-timeout" else "exit-witness-request-failed"
                NativeLogger.warn("SocksExitWitnessProbe", "App-owned exit witness unavailable (${error.javaClass.simpleName})")
            }
        }
        return mapOf(
            "ok" to false,
            "statusCode" to lastStatus,
            "elapsedMs" to (SystemClock.elapsedRealtime() - startedAt),
            "observedExitIp" to null,
            "error" to lastError,
        )
    }
}
