/*
 * Checks whether traffic can leave through a local SOCKS proxy and, if asked, which public address
 * it exits from. probeThroughSocks tries the probe URLs in order until one answers 2xx. It then
 * either returns at once or passes the same proxy to probeExitIdentity, which rotates through
 * witness URLs and compares the echoed address with the expected ones. Both stages run against
 * elapsed-realtime deadlines, and each connect and read timeout comes from remainingTimeoutMs, so
 * a wait is capped at 3 s and never runs past the deadline. Each stage picks between a
 * hand-written HTTP/1.1 exchange over a TLS socket on the proxied socket and HttpURLConnection,
 * and witness bodies are capped at 64 bytes.
 */
package app.tunnel

import android.os.Build
import android.os.SystemClock
import com.dalvovik.bratvpn.XrayService
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.math.min

/**
 * Short-lived HTTPS reachability probes sent through the local SOCKS proxy. When expected exit
 * addresses are given or exit identity is required, witness URLs then verify the exit identity.
 *
 * On Android 10 and later the reachability probe uses [HttpURLConnection]; older systems use the
 * raw socket path. Exit-identity witnesses use the raw transport when it is forced or on older
 * systems, and [HttpURLConnection] otherwise.
 */
object NetworkProbe {
    /**
     * Fallback reachability targets, used only when the caller passes an empty probe URL list.
     */
    val defaultProbeUrls = listOf(
        "https://1.1.1.1/cdn-cgi/trace",
        "https://www.google.com/generate_204"
    )

    /**
     * Returns a map with the same keys on every path: ok, payloadOk, url, statusCode, elapsedMs,
     * exitProof, exitProofMs, observedExitIp and error. The first URL that answers 2xx ends the
     * loop either way, so a failed exit proof never falls back to a later probe URL.
     */
    fun probeThroughSocks(
        probeUrls: List<String>,
        expectedExitIps: List<String>,
        exitProbeUrls: List<String>,
        forceRawWitness: Boolean,
        overallTimeoutMs: Long = 18_000L,
        socksPort: Int = XrayService.PROBE_SOCKS_PORT,
        requireExitIdentity: Boolean = false
    ): Map<String, Any?> {
        val candidateUrls = probeUrls.ifEmpty { defaultProbeUrls }
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        val startedAt = SystemClock.elapsedRealtime()
        val deadline = startedAt + overallTimeoutMs
        var lastUrl: String? = null
        var lastError: String? = null
        var lastStatusCode: Int? = null
        var attempts = 0

        for (url in candidateUrls) {
            // The counter is bumped before the deadline check, so a URL skipped for lack of time
            // still counts in the logged attempt number.
            attempts += 1
            if (SystemClock.elapsedRealtime() >= deadline) {
                lastError = "overall-probe-timeout"
                break
            }
            // Recorded before the request so the failure map reports the last URL tried, even if
            // it threw.
            lastUrl = url
            val startedUrlAt = SystemClock.elapsedRealtime()
            try {
                // Both fetchers take the shared deadline rather than a per-URL budget, so a slow
                // first URL leaves less time for the next one.
                val statusCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    fetchStatusViaUrlConnection(url, proxy, deadline)
                } else {
                    fetchStatusCode(url, proxy, deadline)
                }
                val urlElapsedMs = SystemClock.elapsedRealtime() - startedUrlAt
                lastStatusCode = statusCode
                // Any non-2xx answer, including a redirect, since redirects are not followed,
                // moves on to the next URL and keeps the code for the failure map.
                if (statusCode !in 200..299) {
                    lastError = "HTTP $statusCode"
                    NativeLogger.warn(
                        "XrayChannelHandler",
                        "Native Xray SOCKS probe $attempts rejected HTTP $statusCode in ${urlElapsedMs}ms"
                    )
                    continue
                }

                NativeLogger.info(
                    "XrayChannelHandler",
                    "Native Xray SOCKS probe $attempts passed (HTTP $statusCode, ${urlElapsedMs}ms)"
                )
                // With no expected addresses and no identity requirement, reachability alone is
                // success, and the exit fields are filled with their not-requested values.
                if (expectedExitIps.isEmpty() && !requireExitIdentity) {
                    return mapOf(
                        "ok" to true,
                        "payloadOk" to true,
                        "url" to url,
                        "statusCode" to statusCode,
                        "elapsedMs" to urlElapsedMs,
                        "exitProof" to "not_requested",
                        "exitProofMs" to null,
                        "observedExitIp" to null,
                        "error" to null
                    )
                }

                // When the overall timeout is left at exactly its default of 18000 ms, the proof
                // gets no outer deadline and is bounded only by its own 6 s window. Any other
                // value also caps the proof at the overall deadline, so with 2 s left the proof
                // gets at most 2 s.
                val proofDeadline = if (overallTimeoutMs == 18_000L) null else deadline
                val proofResult = probeExitIdentity(
                    exitProbeUrls,
                    expectedExitIps,
                    proxy,
                    forceRawWitness,
                    proofDeadline
                )
                NativeLogger.info(
                    "XrayChannelHandler",
                    "Native exit identity proof ${proofResult.status.wireValue} in ${proofResult.elapsedMs}ms"
                )
                // payloadOk stays true here because the reachability request succeeded; only ok
                // depends on the exit proof being MATCHED.
                return mapOf(
                    "ok" to (proofResult.status == ExitProofStatus.MATCHED),
                    "payloadOk" to true,
                    "url" to url,
                    "statusCode" to statusCode,
                    "elapsedMs" to urlElapsedMs,
                    "exitProof" to proofResult.status.wireValue,
                    "exitProofMs" to proofResult.elapsedMs,
                    "observedExitIp" to proofResult.observedExitIp,
                    "error" to when (proofResult.status) {
                        ExitProofStatus.MATCHED -> null
                        ExitProofStatus.MISMATCH -> "exit-identity-mismatch"
                        ExitProofStatus.UNAVAILABLE -> "exit-identity-unavailable"
                    }
                )
            } catch (error: Exception) {
                // Clears any status from an earlier URL so the failure map does not pair this
                // exception with another URL's code.
                lastStatusCode = null
                // Only the exception's class name is kept, for example SocketTimeoutException when
                // remainingTimeoutMs finds the deadline already passed.
                lastError = error.javaClass.simpleName
                val urlElapsedMs = SystemClock.elapsedRealtime() - startedUrlAt
                NativeLogger.warn(
                    "XrayChannelHandler",
                    "Native Xray SOCKS probe $attempts failed in ${urlElapsedMs}ms: $lastError"
                )
            }
        }
        // Reached when every URL failed or time ran out; elapsedMs here covers the whole loop, not
        // one URL.
        return mapOf(
            "ok" to false,
            "payloadOk" to false,
            "url" to lastUrl,
            "statusCode" to lastStatusCode,
            "elapsedMs" to (SystemClock.elapsedRealtime() - startedAt),
            "exitProof" to if (expectedExitIps.isEmpty()) {
                "not_requested"
            } else {
                // Keyed only on expected addresses, so a call with requireExitIdentity and an
                // empty expected list still reports not_requested here.
                ExitProofStatus.UNAVAILABLE.wireValue
            },
            "exitProofMs" to null,
            "observedExitIp" to null,
            "error" to (lastError ?: "No probe URL succeeded")
        )
    }

    /**
     * Queries the witness URLs for the observed exit IP and compares it with the expected
     * addresses. Response bodies are read into fixed-size buffers.
     */
    fun probeExitIdentity(
        exitProbeUrls: List<String>,
        expectedExitIps: List<String>,
        proxy: Proxy,
        forceRawWitness: Boolean,
        deadline: Long?
    ): ExitIdentityProbeResult {
        // elapsedMs in every result is measured from this point, not from the start of the
        // reachability probe.
        val startedAt = SystemClock.elapsedRealtime()
        // The window is the earlier of 6 s from now and the caller's deadline; a null deadline
        // leaves only the 6 s cap.
        val attemptDeadline = min(
            startedAt + MAX_EXIT_IDENTITY_WINDOW_MS,
            deadline ?: Long.MAX_VALUE
        )
        var attempts = 0
        var sawMismatch = false
        var observedExitIp: String? = null
        // At most three witnesses are used; an empty list returns UNAVAILABLE at once with 0 ms
        // elapsed and no observed address.
        val witnessUrls = exitProbeUrls.take(MAX_EXIT_PROOF_ENDPOINTS)
        if (witnessUrls.isEmpty()) {
            return ExitIdentityProbeResult(ExitProofStatus.UNAVAILABLE, 0L)
        }
        // Up to three queries in all, shared across witnesses, and no new query starts once the
        // window has closed.
        while (
            attempts < MAX_EXIT_PROOF_WITNESS_QUERIES &&
            SystemClock.elapsedRealtime() < attemptDeadline
        ) {
            // Round-robin over the witnesses: with two URLs A and B, the three queries go to A, B,
            // A; with one URL, all three retry it.
            val witnessUrl = witnessUrls[attempts % witnessUrls.size]
            // The host is only used in log lines; a malformed URL or one without a host is logged
            // as unknown.
            val witnessHost = runCatching { URI(witnessUrl).host }.getOrNull().orEmpty()
                .ifEmpty { "unknown" }
            attempts += 1
            try {
                // Decided anew on each query, though its inputs do not change inside the loop.
                val useRawTransport = forceRawWitness || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                NativeLogger.info(
                    "XrayChannelHandler",
                    "Native exact exit witness transport=${if (useRawTransport) "raw" else "url_connection"}"
                )
                val response = if (useRawTransport) {
                    fetchIpEcho(witnessUrl, proxy, attemptDeadline)
                } else {
                    fetchBodyViaUrlConnection(witnessUrl, proxy, attemptDeadline)
                }
                // A non-2xx witness answer uses up one of the three queries without changing the
                // outcome.
                if (response.statusCode !in 200..299) continue
                val witnessIp = IpAddressParser.validateAddress(response.body)
                // With no expected addresses, which happens when identity is required without a
                // list, any body that validates as an address counts as a match and is reported as
                // the observed exit.
                if (expectedExitIps.isEmpty() && witnessIp != null) {
                    return ExitIdentityProbeResult(
                        ExitProofStatus.MATCHED,
                        SystemClock.elapsedRealtime() - startedAt,
                        witnessIp
                    )
                }
                // Only the first 16 expected addresses are passed to the comparison.
                when (
                    IpAddressParser.matchAddress(
                        response.body,
                        expectedExitIps.take(MAX_EXIT_PROOF_ADDRESSES)
                    )
                ) {
                    ExitProofStatus.MATCHED -> return ExitIdentityProbeResult(
                        ExitProofStatus.MATCHED,
                        SystemClock.elapsedRealtime() - startedAt,
                        witnessIp
                    )
                    ExitProofStatus.MISMATCH -> {
                        NativeLogger.warn(
                            "XrayChannelHandler",
                            "Native exit identity witness $witnessHost reported an unexpected exit"
                        )
                        // With a single witness there is no second opinion, so a mismatch ends the
                        // proof immediately.
                        if (witnessUrls.size == 1) {
                            return ExitIdentityProbeResult(
                                ExitProofStatus.MISMATCH,
                                SystemClock.elapsedRealtime() - startedAt,
                                witnessIp
                            )
                        }
                        // With several witnesses a mismatch is only remembered; a later witness
                        // returning MATCHED still wins, and the last mismatching address is what
                        // gets reported.
                        sawMismatch = true
                        observedExitIp = witnessIp
                    }
                    ExitProofStatus.UNAVAILABLE -> Unit
                }
            } catch (error: Exception) {
                // Failures, including a timeout from remainingTimeoutMs, are logged and the loop
                // moves to the next query while time and queries remain.
                NativeLogger.warn(
                    "XrayChannelHandler",
                    "Native exit identity witness $witnessHost unavailable (${error.javaClass.simpleName})"
                )
            }
        }
        // MISMATCH takes precedence over UNAVAILABLE when the queries or the window run out.
        return ExitIdentityProbeResult(
            if (sawMismatch) ExitProofStatus.MISMATCH else ExitProofStatus.UNAVAILABLE,
            SystemClock.elapsedRealtime() - startedAt,
            observedExitIp
        )
    }

    /** Reads a bounded HTTPS body through raw sockets; used only for IP-bearing witnesses. */
    fun fetchIpEcho(url: String, proxy: Proxy, deadline: Long): IpEchoResponse {
        // Rejects non-HTTPS schemes and host-less URLs before opening any socket. A port of -1,
        // meaning none was given, becomes 443, and an empty path becomes "/" with any query kept.
        val target = URI(url)
        require(target.scheme.equals("https", true)) { "Only HTTPS probe URLs are supported" }
        val host = target.host ?: throw IllegalArgumentException("Probe URL has no host")
        val port = target.port.takeIf { it > 0 } ?: 443
        val path = buildString {
            append(target.rawPath?.ifEmpty { "/" } ?: "/")
            target.rawQuery?.takeIf { it.isNotEmpty() }?.let {
                append('?')
                append(it)
            }
        }

        // The target is left unresolved so the hostname is handed to the SOCKS proxy instead of
        // being looked up on the device.
        Socket(proxy).use { plain ->
            plain.connect(InetSocketAddress.createUnresolved(host, port), remainingTimeoutMs(deadline))
            plain.soTimeout = remainingTimeoutMs(deadline)
            // autoClose is true, so closing the TLS socket also closes the proxied socket; the
            // outer use covers failures before the TLS socket exists.
            val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(
                plain,
                host,
                port,
                true
            ) as SSLSocket
            tls.use {
                val parameters = it.sslParameters
                // Turns on hostname checking against the certificate, which a plain SSLSocket does
                // not do by itself.
                parameters.endpointIdentificationAlgorithm = "HTTPS"
                it.sslParameters = parameters
                it.soTimeout = remainingTimeoutMs(deadline)
                it.startHandshake()
                // The read timeout is reset after the handshake so the response gets whatever
                // budget remains, still capped at 3 s.
                it.soTimeout = remainingTimeoutMs(deadline)
                // The port goes into the Host header only when it is not 443, for example
                // example.org:8443.
                val hostHeader = if (port == 443) host else "$host:$port"
                OutputStreamWriter(
                    it.outputStream,
                    StandardCharsets.US_ASCII
                ).apply {
                    write("GET $path HTTP/1.1\r\n")
                    write("Host: $hostHeader\r\n")
                    write("Accept: text/plain\r\n")
                    // Identity encoding and Connection: close keep the response uncompressed and
                    // let the body end at stream close when no length is sent.
                    write("Accept-Encoding: identity\r\n")
                    write("Cache-Control: no-cache\r\n")
                    write("Connection: close\r\n")
                    write("User-Agent: ExampleApp-Probe/1\r\n\r\n")
                    flush()
                }
                val reader = BufferedReader(
                    InputStreamReader(it.inputStream, StandardCharsets.US_ASCII)
                )
                val statusCode = parseStatusLine(
                    reader.readLine() ?: throw IllegalStateException("Empty HTTP response")
                )
                val headers = readHeaders(reader)
                // Bodies are read only for 2xx answers. Chunked transfer encoding takes precedence
                // over Content-Length, and an unparsable length is treated as absent.
                val body = if (statusCode in 200..299) {
                    if (headers["transfer-encoding"]?.contains("chunked", true) == true) {
                        readChunkedBody(reader)
                    } else {
                        readFixedBody(reader, headers["content-length"]?.toIntOrNull())
                    }
                } else {
                    null
                }
                return IpEchoResponse(statusCode, body)
            }
        }
    }

    /**
     * Same request setup as fetchIpEcho, but only the status line is read and the rest of the
     * response is discarded.
     */
    fun fetchStatusCode(url: String, proxy: Proxy, deadline: Long): Int {
        val target = URI(url)
        require(target.scheme.equals("https", ignoreCase = true)) {
            "Only HTTPS probe URLs are supported"
        }
        val host = target.host ?: throw IllegalArgumentException("Probe URL has no host")
        val port = target.port.takeIf { it > 0 } ?: 443
        val path = buildString {
            append(target.rawPath?.ifEmpty { "/" } ?: "/")
            target.rawQuery?.takeIf { it.isNotEmpty() }?.let {
                append('?')
                append(it)
            }
        }

        Socket(proxy).use { plain ->
            plain.connect(InetSocketAddress.createUnresolved(host, port), remainingTimeoutMs(deadline))
            plain.soTimeout = remainingTimeoutMs(deadline)
            val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(
                plain,
                host,
                port,
                true
            ) as SSLSocket
            tls.use {
                val parameters = it.sslParameters
                parameters.endpointIdentificationAlgorithm = "HTTPS"
                it.sslParameters = parameters
                it.soTimeout = remainingTimeoutMs(deadline)
                it.startHandshake()
                it.soTimeout = remainingTimeoutMs(deadline)
                val hostHeader = if (port == 443) host else "$host:$port"
                OutputStreamWriter(
                    it.outputStream,
                    StandardCharsets.US_ASCII
                ).apply {
                    write("GET $path HTTP/1.1\r\n")
                    write("Host: $hostHeader\r\n")
                    write("Accept: */*\r\n")
                    write("Connection: close\r\n")
                    write("User-Agent: ExampleApp-Probe/1\r\n\r\n")
                    flush()
                }
                val statusLine = BufferedReader(
                    InputStreamReader(it.inputStream, StandardCharsets.US_ASCII)
                ).readLine() ?: throw IllegalStateException("Empty HTTP response")
                return parseStatusLine(statusLine)
            }
        }
    }

    /**
     * Reads only the status code through the platform TLS stack over the SOCKS proxy; the body
     * is ignored.
     */
    fun fetchStatusViaUrlConnection(url: String, proxy: Proxy, deadline: Long): Int {
        val target = URL(url)
        require(target.protocol.equals("https", ignoreCase = true)) {
            "Only HTTPS probe URLs are supported"
        }
        // HttpWorkarounds.applyConnectionClose is applied before any timeout or connect call.
        val connection = target.openConnection(proxy) as HttpURLConnection
        try {
            HttpWorkarounds.applyConnectionClose(connection)
            // Each timeout is taken from the remaining budget at the moment it is set, capped at 3
            // s.
            connection.connectTimeout = remainingTimeoutMs(deadline)
            connection.readTimeout = remainingTimeoutMs(deadline)
            connection.instanceFollowRedirects = false
            connection.connect()
            // Reset after connect so reading the response gets the time left after the connection
            // was set up.
            connection.readTimeout = remainingTimeoutMs(deadline)
            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    fun fetchBodyViaUrlConnection(url: String, proxy: Proxy, deadline: Long): IpEchoResponse {
        val target = URL(url)
        require(target.protocol.equals("https", ignoreCase = true)) {
            "Only HTTPS probe URLs are supported"
        }
        val connection = target.openConnection(proxy) as HttpURLConnection
        try {
            HttpWorkarounds.applyConnectionClose(connection)
            connection.connectTimeout = remainingTimeoutMs(deadline)
            connection.readTimeout = remainingTimeoutMs(deadline)
            connection.instanceFollowRedirects = false
            // Caching is turned off so each query reaches the witness.
            connection.useCaches = false
            connection.setRequestProperty("Accept", "text/plain")
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.connect()
            connection.readTimeout = remainingTimeoutMs(deadline)
            val statusCode = connection.responseCode
            val body = if (statusCode in 200..299) {
                // Only 2xx bodies are read, through the 64-byte cap in readShortBody; other codes
                // return a null body.
                connection.inputStream.use { stream -> readShortBody(stream) }
            } else {
                null
            }
            return IpEchoResponse(statusCode, body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Accepts HTTP/1.1 and HTTP/2 style versions and needs exactly three digits followed by
     * whitespace or end of line. "HTTP/1.1 204 No Content" gives 204, while "HTTP/1.1 2000"
     * throws.
     */
    fun parseStatusLine(statusLine: String): Int =
        Regex("^HTTP/\\d(?:\\.\\d)?\\s+(\\d{3})(?:\\s|$)")
            .find(statusLine)
            ?.groupValues
            ?.get(1)
            ?.toInt()
            ?: throw IllegalStateException("Invalid HTTP status line")

    /**
     * Reads until the blank line that ends the headers. Names are lower-cased and trimmed, a
     * repeated name keeps its last value, and lines with no colon or a leading colon are skipped.
     */
    fun readHeaders(reader: BufferedReader): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        repeat(MAX_HTTP_HEADERS) {
            val line = reader.readLine() ?: throw IllegalStateException("Truncated HTTP headers")
            // This return leaves readHeaders itself from inside the inline repeat block.
            if (line.isEmpty()) return headers
            if (line.length > MAX_HTTP_HEADER_BYTES) {
                throw IllegalStateException("HTTP header too large")
            }
            val separator = line.indexOf(':')
            if (separator > 0) {
                headers[line.substring(0, separator).trim().lowercase()] =
                    line.substring(separator + 1).trim()
            }
        }
        // Reached only if 64 lines went by without the blank line.
        throw IllegalStateException("Too many HTTP headers")
    }

    /**
     * Returns null for a declared length outside 0..64 or a short read. With no length it reads
     * until end of stream into a 65-char buffer, so filling all 65 means the body is too long.
     */
    fun readFixedBody(reader: BufferedReader, contentLength: Int?): String? {
        if (contentLength != null && contentLength !in 0..MAX_EXIT_PROOF_RESPONSE_BYTES) return null
        val capacity = contentLength ?: (MAX_EXIT_PROOF_RESPONSE_BYTES + 1)
        val buffer = CharArray(capacity)
        var count = 0
        while (count < capacity) {
            val read = reader.read(buffer, count, capacity - count)
            if (read < 0) break
            count += read
        }
        // Content-Length counts bytes, while the reader counts chars. Under the US-ASCII decoder
        // each byte yields one char, so a body of 20 bytes must give exactly 20 chars.
        if (contentLength != null && count != contentLength) return null
        if (count > MAX_EXIT_PROOF_RESPONSE_BYTES) return null
        return String(buffer, 0, count)
    }

    /**
     * Decodes chunked framing into a body of at most 64 chars and returns null on any framing
     * error, overlong size line or end of stream. Trailers after the last chunk are not read,
     * since the socket is closed right after.
     */
    fun readChunkedBody(reader: BufferedReader): String? {
        val body = StringBuilder()
        while (true) {
            val sizeLine = reader.readLine() ?: return null
            if (sizeLine.length > 32) return null
            // Chunk extensions after ';' are dropped and the size is hex, for example "1a;x=y"
            // gives 26.
            val chunkSize = sizeLine.substringBefore(';')
                .trim()
                .toIntOrNull(16) ?: return null
            if (chunkSize == 0) return body.toString()
            // Written as a subtraction so the check cannot overflow when a chunk size is near
            // Int.MAX_VALUE.
            if (chunkSize > MAX_EXIT_PROOF_RESPONSE_BYTES - body.length) return null
            repeat(chunkSize) {
                val value = reader.read()
                if (value < 0) return null
                body.append(value.toChar())
            }
            // Each chunk must end with CRLF before the next size line.
            if (reader.read() != '\r'.code || reader.read() != '\n'.code) return null
        }
    }

    /**
     * Reads up to 65 bytes; reaching 65 means the body is over the 64-byte cap, so null is
     * returned instead of a truncated address.
     */
    fun readShortBody(stream: InputStream): String? {
        val bytes = ByteArray(MAX_EXIT_PROOF_RESPONSE_BYTES + 1)
        var count = 0
        while (count < bytes.size) {
            val read = stream.read(bytes, count, bytes.size - count)
            if (read < 0) break
            count += read
        }
        if (count > MAX_EXIT_PROOF_RESPONSE_BYTES) return null
        return String(bytes, 0, count, StandardCharsets.US_ASCII)
    }

    /**
     * Turns the shared deadline into a per-operation timeout of at most 3 s. With 10 s left it
     * gives 3000, with 1200 ms left it gives 1200, and at or past the deadline it throws, which
     * the probe loops catch as a failed attempt.
     */
    fun remainingTimeoutMs(deadline: Long): Int {
        val remaining = deadline - SystemClock.elapsedRealtime()
        if (remaining <= 0L) throw SocketTimeoutException("overall-probe-timeout")
        return remaining.coerceAtMost(3_000L).toInt()
    }

    /**
     * Caps that bound witness bodies, expected addresses, witness count, query count, the proof
     * window and the header block.
     */
    private const val MAX_EXIT_PROOF_RESPONSE_BYTES = 64
    private const val MAX_EXIT_PROOF_ADDRESSES = 16
    private const val MAX_EXIT_PROOF_ENDPOINTS = 3
    private const val MAX_EXIT_PROOF_WITNESS_QUERIES = 3
    private const val MAX_EXIT_IDENTITY_WINDOW_MS = 6_000L
    private const val MAX_HTTP_HEADERS = 64
    private const val MAX_HTTP_HEADER_BYTES = 4096

    /**
     * elapsedMs runs from the start of probeExitIdentity; observedExitIp is null when no witness
     * produced a validated address.
     */
    data class ExitIdentityProbeResult(
        val status: ExitProofStatus,
        val elapsedMs: Long,
        val observedExitIp: String? = null
    )

    /**
     * body is null for non-2xx answers and for bodies that broke the size or framing rules.
     */
    data class IpEchoResponse(
        val statusCode: Int,
        val body: String?
    )
}
