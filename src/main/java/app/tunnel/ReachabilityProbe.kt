/*
 * Qualifies a tunnel route by making HTTPS GETs either directly through the tunnel or through a
 * loopback SOCKS proxy. The flow is: probe URLs first, then an exit-address check, then a
 * stability wait, with traffic counters read before and after. Everything shares one 20-second
 * elapsedRealtime deadline. isCurrent is checked between steps so that a superseded attempt ends
 * early. TunnelPolicy.evaluate combines the counters and probe outcome into the result.
 */
package app.tunnel

import android.os.SystemClock
import com.dalvovik.bratvpn.DeviceLabQualificationProbeRequest
import com.dalvovik.bratvpn.TunnelEngine
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.io.use

internal object ReachabilityProbe {
    /**
     * Clamps instead of wrapping, e.g. Long.MAX_VALUE - 5 plus 20000 gives Long.MAX_VALUE.
     */
    private fun saturatingAdd(left: Long, right: Long): Long =
        if (right > Long.MAX_VALUE - left) Long.MAX_VALUE else left + right

    private fun waitStable(
        deadlineElapsedRealtime: Long,
        isCurrent: () -> Boolean,
        isStructurallyReady: () -> Boolean,
    ): Boolean {
        // Takes three samples, the first immediately and the rest 250 ms apart, and every sample
        // must pass both checks.
        repeat(3) { sampleIndex ->
            if (sampleIndex > 0) {
                // A sleep is only taken when more than 250 ms remain, e.g. 300 ms left sleeps but
                // 250 ms left fails.
                if (deadlineElapsedRealtime - SystemClock.elapsedRealtime() <= 250L) return false
                try {
                    Thread.sleep(250L)
                } catch (_: InterruptedException) {
                    // The interrupt flag is restored and the wait counts as unstable.
                    Thread.currentThread().interrupt()
                    return false
                }
            }
            if (!isCurrent() || !isStructurallyReady()) return false
        }
        return true
    }

    fun probe(
        request: DeviceLabQualificationProbeRequest,
        engine: TunnelEngine,
        path: ProbePackage,
        port: Int? = null,
        readTraffic: () -> NativeQualificationTrafficCounters?,
        isCurrent: () -> Boolean,
        isStructurallyReady: () -> Boolean,
    ): QualificationProbeResult {
        // A SOCKS probe with a missing or out-of-range port fails at once, before any counter read
        // or network call.
        if (path == ProbePackage.LOCAL_SOCKS &&
            (port == null || port !in 1..65535)
        ) {
            return QualificationProbeResult(false, false, false, false, 0L, 0L)
        }
        val failed = QualificationProbeResult(false, false, false, false, 0L, 0L)
        if (!isCurrent() || !isStructurallyReady()) {
            return failed
        }
        val deadline = saturatingAdd(
            SystemClock.elapsedRealtime(),
            20_000,
        )
        // If the before-counters cannot be read, the probe fails without touching the network.
        val before = runCatching { readTraffic() }.getOrNull() ?: return failed
        val proxy = when (path) {
            ProbePackage.PACKAGE_TUN -> null
            ProbePackage.LOCAL_SOCKS -> Proxy(
                Proxy.Type.SOCKS,
                InetSocketAddress("127.0.0.1", checkNotNull(port)),
            )
        }
        val outcome = probeHosts(
            urls = request.probeUrls,
            proxy = proxy,
            deadlineElapsedRealtime = deadline,
            isCurrent = isCurrent,
        )
        // The exit check only runs if some probe URL returned 2xx.
        val exitProofOutcome = outcome.responded && isCurrent() &&
            checkExitAddress(
                urls = request.exitProbeUrls,
                expectedAddresses = request.expectedExitIps,
                proxy = proxy,
                deadlineElapsedRealtime = deadline,
                isCurrent = isCurrent,
            )
        // The route must stay ready across several samples, even when a probe succeeds on the
        // first try.
        val passed = outcome.hostPublic && outcome.responded && exitProofOutcome &&
            waitStable(deadline, isCurrent, isStructurallyReady)
        // After-counters are only read while the route is still current and ready. Otherwise null
        // goes to the policy.
        val after = if (isCurrent() && isStructurallyReady()) {
            runCatching { readTraffic() }.getOrNull()
        } else {
            null
        }
        return TunnelPolicy.evaluate(
            engine = engine,
            path = path,
            before = before,
            after = after,
            http = ProbeOutcome(
                hostPublic = outcome.hostPublic,
                responded = outcome.responded,
                exitAddressMatched = exitProofOutcome,
            ),
            eligible = passed && isCurrent(),
        )
    }

    private fun probeHosts(
        urls: List<String>,
        proxy: Proxy?,
        deadlineElapsedRealtime: Long,
        isCurrent: () -> Boolean,
    ): ProbeOutcome {
        // URLs are tried in order, stopping at the first 2xx whose host is public. A 2xx from a
        // non-public host sets responded but keeps looking.
        var hostPublic = false
        var responded = false
        for (url in urls) {
            if (!isCurrent() || !isBeforeDeadline(deadlineElapsedRealtime)) break
            val connection = openProbeConnection(url, proxy, deadlineElapsedRealtime) ?: continue
            try {
                val status = connection.responseCode
                if (!isCurrent()) break
                if (status !in 200..299) continue
                responded = true
                if (HostPolicy.isPublicHost(connection.url.host)) {
                    hostPublic = true
                    break
                }
            } catch (_: Exception) {
                // Caller evaluates the overall pass state.
            } finally {
                // Runs on continue and break too, so every opened connection is closed.
                connection.disconnect()
            }
        }
        // exitAddressMatched is always false here. probe supplies the real value.
        return ProbeOutcome(hostPublic = hostPublic, responded = responded, exitAddressMatched = false)
    }

    private fun checkExitAddress(
        urls: List<String>,
        expectedAddresses: List<String>,
        proxy: Proxy?,
        deadlineElapsedRealtime: Long,
        isCurrent: () -> Boolean,
    ): Boolean {
        // The first MATCHED returns true and the first MISMATCH returns false. Non-2xx, unreadable
        // or oversized bodies, UNAVAILABLE and exceptions move on to the next URL.
        for (url in urls) {
            if (!isCurrent() || !isBeforeDeadline(deadlineElapsedRealtime)) break
            val connection = openProbeConnection(url, proxy, deadlineElapsedRealtime) ?: continue
            try {
                val status = connection.responseCode
                if (status !in 200..299) continue
                // use closes the stream even when reading fails.
                val body = connection.inputStream.use(::readBodyLimited) ?: continue
                if (!isCurrent()) return false
                return when (IpAddressParser.matchAddress(body, expectedAddresses)) {
                    ExitProofStatus.MATCHED -> true
                    ExitProofStatus.MISMATCH -> false
                    ExitProofStatus.UNAVAILABLE -> continue
                }
            } catch (_: Exception) {
                // Caller evaluates the overall pass state.
            } finally {
                connection.disconnect()
            }
        }
        return false
    }

    private fun openProbeConnection(
        url: String,
        proxy: Proxy?,
        deadlineElapsedRealtime: Long,
    ): HttpURLConnection? {
        // Non-HTTPS URLs and any failure, including a passed deadline, give null so the caller
        // skips that URL.
        return try {
            val parsed = URL(url)
            if (!parsed.protocol.equals("https", ignoreCase = true)) return null
            val connection = (if (proxy == null) parsed.openConnection() else parsed.openConnection(proxy))
                as? HttpURLConnection
                ?: return null
            HttpWorkarounds.applyConnectionClose(connection)
            val timeout = remainingTimeoutMillis(deadlineElapsedRealtime)
            connection.apply {
                connectTimeout = timeout
                readTimeout = timeout
                // With redirects off, a 3xx is not counted as 2xx, and the host checked is the one
                // requested.
                instanceFollowRedirects = false
                useCaches = false
                requestMethod = "GET"
                setRequestProperty("Accept", "text/plain")
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Connection", "close")
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun remainingTimeoutMillis(deadlineElapsedRealtime: Long): Int {
        val remaining = deadlineElapsedRealtime - SystemClock.elapsedRealtime()
        if (remaining <= 0L) throw SocketTimeoutException("qualification-timeout")
        // The value is at most 3000, so toInt cannot overflow, e.g. 1800 ms left gives 1800 and
        // 12000 gives 3000.
        return remaining.coerceAtMost(3_000L).toInt()
    }

    /**
     * Reads 32-byte chunks until the body exceeds 64 bytes or ends. Exactly 64 bytes followed by
     * end of stream returns text, while 65 or more returns null.
     */
    private fun readBodyLimited(input: InputStream): String? {
        val out = ByteArrayOutputStream(65)
        val buffer = ByteArray(32)
        while (out.size() <= 64) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read > 0) out.write(buffer, 0, read)
        }
        if (out.size() > 64) return null
        return out.toString(Charsets.UTF_8.name())
    }

    private fun isBeforeDeadline(deadlineElapsedRealtime: Long): Boolean =
        SystemClock.elapsedRealtime() < deadlineElapsedRealtime
}
