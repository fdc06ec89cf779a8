/*
 * Runs a VPN service that starts the Xray core through vpnlib, waits for its loopback SOCKS5
 * inbound, establishes a TUN interface and bridges it to that inbound with hev-socks5-tunnel. It
 * then reports status both by broadcast and through ProcessStateStore. Each start, stop, failure
 * and cleanup captures a value of tunnelGeneration, and background threads recheck it between
 * stages and under resourceLock, so a newer command makes older work return early. START, STOP and
 * FORCE_STOP commands must first advance a persisted command generation, and START must also pass
 * the tunnel authorization store; a DeadlineEnforcer then stops the tunnel when authorization
 * lapses. Terminal outcomes are posted to the main looper, which completes the authorization
 * attempt, removes the notification and stops the service, while device-lab intents reuse the same
 * state to probe, interrupt and journal the running tunnel.
 */
package com.dalvovik.bratvpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import android.os.SystemClock
import androidx.core.app.ServiceCompat
import app.tunnel.AuthorizationDecision
import app.tunnel.BridgeReadiness
import app.tunnel.ConsecutiveFailureCounter
import app.tunnel.ControlPathEvidence
import app.tunnel.DeadlineEnforcer
import app.tunnel.FaultPlanner
import app.tunnel.GateResult
import app.tunnel.postIfCurrent
import app.tunnel.HttpWorkarounds
import app.tunnel.Label
import app.tunnel.LifecycleCache
import app.tunnel.NativeLogger
import app.tunnel.NativeQualificationProof
import app.tunnel.NativeQualificationTrafficCounters
import app.tunnel.NativeTunnelAttempt
import app.tunnel.NotificationIcon
import app.tunnel.ConfigFiles
import app.tunnel.ProbePackage
import app.tunnel.ProbeToken
import app.tunnel.QualificationMatcher
import app.tunnel.QualificationProbeResult
import app.tunnel.QualificationRequestGate
import app.tunnel.QualificationRuntimeFence
import app.tunnel.QualificationStore
import app.tunnel.QualificationTokenIssuer
import app.tunnel.ReachabilityProbe
import app.tunnel.RecoveryProbe
import app.tunnel.RevocationDeadlineResolver
import app.tunnel.RouteExclusions
import app.tunnel.TunnelBridge
import app.tunnel.TunnelProofValidator
import app.tunnel.VpnGenerationFiles
import app.tunnel.captureClockSnapshot
import app.tunnel.getPositiveLongExtra
import app.tunnel.toEvidenceName
import app.tunnel.XrayConfigBuilder
import app.tunnel.XrayStartupResultParser
import java.io.File
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import vpnlib.Vpnlib

class XrayService : VpnService() {

    /**
     * Process-wide state shared by every instance of the service: the running and starting flags
     * that other components read, and a bridge traffic baseline keyed to a command generation so
     * that counters from one run are never reported under another run's generation.
     */
    companion object {
        private const val TAG = "XrayService"
        private const val NOTIFICATION_ID = 3
        private const val CHANNEL_ID = "xray_vpn_service"

        const val ACTION_START = "com.dalvovik.bratvpn.START_XRAY"
        const val ACTION_STOP = "com.dalvovik.bratvpn.STOP_XRAY"
        /**
         * Handled exactly like ACTION_STOP in onStartCommand, apart from an extra log line; both
         * go through the generation gate in acceptExternalCommand and then requestStop.
         */
        const val ACTION_FORCE_STOP = "com.dalvovik.bratvpn.FORCE_STOP_XRAY"

        const val EXTRA_CONFIG = "CONFIG"
        const val EXTRA_STATUS = "status"
        /**
         * Put into the status broadcast only when true, which only finalizeConnectedOnMain does,
         * after an HTTPS request has completed through the TUN bridge.
         */
        const val EXTRA_TUN_PAYLOAD_PROVEN = "tunPayloadProven"
        const val STATUS_BROADCAST = "com.dalvovik.bratvpn.XRAY_VPN_STATUS"

        /**
         * Xray's loopback SOCKS5 inbound: the bridge YAML, the readiness poll and the connectivity
         * test all target this port, and the loopback login is registered for it before Xray
         * starts and cleared in cleanup.
         */
        const val SOCKS_PORT = 10807
        /**
         * Passed to RecoveryProbe for recovery probes; cleanup clears its loopback credentials
         * alongside SOCKS_PORT so neither port keeps a login after teardown.
         */
        const val PROBE_SOCKS_PORT = 10811

        // Extras for dynamic config
        const val EXTRA_SOCKS_USER = "SOCKS_USER"
        const val EXTRA_SOCKS_PASS = "SOCKS_PASS"
        const val EXTRA_NOTIFICATION_TITLE = "NOTIFICATION_TITLE"
        const val EXTRA_DNS_SERVERS = "DNS_SERVERS"
        const val EXTRA_PROBE_URLS = "PROBE_URLS"
        const val EXTRA_DISALLOWED_PACKAGES = "DISALLOWED_PACKAGES"
        const val EXTRA_EXCLUDED_ROUTE_CIDRS = "EXCLUDED_ROUTE_CIDRS"
        /**
         * Carries the caller's command generation; for START, STOP and FORCE_STOP it must be
         * accepted by VpnGenerationFiles.advanceGeneration, and the same key is written into every
         * status broadcast.
         */
        const val EXTRA_GENERATION = "generation"

        /**
         * Key under which this service's command generation is persisted, read back in onCreate
         * and compared before and after device-lab lifecycle actions.
         */
        private const val GENERATION_OWNER = "xray_service"
        /**
         * The SOCKS port is polled every SOCKS_POLL_INTERVAL_MS for up to this long, so startup
         * makes at most about 160 connection attempts (8000 / 50) before failing.
         */
        private const val SOCKS_READY_TIMEOUT_MS = 8_000L
        private const val SOCKS_POLL_INTERVAL_MS = 50L
        private const val BRIDGE_READY_TIMEOUT_MS = 8_000L
        private const val BRIDGE_MONITOR_INTERVAL_MS = 1_000L
        /**
         * At 50 ms polling, three consecutive ready samples mean structural readiness takes at
         * least about 100 ms after the first ready sample; any not-ready sample restarts the
         * count.
         */
        private const val BRIDGE_STABLE_SAMPLES = 3
        /**
         * Threshold handed to ConsecutiveFailureCounter in the bridge monitor, which samples once
         * per BRIDGE_MONITOR_INTERVAL_MS.
         */
        private const val BRIDGE_MONITOR_FAILURE_SAMPLES = 3
        /**
         * Overall budget for proving that a payload completes through the TUN; each single HTTPS
         * attempt is further capped by TUN_PAYLOAD_IO_TIMEOUT_MS.
         */
        private const val TUN_PAYLOAD_READY_TIMEOUT_MS = 20_000L
        /**
         * An Int because HttpURLConnection timeouts are Int; it is converted to Long only to be
         * compared with the remaining budget.
         */
        private const val TUN_PAYLOAD_IO_TIMEOUT_MS = 3_000
        const val EXTRA_CONFIG_PATH = "CONFIG_PATH"
        const val EXTRA_EXCLUDED_ROUTE_CIDRS_PATH = "EXCLUDED_ROUTE_CIDRS_PATH"
        const val EXTRA_AUTHORIZATION_REVISION = "authorizationRevision"

        /**
         * Used both for VpnService.Builder.setMtu and in the bridge YAML, so the interface and the
         * bridge agree on packet size.
         */
        private const val TUN_MTU = 1500
        private val DEFAULT_DNS_SERVERS = listOf("1.1.1.1", "8.8.8.8", "9.9.9.9")
        private val DEFAULT_PROBE_URLS = listOf(
            "https://1.1.1.1/cdn-cgi/trace",
            "https://www.google.com/generate_204",
        )
        /**
         * Guards bridgeCommandGeneration and bridgeBaseline together, so a reader never pairs a
         * new baseline with an old generation or the reverse.
         */
        private val bridgeStatsLock = Any()

        /**
         * Written only under bridgeStatsLock; resetting it to 0 makes getBridgeStats return null
         * for every caller until setBridgeBaseline runs for a new start.
         */
        @Volatile
        private var bridgeCommandGeneration = 0L
        private var bridgeBaseline = TrafficCounters.ZERO
        /**
         * Called first in cleanup, so stats stop being reported as soon as any teardown begins,
         * before the bridge is actually stopped.
         */
        private fun resetBridgeStats() = synchronized(bridgeStatsLock) {
            bridgeCommandGeneration = 0L
            bridgeBaseline = TrafficCounters.ZERO
        }

        /**
         * Set true only when establish() returns a descriptor, and cleared by cleanup and
         * publishFatalDisconnect; together with isServiceStarting it decides whether command
         * handlers may stop the service.
         */
        @Volatile
        private var isOurServiceRunning = false

        /**
         * True from an accepted START (or a qualification restart) until a main-thread finalize or
         * requestStop clears it; qualification checks treat a starting service as not ready.
         */
        @Volatile
        private var isServiceStarting = false

        fun isServiceRunning() = isOurServiceRunning

        /**
         * Returns traffic since the baseline only when the generation is positive, matches the
         * baseline's generation and the service is running; otherwise null. If the bridge is down
         * or its stats cannot be read, a zero map flagged false is returned instead.
         */
        fun getBridgeStats(generation: Long): Map<String, Any?>? =
            synchronized(bridgeStatsLock) {
                if (generation <= 0L || generation != bridgeCommandGeneration ||
                    !isServiceRunning()) return null
                // Native failures are swallowed into "not running", which then selects the zero
                // map below.
                val running = runCatching { TProxyService.TProxyIsRunning() }.getOrDefault(false)
                val current =
                    if (running) runCatching {
                        TrafficCounters.fromArray(TProxyService.TProxyGetStats())
                    }.getOrNull() else null
                if (current != null) current.deltaSince(bridgeBaseline).toMap(generation, true)
                else TrafficCounters.ZERO.toMap(generation, false)
            }

        /**
         * Called once per start after structural readiness, with the command generation (not
         * tunnelGeneration), which is why readers pass generationId or activeStartGeneration.
         */
        private fun setBridgeBaseline(generation: Long, baseline: TrafficCounters) =
            synchronized(bridgeStatsLock) {
                bridgeBaseline = baseline
                bridgeCommandGeneration = generation
            }

    }

    /**
     * Serialises every native start stage and every cleanup; all callers of cleanup hold it, so a
     * stop cannot tear down resources while a start stage is creating them.
     */
    private val resourceLock = Any()
    /**
     * Set only after TunnelBridge.start returns, and cleared only after stopWithDeadline succeeds,
     * so a failed stop leaves it true and the next cleanup tries again.
     */
    private var tun2socksRunning = false

    /**
     * Any Throwable from the native query becomes "not running", so readiness checks fail and lead
     * to cleanup rather than crashing the calling thread.
     */
    private fun isBridgeRunningSafely(): Boolean = try {
        TProxyService.TProxyIsRunning()
    } catch (e: Throwable) {
        NativeLogger.e(TAG, "Unable to read hev bridge pthread state", e)
        false
    }

    /**
     * Registration happens at most once per service instance; cleanup does not reset this flag, so
     * later starts on the same instance reuse the registered controller.
     */
    private var controllerRegistered = false
    /**
     * Owned by this instance; cleanup swaps it to null before closing, so other readers see no
     * descriptor while the close is in progress.
     */
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * DNS servers and probe URLs are replaced only by non-empty START lists, while disallowed
     * packages and excluded routes are replaced on every START, falling back to empty.
     */
    private var notificationTitle: String = "BratVPN"
    private var dnsServers: List<String> = DEFAULT_DNS_SERVERS
    private var probeUrls: List<String> = DEFAULT_PROBE_URLS
    private var disallowedPackages: List<String> = emptyList()
    private var excludedRouteCidrs: List<String> = emptyList()
    /**
     * Lease returned by TunnelBridge.start and handed back to TunnelBridge.stopWithDeadline in
     * cleanup; it is nulled only after a successful stop.
     */
    private var hevBridgeLease: Label? = null

    /**
     * Incremented by each authorized START, each stop request and destroyed-instance cleanup; work
     * threads capture a value and abandon their task once it no longer matches.
     */
    private val tunnelGeneration = AtomicLong(0)
    /**
     * The externally issued command generation used in broadcasts and persisted stats; seeded from
     * VpnGenerationFiles in onCreate and overwritten by START and stop requests.
     */
    private val activeCommandGeneration = AtomicLong(0)
    /**
     * Set only after a terminal finalize has run; onDestroy starts its own cleanup only when it is
     * still false.
     */
    @Volatile
    private var shutdownComplete = false
    /**
     * Elapsed-realtime moment of the last successful connect, used by buildNotification to place
     * the chronometer base; 0 means the notification gets no timer and no Disconnect action.
     */
    private var connectedAtElapsed = 0L

    /**
     * Issues probe tokens; invalidating it on every START, stop, failure and network observation
     * makes any in-flight probe result unusable.
     */
    private val qualificationProbeFence = QualificationTokenIssuer()
    private val qualificationRuntimeFence = QualificationRuntimeFence()
    /**
     * Snapshot taken in onCreate and refreshed after each accepted external command;
     * awaitPredecessorTeardown waits on it before any cleanup or start touches native resources.
     */
    @Volatile
    private lateinit var predecessorTeardown: GenerationBarrier.Predecessor
    /**
     * Kept after START so interruptQualificationRuntime can rerun doStartTunnel with the same
     * config and login; cleared when the authorization attempt completes.
     */
    private var activeRuntimeConfig: String? = null
    private var activeLoopbackLogin: LoopbackProxyLogin? = null
    @Volatile
    private var activeQualification: DeviceLabNativeQualification? = null
    @Volatile
    private var activeQualificationProof: NativeQualificationProof? = null

    /**
     * activeStartGeneration and activeAuthorizationRevision identify the authorized attempt; 0 in
     * either means no attempt, which most authorization and qualification checks treat as failure.
     */
    @Volatile private var activeStartGeneration = 0L
    @Volatile private var activeAuthorizationRevision = 0L
    /**
     * Holds a higher revision learned when authorization was revoked or could not be armed;
     * publishQualificationTerminal journals the larger of this and the active revision.
     */
    @Volatile private var terminalAuthorizationRevision = 0L
    /**
     * Replaced by armAuthorizationEnforcer and stopped on every stop request, terminal finalize,
     * rejected start and onDestroy.
     */
    private var authorizationEnforcer: DeadlineEnforcer? = null
    private var ownerLeaseEnforcer: DeadlineEnforcer? = null

    /**
     * Waits up to 5 s for the predecessor teardown. READY lets the caller proceed; STALE means a
     * newer generation has taken over, so the caller returns quietly; a timeout kills the process,
     * since overlapping native teardowns are not allowed to continue.
     */
    private fun awaitPredecessorTeardown(generation: Long, label: String): Boolean {
        val predecessor = predecessorTeardown
        return when (
            GenerationGate.awaitTeardown(predecessor, 5_000L, generation, tunnelGeneration::get)
        ) {
            GateResult.READY -> true
            GateResult.STALE -> false
            GateResult.PREDECESSOR_TIMEOUT -> {
                terminateForUnsafeLifecycle("Predecessor VPN service teardown timed out before $label")
                false
            }
        }
    }

    private fun isCurrentGeneration(generation: Long): Boolean =
        tunnelGeneration.get() == generation

    /**
     * Runs the stage only if the generation is current when the lock is taken, and reports success
     * only if it is still current afterwards. Either check failing returns false, so callers stop
     * without calling failStartup; exceptions from the stage propagate to the caller after the
     * lock is released.
     */
    private fun runResourceStage(generation: Long, stage: () -> Unit): Boolean {
        synchronized(resourceLock) {
            if (!isCurrentGeneration(generation)) return false
            stage()
            return isCurrentGeneration(generation)
        }
    }

    /**
     * Runs on a worker thread. Steps: wait for the predecessor, clean leftovers, register the
     * dialer, copy geo data, start Xray, wait for SOCKS, establish the TUN, start the bridge, wait
     * for stable readiness, record the baseline, prove a payload, then finalize. Whenever the
     * generation goes stale it returns without failStartup, because the newer command owns
     * cleanup.
     */
    private fun doStartTunnel(
        config: String,
        loopbackLogin: LoopbackProxyLogin,
        generation: Long,
        generationId: Long,
        startId: Int,
        qualificationGeneration: Long,
    ) {
        val startupBegan = SystemClock.elapsedRealtime()
        if (!awaitPredecessorTeardown(generation, "tunnel start")) return
        var cleaned = false
        // The closure records cleanup's own result; a false result means teardown of leftovers was
        // not confirmed (cleanup may already have killed the process), so startup stops here.
        if (!runResourceStage(generation) { cleaned = cleanup() } || !cleaned) return
        // The LinkageError is rethrown so that startTunnel's catch calls failStartup; the flag is
        // set only after a successful registration, so a failed attempt is retried on the next
        // start.
        if (!runResourceStage(generation) {
                // Register DialerController
                if (!controllerRegistered) {
                    try {
                        Vpnlib.xrayRegisterDialerController(DialerProtector(this))
                    } catch (e: LinkageError) {
                        NativeLogger.e(TAG, "LibXray JNI unavailable while registering dialer", e)
                        throw e
                    }
                    controllerRegistered = true
                    NativeLogger.i(TAG, "DialerController registered")
                }
            }) return
        // copyGeoAssets throws when a data file is found at none of its asset paths, which also
        // ends in failStartup through startTunnel's catch.
        if (!runResourceStage(generation) { copyGeoAssets() }) return

        // The credentials go to the process-wide authenticator before Xray starts and are cleared
        // for both SOCKS ports by cleanup.
        val xrayJson = XrayConfigBuilder.buildConfig(config, loopbackLogin)
        LoopbackProxyAuthenticator.install().setCredentials(
            SOCKS_PORT,
            loopbackLogin.user,
            loopbackLogin.pass,
        )
        NativeLogger.i(TAG, "Starting Xray via vpnlib JNI")
        var result: String? = null
        if (!runResourceStage(generation) {
                try {
                    result = Vpnlib.xrayRunFromJSON(filesDir.absolutePath, xrayJson)
                } catch (e: LinkageError) {
                    NativeLogger.e(TAG, "LibXray JNI not loaded", Exception(e))
                    throw e
                }
            }) return
        // result stays null when the stage was skipped because the generation changed, and then
        // startup simply ends.
        val nativeResult = result ?: return
        if (!isCurrentGeneration(generation)) return
        NativeLogger.i(
            TAG,
            "XrayRunFromJSON result: ${XrayStartupResultParser.outcome(nativeResult)}",
        )
        // The parser results are only logged; whether startup continues is decided by the SOCKS
        // readiness wait that follows.
        XrayStartupResultParser.startupError(nativeResult)?.let { NativeLogger.e(TAG, it) }
        XrayStartupResultParser.unrecognizedResult(nativeResult)?.let { NativeLogger.w(TAG, it) }

        // Wait for Xray SOCKS5 to start listening
        if (!waitForSocksReady(generation)) {
            if (!isCurrentGeneration(generation)) return
            // Reached only when the wait timed out or Xray reported not running while this
            // generation is still current, so failStartup cleans up and reports "error".
            NativeLogger.e(TAG, "Xray SOCKS5 proxy not ready after ${SOCKS_READY_TIMEOUT_MS}ms")
            failStartup(generation, generationId, startId)
            return
        }
        if (!isCurrentGeneration(generation)) return
        NativeLogger.i(
            TAG,
            "Xray SOCKS5 proxy ready on port $SOCKS_PORT (+${SystemClock.elapsedRealtime() - startupBegan} ms since start)",
        )

        val builder = Builder()
        builder.addAddress("172.19.0.1", 30)
        for (dns in dnsServers) builder.addDnsServer(dns)

        NativeLogger.i(TAG, "TUN MTU: $TUN_MTU")
        builder.setMtu(TUN_MTU)

        builder.setSession("BratVPN")
        // Non-blocking mode is required for the descriptor handed to the bridge, which reads and
        // writes it itself.
        builder.setBlocking(false)
        // Default routes for both IPv4 and IPv6 send all traffic into the tunnel; RouteExclusions
        // then removes the configured CIDRs from that.
        builder.addRoute("0.0.0.0", 0)
        builder.addRoute("::", 0)
        RouteExclusions.applyExclusions(builder, excludedRouteCidrs, TAG)
        for (pkg in disallowedPackages) {
            // The service's own package is never excluded, so the payload probe in
            // waitForTunPayloadReady, which opens a plain connection without a proxy, travels
            // through the TUN.
            if (pkg == packageName) continue
            try {
                builder.addDisallowedApplication(pkg)
            } catch (_: PackageManager.NameNotFoundException) {
                NativeLogger.w(TAG, XrayStartupResultParser.skippedExclusionReason(pkg))
            }
        }

        var tun: ParcelFileDescriptor? = null
        // establish() and publication of the descriptor happen under the lock, so cleanup either
        // sees the new descriptor or runs before it exists.
        if (!runResourceStage(generation) {
                tun = builder.establish()
                tunFd = tun
                isOurServiceRunning = tun != null
            }) return
        // A null descriptor (for example when VPN consent is not held) is treated as a startup
        // failure, not as a stale start.
        if (tun == null) {
            NativeLogger.e(TAG, "VPN interface establish() returned null")
            failStartup(generation, generationId, startId)
            return
        }
        // The raw fd number is what the bridge receives; the ParcelFileDescriptor stays in tunFd
        // and is closed by cleanup.
        val fd = checkNotNull(tun).getFd()
        NativeLogger.i(
            TAG,
            "TUN interface established, fd=$fd (+${SystemClock.elapsedRealtime() - startupBegan} ms since start)",
        )

        // Start tun2socks bridge and wait for structural startup before the VPN is reported live.
        val tproxyConfigFile = File(filesDir, "xray_tproxy.yml")
        // The YAML is written to a fixed file in filesDir and overwritten on every start.
        NativeLogger.i(TAG, "Starting hev-socks5-tunnel: fd=$fd -> socks5://127.0.0.1:$SOCKS_PORT")
        try {
            // publishFatalDisconnect is passed as the callback; tun2socksRunning is set only after
            // TunnelBridge.start returns, so a throwing start leaves cleanup with no bridge to
            // stop.
            if (!runResourceStage(generation) {
                    tproxyConfigFile.writeText(buildTProxyConfig(loopbackLogin))
                    hevBridgeLease = TunnelBridge.start(
                        TAG,
                        "xray:$generation",
                        tproxyConfigFile.absolutePath,
                        fd,
                        this::publishFatalDisconnect,
                    )
                    tun2socksRunning = true
                }) return
        } catch (e: Throwable) {
            // Catches failures from writing the YAML as well as from starting the bridge.
            if (!isCurrentGeneration(generation)) return
            NativeLogger.e(TAG, "Failed to start hev-socks5-tunnel", Exception(e))
            failStartup(generation, generationId, startId)
            return
        }

        // The returned counters become the traffic baseline, so reported bytes count from the
        // moment the bridge was first seen stable.
        val bridgeBaseline = waitForBridgeReady(generation)
        if (bridgeBaseline == null) {
            if (!isCurrentGeneration(generation)) return
            NativeLogger.e(
                TAG,
                "hev bridge failed structural startup readiness (+${SystemClock.elapsedRealtime() - startupBegan} ms since start)",
            )
            failStartup(generation, generationId, startId)
            return
        }
        // Stats are published under the command generation from here on, before the payload proof,
        // so probe traffic is included in the reported counters.
        setBridgeBaseline(generationId, bridgeBaseline)
        // Startup is not reported as connected until an HTTPS request has completed end to end
        // through the TUN.
        if (!waitForTunPayloadReady(generation, startupBegan)) {
            if (!isCurrentGeneration(generation)) return
            NativeLogger.e(
                TAG,
                "No payload completed through the Xray TUN bridge (+${SystemClock.elapsedRealtime() - startupBegan} ms since start)",
            )
            failStartup(generation, generationId, startId)
            return
        }
        if (!isCurrentGeneration(generation)) return
        // finalizeConnectedOnMain only posts the connected state, while the monitor thread starts
        // right away and exits on its own when the generation changes.
        finalizeConnectedOnMain(generation, generationId)
        startBridgeMonitor(generation, generationId, qualificationGeneration)
        // The connectivity test only writes to the log; its results change no state.
        Thread {
            runConnectivityTest()
        }.start()
    }

    /**
     * Polls every 50 ms for up to BRIDGE_READY_TIMEOUT_MS and needs BRIDGE_STABLE_SAMPLES
     * consecutive ready samples. For example ready, ready, not ready, ready, ready, ready returns
     * the sixth sample's counters; a stale generation or timeout returns null.
     */
    private fun waitForBridgeReady(generation: Long): TrafficCounters? {
        val deadline = SystemClock.elapsedRealtime() + BRIDGE_READY_TIMEOUT_MS
        var stableSamples = 0
        while (SystemClock.elapsedRealtime() < deadline) {
            if (!isCurrentGeneration(generation)) return null
            val counters = readBridgeCounters()
            // The bridge must report ready for several consecutive samples.
            val ready = BridgeReadiness.isReady(
                isBridgeRunningSafely(),
                isXrayRunningSafely("bridge readiness"),
                runCatching { tunFd?.fd ?: -1 }.getOrDefault(-1),
                counters,
            )
            // A descriptor read failure is reported to BridgeReadiness as -1, which together with
            // the bridge and Xray flags decides each sample.
            if (ready) {
                stableSamples += 1
                if (stableSamples >= BRIDGE_STABLE_SAMPLES) return counters
            } else {
                stableSamples = 0
            }
            Thread.sleep(SOCKS_POLL_INTERVAL_MS)
        }
        return null
    }

    /**
     * Samples once per BRIDGE_MONITOR_INTERVAL_MS while both the tunnel generation and the
     * qualification generation are current. Each sample publishes stats and, when the backend is
     * alive, re-journals the connected qualification witness; once ConsecutiveFailureCounter
     * reports the threshold, the tunnel is torn down with status "error".
     */
    private fun startBridgeMonitor(
        generation: Long,
        generationId: Long,
        qualificationGeneration: Long,
    ) {
        Thread {
            val failureSamples = ConsecutiveFailureCounter(BRIDGE_MONITOR_FAILURE_SAMPLES)
            // The condition is rechecked after the sleep, so a stop during the sleep does not
            // publish one more sample.
            while (
                isCurrentGeneration(generation) &&
                    qualificationRuntimeFence.isCurrent(qualificationGeneration)
            ) {
                Thread.sleep(BRIDGE_MONITOR_INTERVAL_MS)
                if (!isCurrentGeneration(generation) ||
                    !qualificationRuntimeFence.isCurrent(qualificationGeneration)
                ) break
                val backendAlive = isBridgeStructurallyReady()
                publishBridgeStats(generationId)
                // The return value is ignored here; witness publication may fail quietly without
                // affecting the monitor.
                if (backendAlive) publishQualificationConnected()
                if (failureSamples.recordSample(backendAlive)) {
                    NativeLogger.e(TAG, "Xray bridge/core exited unexpectedly for generation $generationId")
                    failRunningTunnel(generation, generationId)
                    return@Thread
                }
            }
        }.apply {
            name = "xray-bridge-monitor-$generation"
        }.start()
    }

    /**
     * Same sequence as stopTunnel but reports "error" and has no startId, so
     * finalizeTerminalOnMain falls back to stopSelf().
     */
    private fun failRunningTunnel(generation: Long, generationId: Long) {
        if (!awaitPredecessorTeardown(generation, "runtime cleanup")) return
        synchronized(resourceLock) {
            if (!isCurrentGeneration(generation)) return
            if (!cleanup()) return
            if (!isCurrentGeneration(generation)) return
            finalizeTerminalOnMain(generation, generationId, "error")
        }
    }

    /**
     * Same inputs as the startup readiness check, read once; used by the monitor, the payload
     * wait, the connected witness and qualification readiness.
     */
    private fun isBridgeStructurallyReady(): Boolean =
        BridgeReadiness.isReady(
            isBridgeRunningSafely(),
            isXrayRunningSafely("bridge monitor"),
            runCatching { tunFd?.fd ?: -1 }.getOrDefault(-1),
            readBridgeCounters(),
        )

    // Waits until an HTTPS probe completes with a 2xx response through the TUN bridge.
    private fun waitForTunPayloadReady(generation: Long, startupBegan: Long): Boolean {
        // An empty probe list falls back to the defaults, so there is always at least one URL to
        // try.
        val deadline = SystemClock.elapsedRealtime() + TUN_PAYLOAD_READY_TIMEOUT_MS
        val urls = if (probeUrls.isNotEmpty()) probeUrls else DEFAULT_PROBE_URLS

        while (SystemClock.elapsedRealtime() < deadline) {
            for (probeUrl in urls) {
                if (!isCurrentGeneration(generation)) return false
                // A structural failure ends the wait at once instead of spending the rest of the
                // 20 s budget.
                if (!isBridgeStructurallyReady()) return false
                val remaining = deadline - SystemClock.elapsedRealtime()
                if (remaining <= 0L) return false
                try {
                    val url = URL(probeUrl)
                    if (!url.protocol.equals("https", ignoreCase = true)) {
                        throw IllegalArgumentException("Only HTTPS bridge probes are supported")
                    }
                    val connection = url.openConnection() as HttpURLConnection
                    try {
                        HttpWorkarounds.applyConnectionClose(connection)
                        // The timeout is the smaller of the remaining budget and 3 s; with 1200 ms
                        // left, connect and read each get 1200 ms.
                        val timeout = remaining.coerceAtMost(TUN_PAYLOAD_IO_TIMEOUT_MS.toLong()).toInt()
                        connection.connectTimeout = timeout
                        connection.readTimeout = timeout
                        connection.instanceFollowRedirects = false
                        connection.useCaches = false
                        connection.setRequestProperty("Connection", "close")
                        val responseCode = connection.responseCode
                        // A non-2xx response moves on to the next URL; the finally block still
                        // disconnects before the continue takes effect.
                        if (responseCode !in 200..299) continue
                        val elapsed = SystemClock.elapsedRealtime() - startupBegan
                        NativeLogger.i(
                            TAG,
                            "Xray TUN bridge payload ready (HTTP $responseCode) (+$elapsed ms since start)",
                        )
                    } finally {
                        connection.disconnect()
                    }
                    // Reached only after a 2xx response and disconnect.
                    return true
                } catch (error: Exception) {
                    // Any exception, including the rejection of a non-HTTPS URL, is logged at
                    // debug level and the next URL is tried.
                    NativeLogger.d(
                        TAG,
                        "Xray TUN bridge payload not ready: ${error.javaClass.simpleName}",
                    )
                }
            }
            // After every URL in a round has failed, waits 50 ms before the next round.
            Thread.sleep(SOCKS_POLL_INTERVAL_MS)
        }
        return false
    }
    /**
     * Returns null when the bridge is not running or its stats cannot be read, which
     * BridgeReadiness receives as missing counters.
     */
    private fun readBridgeCounters(): TrafficCounters? {
        if (!isBridgeRunningSafely()) return null
        return try {
            TrafficCounters.fromArray(TProxyService.TProxyGetStats())
        } catch (e: Throwable) {
            NativeLogger.e(TAG, "Unable to read hev bridge counters", e)
            null
        }
    }

    /**
     * Only START, STOP and FORCE_STOP are gated; any other action, including a null intent,
     * passes. A command whose generation cannot be advanced or persisted is rejected: its payload
     * files are deleted and an idle service stops itself. The false result makes onStartCommand
     * return without acting.
     */
    private fun acceptExternalCommand(intent: Intent?, startId: Int): Boolean {
        val action = intent?.action
        if (action != ACTION_START && action != ACTION_STOP && action != ACTION_FORCE_STOP) return true
        // A missing extra reads as 0, which is passed to advanceGeneration like any other value.
        val requestedGeneration = intent!!.getLongExtra(EXTRA_GENERATION, 0L)
        val accepted = runCatching {
            VpnGenerationFiles.advanceGeneration(this, GENERATION_OWNER, requestedGeneration)
        }.getOrElse { error ->
            NativeLogger.e(TAG, "Failed to persist Xray command generation", error)
            false
        }
        if (accepted) return true

        // Rejected commands still own their payload files, so they are deleted here rather than
        // left behind.
        ConfigFiles.deletePayload(this, intent.getStringExtra(EXTRA_CONFIG_PATH))
        ConfigFiles.deletePayload(this, intent.getStringExtra(EXTRA_EXCLUDED_ROUTE_CIDRS_PATH))
        NativeLogger.w(
            TAG,
            "Rejected stale or untagged Xray command generation=$requestedGeneration",
        )
        // A running or starting service is left alone, so a stale command cannot stop the current
        // tunnel.
        if (!isOurServiceRunning && !isServiceStarting) {
            // A START came through startForegroundService, so it still enters the foreground
            // before stopping.
            if (action == ACTION_START) {
                // A service started with startForegroundService must call startForeground, so the
                // notification is shown briefly and then removed before stopping.
                startVpnForeground(buildNotification("Disconnecting...", false))
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
            stopSelfResult(startId)
        }
        return false
    }

    /**
     * Picks the first positive value in this order: the intent extra, the explicit generationId,
     * activeCommandGeneration, then tunnelGeneration + 1. For example, with no intent,
     * generationId 0, active 0 and tunnel 4, it returns 5.
     */
    private fun readCommandGeneration(intent: Intent?, generationId: Long = 0L): Long {
        intent?.getLongExtra(EXTRA_GENERATION, 0L)
            ?.takeIf { it > 0L }
            ?.let { return it }
        return generationId.takeIf { it > 0L }
            ?: activeCommandGeneration.get().takeIf { it > 0L }
            ?: (tunnelGeneration.get() + 1L)
    }

    /**
     * The predecessor snapshot is taken before super.onCreate, so even this instance's first
     * command waits on any earlier teardown.
     */
    override fun onCreate() {
        predecessorTeardown = TicketGateway.currentSnapshot()
        super.onCreate()
        NativeLogger.initialize(applicationContext)
        NativeLogger.i(TAG, "ANDROID_VPNLIB_OWNER_GUARD=false")
        // Keep-alive is disabled process-wide before any probe connection is made.
        HttpWorkarounds.disableKeepAlive()
        // A read failure seeds 0, so until a tagged command arrives, stop requests fall back to
        // tunnelGeneration + 1.
        activeCommandGeneration.set(
            runCatching { VpnGenerationFiles.readGeneration(this, GENERATION_OWNER) }
                .getOrNull() ?: 0L
        )
        createNotificationChannel()
    }

    /**
     * The probe fence and enforcer are stopped synchronously, while resource cleanup runs on a
     * thread only if no terminal finalize has completed.
     */
    override fun onDestroy() {
        qualificationProbeFence.invalidate()
        stopAuthorizationEnforcer()
        if (!shutdownComplete) cleanupDestroyedInstance()
        super.onDestroy()
    }

    /**
     * Bumps tunnelGeneration so every in-flight start or stop of this instance gives up, then
     * cleans up under a ticket on a new thread. Failures in waiting or cleanup kill the process;
     * otherwise it journals and publishes "disconnected" and only then releases the ticket.
     */
    private fun cleanupDestroyedInstance() {
        tunnelGeneration.incrementAndGet()
        isServiceStarting = false
        // The ticket is released only at the very end, so it stays held across the whole teardown.
        val ticket = TicketGateway.issueTicket()
        Thread {
            if (!ticket.predecessor.awaitMillis(5_000L)) {
                terminateForUnsafeLifecycle("Predecessor teardown timed out during destroyed-instance cleanup")
                return@Thread
            }
            val cleaned = try {
                synchronized(resourceLock) { cleanup() }
            } catch (error: Throwable) {
                NativeLogger.e(TAG, "Destroyed-instance cleanup failed", error)
                false
            }
            // cleanup may already have killed the process; if not, an unconfirmed teardown still
            // ends the process here.
            if (!cleaned) {
                terminateForUnsafeLifecycle("Destroyed Xray service instance could not clean up")
                return@Thread
            }
            publishQualificationTerminal("disconnected")
            completeAuthorizationAttempt()
            ProcessStateStore.publishStatus(
                this, TunnelEngine.XRAY, "disconnected", activeCommandGeneration.get(),
            )
            TicketGateway.releaseTicket(ticket)
        }.apply { name = "xray-destroy-cleanup" }.start()
    }

    /**
     * With no intent, the command generation comes from activeCommandGeneration or
     * tunnelGeneration + 1.
     */
    override fun onRevoke() {
        requestStop(generationId = readCommandGeneration(null))
        super.onRevoke()
    }

    /**
     * Recovery and device-lab actions are handled first and never pass through the generation gate
     * or change tunnelGeneration. Every other action goes through acceptExternalCommand, and only
     * then is the predecessor snapshot refreshed for start or stop work.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.dalvovik.bratvpn.PROBE_RECOVERED_TUNNEL") {
            val recoverySnapshot = ProcessStateStore.loadLiveSnapshot(this)
            // The recovery is current only if this service runs the candidate generation as both
            // start and command generation and the live snapshot still matches the one loaded when
            // the intent arrived.
            RecoveryProbe.handleRecoveryIntent(
                intent!!,
                PROBE_SOCKS_PORT,
                isCurrent = { candidateGeneration ->
                    isOurServiceRunning &&
                        activeStartGeneration == candidateGeneration &&
                        activeCommandGeneration.get() == candidateGeneration &&
                        RecoveryProbe.isRecoveredTunnel(
                            ProcessStateStore.loadLiveSnapshot(this),
                            recoverySnapshot,
                            TunnelEngine.XRAY,
                            candidateGeneration,
                        )
                },
                armLogin = {
                    RecoveryProbe.applyCredentials(
                        activeLoopbackLogin,
                        LoopbackProxyAuthenticator.install(),
                    )
                },
            )
            // An idle instance started only for this probe stops again; a running tunnel is
            // unaffected.
            if (!isOurServiceRunning && !isServiceStarting) stopSelf(startId)
            return START_NOT_STICKY
        }
        if (intent?.action == "com.dalvovik.bratvpn.device_lab.OBSERVE_QUALIFICATION_TERMINAL") {
            val resultReceiver = DeviceLabQualificationTerminalObservationRequest.getResultReceiver(intent!!)
            val observation = runCatching { DeviceLabQualificationTerminalObservationRequest.fromIntent(intent) }.getOrNull()
            // Any sign of a live runtime counts, including a persisted live snapshot, and the
            // single flag is passed to the gate both negated and as two positive arguments.
            val ownerRunning =
                tunFd != null || tun2socksRunning ||
                    isOurServiceRunning || isServiceStarting ||
                    isXrayRunningSafely("qualification terminal observation") ||
                    ProcessStateStore.loadLiveSnapshot(this) != null
            // A request that fails to parse or names another engine is answered as rejected with
            // generation 0.
            val accepted =
                observation != null &&
                    observation.engine == "xray" &&
                    TerminalObservationGate.accept(
                        this,
                        observation,
                        TunnelEngine.XRAY,
                        !ownerRunning,
                        ownerRunning,
                        ownerRunning,
                    )
            DeviceLabQualificationTerminalObservationRequest.sendResult(
                resultReceiver, observation?.generation ?: 0L, accepted,
            )
            if (!isOurServiceRunning && !isServiceStarting) stopSelfResult(startId)
            return START_NOT_STICKY
        }
        if (intent?.action == "com.dalvovik.bratvpn.device_lab.OBSERVE_QUALIFICATION_NETWORK") {
            val resultReceiver = QualificationNetworkObservationRequest.getResultReceiver(intent!!)
            val storedGeneration =
                intent.getLongExtra("com.dalvovik.bratvpn.device_lab.observation_generation", 0L)
            val observation = runCatching { QualificationNetworkObservationRequest.fromIntent(intent) }.getOrNull()
            // When parsing fails, the reply falls back to the generation stored in the intent
            // extra.
            val accepted = observation != null && publishQualificationNetworkObservation(observation)
            QualificationNetworkObservationRequest.sendResult(
                resultReceiver, observation?.generation ?: storedGeneration, accepted,
            )
            if (!isOurServiceRunning && !isServiceStarting) stopSelfResult(startId)
            return START_NOT_STICKY
        }
        if (intent?.action == "com.dalvovik.bratvpn.device_lab.QUALIFICATION_LIFECYCLE") {
            handleQualificationLifecycleAction(intent!!, startId)
            return START_NOT_STICKY
        }
        if (intent?.action == "com.dalvovik.bratvpn.device_lab.QUALIFY_NATIVE_TUNNEL") {
            handleQualificationProbe(intent!!, startId)
            return START_NOT_STICKY
        }
        // A rejected gated command has already deleted its payloads and, when idle, stopped the
        // service.
        if (!acceptExternalCommand(intent, startId)) return START_NOT_STICKY
        // Start and stop work from here on waits for whatever teardown was in progress when this
        // command was accepted.
        predecessorTeardown = TicketGateway.currentSnapshot()
        when (intent?.action) {
            ACTION_START -> {
                // A new START voids any outstanding probe token and the stored proof from the
                // previous run.
                qualificationProbeFence.invalidate()
                activeQualificationProof = null
                val generationId = readCommandGeneration(intent)
                val authorizationRevision =
                    intent!!.getPositiveLongExtra(EXTRA_AUTHORIZATION_REVISION)
                // A malformed qualification extra is rejected as MALFORMED_STATE before
                // authorization is even checked.
                val qualification =
                    try {
                        DeviceLabNativeQualification.fromIntent(intent)
                    } catch (_: IllegalArgumentException) {
                        rejectStartAuthorization(
                            intent,
                            generationId,
                            startId,
                            AuthorizationDecision.MALFORMED_STATE,
                        )
                        return START_NOT_STICKY
                    }
                // A START without a revision is rejected as MISSING_ATTEMPT.
                if (authorizationRevision == null) {
                    rejectStartAuthorization(
                        intent,
                        generationId,
                        startId,
                        AuthorizationDecision.MISSING_ATTEMPT,
                    )
                    return START_NOT_STICKY
                }
                // An exception from the store is treated like a missing decision and reported as
                // MALFORMED_STATE.
                val decision = runCatching {
                    TunnelAuthorizationStore.refreshAttempt(
                        this,
                        TunnelEngine.XRAY,
                        generationId,
                        authorizationRevision,
                    )
                }.getOrNull()
                if (decision?.isAuthorized != true) {
                    rejectStartAuthorization(
                        intent,
                        generationId,
                        startId,
                        decision?.decision ?: AuthorizationDecision.MALFORMED_STATE,
                    )
                    return START_NOT_STICKY
                }
                // These are set before arming because armAuthorizationEnforcer reads them; on an
                // arming failure rejectStartAuthorization sees the matching generation and
                // completes the attempt in full.
                activeStartGeneration = generationId
                activeAuthorizationRevision = authorizationRevision
                terminalAuthorizationRevision = 0L
                activeQualification = qualification
                val deadlineArmed = armAuthorizationEnforcer()
                if (!deadlineArmed) {
                    rejectStartAuthorization(
                        intent,
                        generationId,
                        startId,
                        AuthorizationDecision.EXPIRED,
                    )
                    return START_NOT_STICKY
                }
                // tunnelGeneration is bumped only after every check has passed, so a rejected
                // START does not abandon the tunnel that is already running.
                val generation = tunnelGeneration.incrementAndGet()
                activeCommandGeneration.set(generationId)
                shutdownComplete = false
                isServiceStarting = true
                // A payload path wins over the inline extra; a file that cannot be read yields
                // null and is reported below as "No config provided".
                val config = readTextPayload(intent, EXTRA_CONFIG, EXTRA_CONFIG_PATH)
                val loopbackLogin = LoopbackProxyLogin.create(
                    intent.getStringExtra(EXTRA_SOCKS_USER),
                    intent.getStringExtra(EXTRA_SOCKS_PASS),
                )

                intent.getStringExtra(EXTRA_NOTIFICATION_TITLE)?.let { notificationTitle = it }
                // Null or empty lists keep the previous DNS servers and probe URLs of this
                // instance.
                intent.getStringArrayListExtra(EXTRA_DNS_SERVERS)?.let {
                    if (it.isNotEmpty()) dnsServers = it
                }
                intent.getStringArrayListExtra(EXTRA_PROBE_URLS)?.let {
                    if (it.isNotEmpty()) probeUrls = it
                }
                // Disallowed packages and excluded routes are reset on each START, so a START
                // without them clears those from a previous run.
                disallowedPackages = intent.getStringArrayListExtra(EXTRA_DISALLOWED_PACKAGES) ?: emptyList()
                excludedRouteCidrs =
                    readStringListPayload(
                        intent,
                        EXTRA_EXCLUDED_ROUTE_CIDRS,
                        EXTRA_EXCLUDED_ROUTE_CIDRS_PATH,
                    )

                // The config and login are kept for interruptQualificationRuntime before the start
                // begins.
                if (config != null && loopbackLogin != null) {
                    activeRuntimeConfig = config
                    activeLoopbackLogin = loopbackLogin
                    startTunnel(
                        config, loopbackLogin, generation, generationId, startId,
                        qualificationRuntimeFence.issue(),
                    )
                } else {
                    NativeLogger.e(
                        TAG,
                        if (config == null) "No config provided" else "No loopback proxy credentials provided",
                    )
                    // The foreground notification is required before stopping; failStartup runs on
                    // a thread because it may block for up to 5 s on the predecessor.
                    startVpnForeground(buildNotification("Disconnecting...", false))
                    Thread { failStartup(generation, generationId, startId) }.apply {
                        name = "xray-startup-failure-$generation"
                    }.start()
                }
            }
            // Both actions invalidate probes and go through requestStop with the command
            // generation taken from the intent.
            ACTION_FORCE_STOP, ACTION_STOP -> {
                if (intent!!.action == ACTION_FORCE_STOP) {
                    NativeLogger.i(TAG, "Hard stop requested; starting fenced native teardown")
                }
                qualificationProbeFence.invalidate()
                val generationId = readCommandGeneration(intent)
                requestStop(startId, generationId = generationId)
            }
            else -> {
                // Covers a system restart with a null intent and any unrecognised action;
                // cleanupResources false only suppresses the "disconnecting" broadcast, as
                // stopTunnel still cleans up.
                qualificationProbeFence.invalidate()
                NativeLogger.w(TAG, "Service restarted without intent; broadcasting disconnected")
                requestStop(startId, false, readCommandGeneration(intent))
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Fences authorization, stops the deadline enforcer and bumps tunnelGeneration so running work
     * abandons its task. The teardown runs on its own thread, while the authorization fence is
     * written synchronously on the caller's thread.
     */
    private fun requestStop(
        startId: Int? = null,
        cleanupResources: Boolean = true,
        generationId: Long,
    ) {
        qualificationProbeFence.invalidate()
        fenceAuthorization(generationId)
        stopAuthorizationEnforcer()
        val generation = tunnelGeneration.incrementAndGet()
        activeCommandGeneration.set(generationId)
        isServiceStarting = false
        // The "disconnecting" status is published before teardown starts, so observers see it
        // before "disconnected".
        if (cleanupResources) broadcastStatus("disconnecting", generationId)
        Thread { stopTunnel(generation, startId, generationId) }.apply {
            name = "xray-stop-$generation"
        }.start()
    }
    /**
     * Shows the foreground notification and broadcasts "connecting" on the calling thread, then
     * runs doStartTunnel on a worker thread named after the generation.
     */
    private fun startTunnel(
        config: String,
        loopbackLogin: LoopbackProxyLogin,
        generation: Long,
        generationId: Long,
        startId: Int,
        qualificationGeneration: Long,
    ) {
        startVpnForeground(buildNotification("Connecting...", false))
        broadcastStatus("connecting", generationId)

        // Run on a background thread to avoid blocking the main looper.
        Thread {
            // Any Throwable from a current generation, including rethrown LinkageErrors and
            // missing geo data, ends in failStartup; a stale start's exception is dropped.
            try {
                doStartTunnel(
                    config,
                    loopbackLogin,
                    generation,
                    generationId,
                    startId,
                    qualificationGeneration,
                )
            } catch (e: Throwable) {
                if (!isCurrentGeneration(generation)) return@Thread
                NativeLogger.e(TAG, "Failed to start tunnel", Exception(e))
                failStartup(generation, generationId, startId)
            }
        }.apply { name = "xray-start-$generation" }.start()
    }

    /**
     * When no generationId is passed, the default is the active command generation, or
     * tunnelGeneration + 1 when none is set.
     */
    private fun stopTunnel(
        generation: Long,
        startId: Int? = null,
        generationId: Long =
            if (activeCommandGeneration.get() > 0L) activeCommandGeneration.get()
            else tunnelGeneration.get() + 1L,
    ) {
        if (!awaitPredecessorTeardown(generation, "tunnel stop")) return
        synchronized(resourceLock) {
            if (!isCurrentGeneration(generation)) return
            // A false cleanup result means the process is being terminated or the bridge did not
            // stop in time, so nothing is finalized.
            if (!cleanup()) return
            if (!isCurrentGeneration(generation)) return
            finalizeTerminalOnMain(generation, generationId, "disconnected", startId)
        }
    }

    /**
     * Same sequence as stopTunnel, but the probe fence is invalidated first and the terminal
     * status is "error".
     */
    private fun failStartup(generation: Long, generationId: Long, startId: Int) {
        qualificationProbeFence.invalidate()
        if (!awaitPredecessorTeardown(generation, "startup cleanup")) return
        synchronized(resourceLock) {
            if (!isCurrentGeneration(generation)) return
            if (!cleanup()) return
            if (!isCurrentGeneration(generation)) return
            finalizeTerminalOnMain(generation, generationId, "error", startId)
        }
    }

    /**
     * Diagnostic only: after a 1 s pause, each probe URL is fetched through the SOCKS inbound
     * directly, bypassing the TUN, and the outcome is logged. It is skipped when
     * HttpWorkarounds.shouldApplyWorkaround reports true, and no result changes state.
     */
    private fun runConnectivityTest() {
        // Skipped on Samsung devices
        if (HttpWorkarounds.shouldApplyWorkaround()) {
            NativeLogger.i(TAG, "[CONNECTIVITY TEST] skipped on Samsung Android ${android.os.Build.VERSION.RELEASE}")
            return
        }
        // Gives the freshly connected tunnel a moment before the first request.
        Thread.sleep(1000)

        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", SOCKS_PORT))
        for ((i, urlStr) in probeUrls.withIndex()) {
            try {
                val url = URL(urlStr)
                val conn = url.openConnection(proxy) as HttpURLConnection
                try {
                    HttpWorkarounds.applyConnectionClose(conn)
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    conn.instanceFollowRedirects = false
                    val code = conn.responseCode
                    // Accept ONLY 2xx as "tunnel healthy".
                    if (code in 200..299) {
                        NativeLogger.i(TAG, "[CONNECTIVITY TEST] probe ${i + 1}: HTTP $code")
                    } else {
                        NativeLogger.w(TAG, "[CONNECTIVITY TEST] probe ${i + 1}: REJECTED HTTP $code (only 2xx is healthy)")
                    }
                } catch (e: Exception) {
                    NativeLogger.w(TAG, "[CONNECTIVITY TEST] probe ${i + 1} failed: ${e.javaClass.simpleName}")
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // The outer catch covers malformed URLs and openConnection failures; the inner one
                // covers request failures and still disconnects.
                NativeLogger.w(TAG, "[CONNECTIVITY TEST] probe ${i + 1} connection failed: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Runs on the main looper through postIfCurrent with this generation. If authorization has
     * changed since the start, the tunnel is stopped instead of reported connected; otherwise it
     * records the connect time, clears the starting flag and shows the notification with the
     * Disconnect action.
     */
    private fun finalizeConnectedOnMain(generation: Long, generationId: Long) {
        postIfCurrent(generation, tunnelGeneration::get, mainPoster()) {
            if (!authorizationIsCurrent()) {
                NativeLogger.w(TAG, "Authorization changed during Xray startup")
                requestStop(generationId = generationId)
                return@postIfCurrent
            }
            NativeLogger.i(TAG, "Tunnel started successfully")
            connectedAtElapsed = SystemClock.elapsedRealtime()
            isServiceStarting = false
            updateNotification("Connected", true)
            // Rechecked so the connected witness and broadcast are skipped if a stop bumped the
            // generation while this task ran.
            if (isCurrentGeneration(generation)) {
                publishQualificationConnected()
                broadcastStatus("connected", generationId, tunPayloadProven = true)
            }
        }
    }

    /**
     * Runs on the main looper. The qualification terminal witness is journaled before
     * completeAuthorizationAttempt clears activeQualification, because that witness needs the
     * attempt identity; then the status is broadcast, the notification removed and the service
     * stopped.
     */
    private fun finalizeTerminalOnMain(
        generation: Long,
        generationId: Long,
        status: String,
        startId: Int? = null,
    ) {
        postIfCurrent(generation, tunnelGeneration::get, mainPoster()) {
            isServiceStarting = false
            stopAuthorizationEnforcer()
            publishQualificationTerminal(status)
            completeAuthorizationAttempt()
            broadcastStatus(status, generationId)
            if (isCurrentGeneration(generation)) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                if (isCurrentGeneration(generation)) {
                    // Marking completion before stopping tells onDestroy that no
                    // destroyed-instance cleanup is needed.
                    shutdownComplete = true
                    if (startId != null) stopSelfResult(startId) else stopSelf()
                }
            }
        }
    }

    /**
     * False when there is no active attempt or the store throws; otherwise it is the store's
     * verdict for the current generation and revision.
     */
    private fun authorizationIsCurrent(): Boolean {
        val generation = activeStartGeneration
        val revision = activeAuthorizationRevision
        return generation > 0 && revision > 0 &&
            runCatching {
                TunnelAuthorizationStore.checkAttempt(
                    this, TunnelEngine.XRAY, generation, revision,
                ).isAuthorized
            }.getOrDefault(false)
    }

    /**
     * Replaces any running enforcer with one bound to the current attempt. Its callback acts only
     * while that same attempt is still active, records any higher revision and requests a stop.
     * Arming succeeds only when enforcer.start reports authorized; otherwise the resolved
     * revocation revision is kept and the enforcer is stopped.
     */
    private fun armAuthorizationEnforcer(): Boolean {
        stopAuthorizationEnforcer()
        val generation = activeStartGeneration
        val revision = activeAuthorizationRevision
        if (generation <= 0L || revision <= 0L) return false
        val enforcer = DeadlineEnforcer(
            this, TunnelEngine.XRAY, generation, revision,
        ) { commandGeneration, decision, terminalRevision ->
            if (
                activeStartGeneration == generation &&
                activeAuthorizationRevision == revision
            ) {
                NativeLogger.w(TAG, "Stopping Xray after authorization ${decision.reason}")
                // Only a revision newer than the armed one is recorded, so the terminal witness
                // never goes back to an older revision.
                if (terminalRevision > revision) {
                    terminalAuthorizationRevision = terminalRevision
                }
                // The larger of the current and the enforcer's command generation is used, so the
                // stop is not tagged older than commands already seen.
                requestStop(generationId = maxOf(activeCommandGeneration.get(), commandGeneration))
            }
        }
        authorizationEnforcer = enforcer
        val nextDeadline = runCatching { enforcer.start() }.getOrNull()
        if (nextDeadline?.isAuthorized == true) {
            armOwnerLeaseEnforcer(generation, revision)
            return true
        }
        // A failed or throwing start yields null and leaves terminalAuthorizationRevision
        // unchanged.
        if (nextDeadline != null) {
            terminalAuthorizationRevision = RevocationDeadlineResolver.resolveDeadline(
                revision, nextDeadline,
            )
        }
        enforcer.stop()
        authorizationEnforcer = null
        return false
    }

    private fun armOwnerLeaseEnforcer(generation: Long, revision: Long) {}

    private fun stopAuthorizationEnforcer() {
        authorizationEnforcer?.stop()
        authorizationEnforcer = null
    }

    /**
     * Clears attempt state only when the store confirms the engine stop; on failure the active
     * fields stay as they were.
     */
    private fun completeAuthorizationAttempt() {
        val generation = activeStartGeneration
        if (generation <= 0L) return
        val decision = runCatching {
            TunnelAuthorizationStore.stopEngine(this, TunnelEngine.XRAY, generation)
        }.getOrNull()
        if (decision?.isAuthorized == true) {
            activeStartGeneration = 0L
            activeAuthorizationRevision = 0L
            terminalAuthorizationRevision = 0L
            activeRuntimeConfig = null
            activeLoopbackLogin = null
            activeQualification = null
            activeQualificationProof = null
        } else {
            NativeLogger.e(TAG, "Failed to complete Xray authorization attempt")
        }
    }

    /**
     * Skipped when there is no active attempt or no positive command generation; otherwise the
     * store is fenced at the larger of the two generations, and a failure is only logged.
     */
    private fun fenceAuthorization(generationId: Long) {
        val generation = activeStartGeneration
        if (generationId <= 0L || generation <= 0L) return
        runCatching {
            TunnelAuthorizationStore.startEngine(
                this,
                TunnelEngine.XRAY,
                maxOf(generationId, generation),
            )
        }.onFailure {
            NativeLogger.e(TAG, "Failed to fence Xray authorization")
        }
    }

    /**
     * Undoes a START that failed authorization: invalidates probes, stops the enforcer, deletes
     * payload files, journals an "invalid" terminal witness and broadcasts "error". An idle
     * service then enters the foreground and stops, as a startForegroundService start requires.
     */
    private fun rejectStartAuthorization(
        intent: Intent,
        generationId: Long,
        startId: Int,
        decision: AuthorizationDecision,
    ) {
        qualificationProbeFence.invalidate()
        stopAuthorizationEnforcer()
        ConfigFiles.deletePayload(this, intent.getStringExtra(EXTRA_CONFIG_PATH))
        ConfigFiles.deletePayload(this, intent.getStringExtra(EXTRA_EXCLUDED_ROUTE_CIDRS_PATH))
        NativeLogger.w(TAG, "Rejected Xray start: ${decision.reason}")
        publishQualificationTerminal("invalid")
        // Full completion only when the rejected start is the active attempt (as after an arming
        // failure); otherwise only that generation is stopped in the store, leaving a running
        // attempt intact.
        if (activeStartGeneration == generationId) completeAuthorizationAttempt()
        else runCatching {
            TunnelAuthorizationStore.stopEngine(this, TunnelEngine.XRAY, generationId)
        }
        broadcastStatus("error", generationId)
        if (!isOurServiceRunning && !isServiceStarting) {
            // The START came through startForegroundService: the foreground comes before the stop.
            startVpnForeground(buildNotification("Disconnecting...", false))
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelfResult(startId)
        }
    }

    private fun broadcastStatus(
        status: String,
        generation: Long,
        tunPayloadProven: Boolean = false,
    ) {
        // The persisted status is written before the broadcast, so a receiver reading
        // ProcessStateStore sees at least this status.
        ProcessStateStore.publishStatus(this, TunnelEngine.XRAY, status, generation)
        val intent = Intent(STATUS_BROADCAST).apply {
            setPackage(packageName)
            putExtra(EXTRA_STATUS, status)
            // The literal key is the same as EXTRA_GENERATION; the broadcast is limited to this
            // app's package.
            putExtra("generation", generation)
            if (tunPayloadProven) putExtra(EXTRA_TUN_PAYLOAD_PROVEN, true)
        }
        sendBroadcast(intent)
    }

    /**
     * A new main-looper Handler is created per post.
     */
    private fun mainPoster(): (Runnable) -> Unit =
        { task -> Handler(Looper.getMainLooper()).post(task) }

    /**
     * Also used as the bridge's fatal callback; it clears the running flag right away but
     * broadcasts "disconnected" only when a positive command generation is known.
     */
    internal fun publishFatalDisconnect() {
        isOurServiceRunning = false
        val generation = activeCommandGeneration.get()
        if (generation <= 0L) return
        broadcastStatus("disconnected", generation)
    }

    private fun terminateForUnsafeLifecycle(message: String) {
        NativeLogger.e(TAG, "$message; terminating VPN process")
        publishFatalDisconnect()
        // Kills the process immediately; the status broadcast just before is the last signal
        // observers receive from it.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    // ── Xray SOCKS5 ready check ────────────────────────────────────────────

    private fun waitForSocksReady(generation: Long): Boolean {
        // The loop compares by subtraction, so it keeps working even if the deadline value
        // overflows. Each round checks under the lock that Xray still runs (a stopped core fails
        // at once), then tries a TCP connect to SOCKS_PORT.
        val deadline = SystemClock.elapsedRealtime() + SOCKS_READY_TIMEOUT_MS
        while (SystemClock.elapsedRealtime() - deadline < 0) {
            var running = false
            if (!runResourceStage(generation) { running = isXrayRunningSafely("SOCKS readiness") }) {
                return false
            }
            if (!running) {
                NativeLogger.e(TAG, "Xray is not running (getXrayState=false)")
                return false
            }
            try {
                // The socket is closed right after connecting; only a successful connect matters.
                Socket("127.0.0.1", SOCKS_PORT).use { return true }
            } catch (_: ConnectException) {
                // Not ready yet — connection refused
            } catch (e: Exception) {
                NativeLogger.w(TAG, "Unexpected error checking SOCKS port: ${e.javaClass.simpleName}")
            }
            Thread.sleep(SOCKS_POLL_INTERVAL_MS)
            // Stale generations end the wait after the sleep instead of waiting out the deadline.
            if (!isCurrentGeneration(generation)) return false
        }
        return false
    }

    // ── hev-socks5-tunnel config ──────────────────────────────────────────

    /**
     * Build hev-socks5-tunnel YAML config.
     * Routes all TUN traffic to Xray's SOCKS5 inbound on 127.0.0.1:10807.
     */
    private fun buildTProxyConfig(loopbackLogin: LoopbackProxyLogin): String {
        // Keys start at column 0, so trimIndent only trims the leading and trailing blank lines;
        // the login line is inserted verbatim from toDisplayString under the socks5 block.
        return """
tunnel:
  mtu: $TUN_MTU
  ipv4: 172.19.0.2

socks5:
  port: $SOCKS_PORT
  address: 127.0.0.1
  udp: udp
${loopbackLogin.toDisplayString()}

misc:
  task-stack-size: 86016
  connect-timeout: 10000
  tcp-read-write-timeout: 300000
  udp-read-write-timeout: 60000
  log-level: warning
""".trimIndent()
    }

    // ── Copy geo assets ────────────────────────────────────────────────────

    private fun copyGeoAssets() {
        // A file already in filesDir is never copied again; missing ones are looked up at three
        // asset paths in order, and a failure to find one throws.
        for (file in listOf("geoip.dat", "geosite.dat")) {
            val dest = File(filesDir, file)
            if (dest.exists()) continue
            // Paths are tried in order and the first that opens is copied; open or copy failures
            // fall through to the next path.
            val assetPaths = listOf(file, "dat/$file", "flutter_assets/assets/dat/$file")
            var copied = false
            for (assetPath in assetPaths) {
                try {
                    assets.open(assetPath).use { input ->
                        FileOutputStream(dest).use { output ->
                            input.copyTo(output)
                        }
                    }
                    NativeLogger.i(TAG, "Copied $file from assets/$assetPath")
                    copied = true
                    break
                } catch (_: Exception) {
                    // Try next path
                }
            }
            if (!copied) {
                throw RuntimeException("Failed to copy $file — not found in any asset path")
            }
        }
    }

    // ── Cleanup ────────────────────────────────────────────────────────────

    private fun cleanup(): Boolean {
        // Must be called under resourceLock. It stops stats, clears both loopback logins, stops
        // the bridge, closes the TUN, stops Xray and then waits up to 200 ms in 25 ms steps (about
        // 8 polls) for it to exit. With nothing running it returns true; an unconfirmed Xray stop
        // kills the process.
        resetBridgeStats()
        val proxyAuthenticator = LoopbackProxyAuthenticator.instance
        proxyAuthenticator.clearCredentials(SOCKS_PORT)
        proxyAuthenticator.clearCredentials(PROBE_SOCKS_PORT)
        if (tun2socksRunning) {
            NativeLogger.i(TAG, "Stopping hev-socks5-tunnel with deadline...")
            // A bridge that does not stop within its deadline returns false without touching the
            // TUN or Xray, leaving tun2socksRunning set for a later attempt.
            if (!TunnelBridge.stopWithDeadline(
                    TAG,
                    hevBridgeLease,
                    this::publishFatalDisconnect,
                )
            ) return false
            tun2socksRunning = false
            hevBridgeLease = null
        }
        // The field is cleared before closing, so a concurrent reader never sees a descriptor that
        // is being closed.
        val closingTun = tunFd
        tunFd = null
        try {
            closingTun?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    NativeLogger.w(TAG, "Error closing TUN fd", e)
                }
            }
        } finally {
            // The running flag is cleared even when closing the descriptor fails.
            isOurServiceRunning = false
        }
        // Any error from the stop call marks the engine as not stopped, which leads to process
        // termination below even if the core later reports stopped.
        var engineStopped = true
        if (isXrayRunningSafely("cleanup")) {
            try {
                NativeLogger.i(TAG, "Stopping Xray...")
                Vpnlib.xrayStop()
            } catch (e: LinkageError) {
                engineStopped = false
                NativeLogger.e(TAG, "LibXray JNI unavailable while stopping Xray", e)
            } catch (e: Exception) {
                engineStopped = false
                NativeLogger.w(TAG, "Error stopping Xray", e)
            }
        }
        val deadline = SystemClock.elapsedRealtime() + 200L
        while (isXrayRunningSafely("port release poll") && SystemClock.elapsedRealtime() < deadline) {
            try {
                Thread.sleep(25L)
            } catch (_: InterruptedException) {
                // An interrupt ends the wait early and keeps the interrupt flag set for the
                // caller.
                Thread.currentThread().interrupt()
                break
            }
        }
        // Uses the strict check, where a native error counts as not stopped.
        val stopped = confirmXrayStopped()
        if (engineStopped && stopped) return true
        terminateForUnsafeLifecycle("Xray cleanup could not be confirmed")
        return false
    }

    /**
     * Maps every native failure to false, which suits readiness checks; cleanup confirmation uses
     * confirmXrayStopped instead, where errors fail the check.
     */
    private fun isXrayRunningSafely(context: String): Boolean = try {
        Vpnlib.xrayIsRunning()
    } catch (error: LinkageError) {
        NativeLogger.e(TAG, "LibXray JNI unavailable during $context", error)
        false
    } catch (error: Exception) {
        NativeLogger.w(TAG, "Unable to read Xray running state during $context", error)
        false
    }

    /**
     * Stricter than isXrayRunningSafely: it returns true only when the core positively reports not
     * running.
     */
    private fun confirmXrayStopped(): Boolean = try {
        if (Vpnlib.xrayIsRunning()) {
            NativeLogger.e(TAG, "Xray remained running after cleanup")
            false
        } else {
            true
        }
    } catch (error: LinkageError) {
        NativeLogger.e(TAG, "LibXray JNI unavailable while confirming cleanup", error)
        false
    } catch (error: Exception) {
        NativeLogger.e(TAG, "Unable to confirm Xray cleanup", error)
        false
    }

    /**
     * Publishes zero counters flagged false whenever getBridgeStats returns null, so the store
     * always gets a stats entry for the generation.
     */
    private fun publishBridgeStats(generationId: Long) {
        ProcessStateStore.publishStats(
            this,
            TunnelEngine.XRAY,
            generationId,
            getBridgeStats(generationId)
                ?: TrafficCounters.ZERO.toMap(generationId, false),
        )
    }

    /**
     * Journals a terminal qualification witness with the given status. It does nothing when there
     * is no qualification, no active attempt, no boot count or no fresh physical network.
     */
    private fun publishQualificationTerminal(status: String) {

        val qualification = activeQualification ?: return

        val authorizationGeneration = activeStartGeneration

        // The larger revision is used, so a revocation seen by the enforcer is recorded in the
        // witness.
        val authorizationRevision = maxOf(activeAuthorizationRevision, terminalAuthorizationRevision)

        if (authorizationGeneration <= 0L || authorizationRevision <= 0L) return

        val snapshot = captureClockSnapshot(this)
        val bootCount = snapshot.bootCount?.toLong() ?: return

        val physicalNetwork =
            QualificationStore.loadFresh(
                context = this,
                elapsedRealtimeMs = snapshot.elapsedRealtimeMs,
                bootCount = bootCount,
            ) ?: return

        // Evaluated at journaling time; after a successful cleanup every part is false.
        val ownerRunning =
            tunFd != null || tun2socksRunning || isOurServiceRunning ||
                isXrayRunningSafely("qualification teardown")

        val witness =

            DeviceLabQualificationWitness.journalTerminal(

                qualification,

                physicalNetwork,

                TunnelEngine.XRAY.toEvidenceName(),

                authorizationGeneration,

                authorizationRevision,

                status,

                ownerRunning,

                ownerRunning,

                0L,

                0L,
                snapshot.elapsedRealtimeMs,
                bootCount,
            ) ?: return

        // The save result is not used, so a failed journal does not block the terminal finalize.
        DeviceLabQualificationWitnessStore.saveWitness(this, witness)

    }

    /**
     * Rejects unparsable or non-Xray requests, passes INTERRUPT_CONNECTION to the restart path and
     * handles other actions by broadcasting fault generations. Every path replies through the
     * result receiver, and an idle service stops afterwards.
     */
    private fun handleQualificationLifecycleAction(command: Intent, startId: Int) {
        val resultReceiver = QualificationLifecycleActionRequest.getResultReceiver(command)
        val storedGeneration =
            command.getLongExtra(
                "com.dalvovik.bratvpn.device_lab.observation_generation",
                0L,
            )
        val request = runCatching { QualificationLifecycleActionRequest.fromIntent(command) }.getOrNull()
        if (request == null || request.engine != "xray") {
            QualificationLifecycleActionRequest.sendResult(
                resultReceiver,
                request?.generation ?: storedGeneration,
                false,
            )
            if (!isOurServiceRunning && !isServiceStarting) stopSelfResult(startId)
            return
        }
        if (request.action == LifecycleAction.INTERRUPT_CONNECTION) {
            interruptQualificationRuntime(request, resultReceiver, startId)
            return
        }
        // Success is recorded in LifecycleCache only when the injection itself was verified.
        val injected = injectQualificationCallbacks(request) && recordQualificationLifecycleSuccess(request)
        QualificationLifecycleActionRequest.sendResult(resultReceiver, request.generation, injected)
        if (!isOurServiceRunning && !isServiceStarting) stopSelfResult(startId)
    }

    /**
     * Checks the boundary, asks FaultPlanner which generations to use and snapshots the attempt,
     * persisted owner generation and live snapshot. It then broadcasts "connected" for each
     * planned generation and succeeds only if the boundary still matches and all three snapshots
     * are unchanged afterwards.
     */
    private fun injectQualificationCallbacks(request: QualificationLifecycleActionRequest): Boolean {
        val before = currentQualificationPhysicalNetwork() ?: return false
        if (!qualificationBoundaryIsCurrent(request.boundary, before, requireNetworkStarted = true, requireOwnerRunning = true)) {
            return false
        }
        // A null plan means the action has no fault to inject, and the request is rejected.
        val generations = FaultPlanner.planFaults(request.action, request.generation) ?: return false
        val attempt = qualificationAttemptSnapshot() ?: return false
        val ownerGeneration = runCatching { VpnGenerationFiles.readGeneration(this, GENERATION_OWNER) }.getOrNull() ?: return false
        val liveSnapshot = ProcessStateStore.loadLiveSnapshot(this) ?: return false
        for (generationValue in generations) {
            broadcastStatus("connected", generationValue.toLong())
        }
        val after = currentQualificationPhysicalNetwork() ?: return false
        return qualificationBoundaryIsCurrent(
            request.boundary,
            after,
            requireNetworkStarted = true,
            requireOwnerRunning = true,
        ) &&
            qualificationAttemptSnapshot() == attempt &&
            runCatching { VpnGenerationFiles.readGeneration(this, GENERATION_OWNER) }.getOrNull() == ownerGeneration &&
            ProcessStateStore.loadLiveSnapshot(this) == liveSnapshot
    }

    /**
     * Restarts the runtime in place with the stored config and login. tunnelGeneration is kept, so
     * doStartTunnel's cleanup stage first tears down the running core and bridge, and a new
     * qualification generation makes the old monitor loop exit. The reply is sent from the main
     * looper once the restart has finished or failed.
     */
    private fun interruptQualificationRuntime(
        request: QualificationLifecycleActionRequest,
        resultReceiver: ResultReceiver?,
        startId: Int,
    ) {
        val before = currentQualificationPhysicalNetwork()
        val configuredRuntime = activeRuntimeConfig
        val configuredLoopback = activeLoopbackLogin
        if (before == null || configuredRuntime == null || configuredLoopback == null) {
            QualificationLifecycleActionRequest.sendResult(resultReceiver, request.generation, false)
            if (!isOurServiceRunning && !isServiceStarting) stopSelfResult(startId)
            return
        }
        if (!qualificationBoundaryIsCurrent(request.boundary, before, requireNetworkStarted = true, requireOwnerRunning = true)) {
            QualificationLifecycleActionRequest.sendResult(resultReceiver, request.generation, false)
            if (!isOurServiceRunning && !isServiceStarting) stopSelfResult(startId)
            return
        }
        val attempt = qualificationAttemptSnapshot()
        val ownerGeneration = runCatching { VpnGenerationFiles.readGeneration(this, GENERATION_OWNER) }.getOrNull()
        // On this path the reply is sent without the idle stopSelfResult that the other rejections
        // call.
        if (attempt == null || ownerGeneration == null) {
            QualificationLifecycleActionRequest.sendResult(resultReceiver, request.generation, false)
            return
        }
        qualificationProbeFence.invalidate()
        activeQualificationProof = null
        // Marks the service as starting, so qualificationOwnerIsReady reports false until
        // finalizeConnectedOnMain clears it.
        isServiceStarting = true
        val generation = tunnelGeneration.get()
        val qualificationGeneration = qualificationRuntimeFence.issue()
        val commandGeneration = activeCommandGeneration.get()
        updateNotification("Reconnecting...", false)
        broadcastStatus("connecting", commandGeneration)
        Thread {
            try {
                doStartTunnel(
                    configuredRuntime,
                    configuredLoopback,
                    generation,
                    commandGeneration,
                    startId,
                    qualificationGeneration,
                )
            } catch (error: Throwable) {
                if (isCurrentGeneration(generation)) {
                    NativeLogger.e(TAG, XrayStartupResultParser.recoveryFailureReason(error))
                    failStartup(generation, commandGeneration, startId)
                }
            }
            // Posted after doStartTunnel returns, so acceptance reflects the connected finalize,
            // which was posted earlier on the same looper.
            Handler(Looper.getMainLooper()).post {
                val after = currentQualificationPhysicalNetwork()
                // Acceptance requires the same attempt and owner generation as before the restart,
                // a current boundary and a successfully journaled connected witness before the
                // success is recorded.
                val requestAccepted =
                    after != null &&
                        qualificationRuntimeFence.isCurrent(qualificationGeneration) &&
                        qualificationBoundaryIsCurrent(request.boundary, after, requireNetworkStarted = true, requireOwnerRunning = true) &&
                        qualificationAttemptSnapshot() == attempt &&
                        runCatching { VpnGenerationFiles.readGeneration(this, GENERATION_OWNER) }.getOrNull() == ownerGeneration &&
                    publishQualificationConnected() &&
                        recordQualificationLifecycleSuccess(request)
                QualificationLifecycleActionRequest.sendResult(resultReceiver, request.generation, requestAccepted)
                if (!isOurServiceRunning && !isServiceStarting) stopSelfResult(startId)
            }
        }.apply { name = "xray-qualification-recovery-${request.generation}" }.start()
    }

    private fun recordQualificationLifecycleSuccess(request: QualificationLifecycleActionRequest): Boolean {
        val snapshot = captureClockSnapshot(this)
        // Without a fresh physical network there is no epoch to record, and the request is
        // reported as not recorded.
        val networkEpoch = currentQualificationPhysicalNetwork()?.snapshot?.epoch ?: return false
        return LifecycleCache.recordQualificationLifecycleRequest(this, request, true, snapshot.elapsedRealtimeMs, networkEpoch)
    }

    /**
     * Issues a probe token for the request generation and runs ReachabilityProbe on a worker
     * thread, which checks currency and bridge readiness through the supplied callbacks. The
     * result is completed on the main looper.
     */
    private fun handleQualificationProbe(intent: Intent, startId: Int) {
        val resultReceiver = DeviceLabQualificationProbeRequest.getResultReceiver(intent)
        val request = try { DeviceLabQualificationProbeRequest.fromIntent(intent) } catch (_: IllegalArgumentException) { null }
        if (request == null || request.engine != "xray") {
            runCatching { DeviceLabQualificationProbeRequest.sendResult(resultReceiver, request?.generation ?: 0L, false) }
            if (!isOurServiceRunning && !isServiceStarting) stopSelfResult(startId)
            return
        }
        // The tunnel generation is captured now, so a stop or new start during the probe makes the
        // request stale.
        val generation = tunnelGeneration.get()
        val token = qualificationProbeFence.issue(request.generation)
        Thread {
            val probeResult =
                ReachabilityProbe.probe(
                    request = request,
                    engine = TunnelEngine.XRAY,
                    path = ProbePackage.PACKAGE_TUN,
                    readTraffic = { readQualificationTraffic() },
                    isCurrent = { qualificationRequestIsCurrent(request, token, generation) },
                    isStructurallyReady = { isCurrentGeneration(generation) && isBridgeStructurallyReady() },
                )
            Handler(Looper.getMainLooper()).post {
                completeQualificationProbe(request, token, generation, probeResult, resultReceiver, startId)
            }
        }.apply {
            name = "xray-qualification-${request.generation}"
        }.start()
    }

    private fun completeQualificationProbe(
        request: DeviceLabQualificationProbeRequest,
        token: ProbeToken,
        generation: Long,
        probeResult: QualificationProbeResult,
        resultReceiver: ResultReceiver?,
        startId: Int,
    ) {
        // A proof is stored only for a successful probe whose request is still current, and it is
        // dropped again if the connected witness cannot be journaled.
        var published = probeResult.success &&
            qualificationRequestIsCurrent(request, token, generation)
        if (published) {
            activeQualificationProof =
                NativeQualificationProof(
                    generation = request.generation,
                    authRevision = request.accountBoundaryRevision,
                    networkEpoch = request.networkEpoch,
                    observedElapsedRealtimeMs = SystemClock.elapsedRealtime(),
                    result = probeResult,
                )
            published = publishQualificationConnected()
            if (!published) activeQualificationProof = null
        }
        // The token is consumed even when nothing was published, so each token yields at most one
        // accepted reply.
        val accepted = qualificationProbeFence.consume(token) && published
        runCatching {
            DeviceLabQualificationProbeRequest.sendResult(
                resultReceiver,
                request.generation,
                accepted,
            )
        }
        if (!isOurServiceRunning && !isServiceStarting) stopSelfResult(startId)
    }

    /**
     * Journals a connected witness from the current owner, bridge and network state. A stored
     * proof is used only while it matches the active attempt, current network epoch and time; a
     * stale one is cleared. Traffic comes from the proof, else from bridge stats, else 0.
     */
    private fun publishQualificationConnected(): Boolean {
        val qualification = activeQualification ?: return false
        val snapshot = captureClockSnapshot(this)
        val bootCount = snapshot.bootCount?.toLong() ?: return false
        val physicalNetwork =
            QualificationStore.loadFresh(
                context = this,
                elapsedRealtimeMs = snapshot.elapsedRealtimeMs,
                bootCount = bootCount,
            ) ?: return false
        // Keyed by activeStartGeneration, which is the same command generation used for the bridge
        // baseline of a START.
        val bridge = getBridgeStats(activeStartGeneration)
        val proof =
            activeQualificationProof?.takeIf {
                it.matches(
                    activeStartGeneration,
                    activeAuthorizationRevision,
                    physicalNetwork.snapshot.epoch,
                    snapshot.elapsedRealtimeMs,
                )
            }
        if (activeQualificationProof != null && proof == null) {
            activeQualificationProof = null
        }
        val witness =
            DeviceLabQualificationWitness.journalConnected(
                qualification = qualification,
                physicalNetwork = physicalNetwork,
                engine = TunnelEngine.XRAY.toEvidenceName(),
                authorizationGeneration = activeStartGeneration,
                authorizationRevision = activeAuthorizationRevision,
                ownerProofPresent = isOurServiceRunning && tunFd != null,
                bridgeReady = isBridgeStructurallyReady(),
                protocolProbeSucceeded = proof?.result?.responded == true,
                controlPathEvidenceBound = ControlPathEvidence.isBound(proof),
                protocolEvidenceBound = proof?.result?.hostPublic == true,
                payloadEvidenceBound = proof?.result?.exitAddressMatched == true,
                nativeRxBytes = proof?.result?.rxBytes ?: (bridge?.get("rxBytes") as? Long ?: 0L),
                nativeTxBytes = proof?.result?.txBytes ?: (bridge?.get("txBytes") as? Long ?: 0L),
                observedElapsedRealtimeMs = snapshot.elapsedRealtimeMs,
                bootCount = bootCount,
            ) ?: return false
        // When saving fails, the call still succeeds if a proof exists and the stored witness
        // already matches it.
        if (DeviceLabQualificationWitnessStore.saveWitness(this, witness)) return true
        return proof != null && TunnelProofValidator.matches(
            DeviceLabQualificationWitnessStore.loadWitness(this),
            proof,
            qualification,
            physicalNetwork,
            TunnelEngine.XRAY,
            snapshot.elapsedRealtimeMs,
            bootCount,
        )
    }

    /**
     * Checks the in-memory identity first (token, engine, attempt, qualification, generation,
     * running and not starting, authorization) and reads the clock and store only when all of it
     * matches.
     */
    private fun qualificationRequestIsCurrent(
        request: DeviceLabQualificationProbeRequest, token: ProbeToken, generation: Long,
    ): Boolean {
        val identityCurrent =
            qualificationProbeFence.isCurrent(token) &&
                request.engine == "xray" &&
                request.generation == activeStartGeneration &&
                request.accountBoundaryRevision == activeAuthorizationRevision &&
                request.projection == activeQualification &&
                isCurrentGeneration(generation) && !isServiceStarting && isOurServiceRunning &&
                authorizationIsCurrent()
        if (!identityCurrent) return false
        val snapshot = captureClockSnapshot(this)
        val bootCount = snapshot.bootCount?.toLong() ?: return false
        val physicalNetwork =
            QualificationStore.loadFresh(
                context = this,
                elapsedRealtimeMs = snapshot.elapsedRealtimeMs,
                bootCount = bootCount,
            ) ?: return false
        return QualificationRequestGate.isCurrent(
            request, TunnelEngine.XRAY, activeStartGeneration, activeAuthorizationRevision,
            activeQualification, physicalNetwork.snapshot.epoch,
        )
    }

    /**
     * Accepted only while the physical network snapshot is not started and the owner is ready; it
     * voids probes and the stored proof, then journals an observation witness with the current
     * traffic, or zeros when none can be read.
     */
    private fun publishQualificationNetworkObservation(request: QualificationNetworkObservationRequest): Boolean {
        val qualification = activeQualification ?: return false
        val snapshot = captureClockSnapshot(this)
        val bootCount = snapshot.bootCount?.toLong() ?: return false
        val physicalNetwork =
            QualificationStore.loadFresh(
                context = this,
                elapsedRealtimeMs = snapshot.elapsedRealtimeMs,
                bootCount = bootCount,
            ) ?: return false
        if (!qualificationBoundaryIsCurrent(request, physicalNetwork, requireNetworkStarted = false, requireOwnerRunning = true) ||
            physicalNetwork.snapshot.started
        ) return false
        qualificationProbeFence.invalidate()
        activeQualificationProof = null
        val traffic = readQualificationTraffic() ?: NativeQualificationTrafficCounters(0L, 0L)
        val witness =
            DeviceLabQualificationWitness.journalObservation(
                qualification = qualification,
                physicalNetwork = physicalNetwork,
                engine = TunnelEngine.XRAY.toEvidenceName(),
                authorizationGeneration = activeStartGeneration,
                authorizationRevision = activeAuthorizationRevision,
                recoveryEligible = qualificationOwnerIsReady(),
                ownerProofPresent = qualificationOwnerIsReady(),
                nativeRxBytes = traffic.rxBytes,
                nativeTxBytes = traffic.txBytes,
                observedElapsedRealtimeMs = snapshot.elapsedRealtimeMs,
                bootCount = bootCount,
            ) ?: return false
        return DeviceLabQualificationWitnessStore.saveWitness(this, witness)
    }

    /**
     * Null when no boot count is available or QualificationStore has no fresh network for the
     * current time.
     */
    private fun currentQualificationPhysicalNetwork(): QualificationPhysicalNetwork? {
        val snapshot = captureClockSnapshot(this)
        val bootCount = snapshot.bootCount?.toLong() ?: return null
        return QualificationStore.loadFresh(
            context = this,
            elapsedRealtimeMs = snapshot.elapsedRealtimeMs,
            bootCount = bootCount,
        )
    }

    /**
     * Yields this engine's attempt entry only when the store confirms the active attempt is
     * authorized; any error gives null.
     */
    private fun qualificationAttemptSnapshot(): NativeTunnelAttempt? =
        runCatching {
            TunnelAuthorizationStore.checkAttempt(
                this,
                TunnelEngine.XRAY,
                activeStartGeneration,
                activeAuthorizationRevision,
            )
        }.getOrNull()?.takeIf { it.isAuthorized }?.state?.attempts?.get(TunnelEngine.XRAY)

    /**
     * Each flag makes its check optional; the matcher always also receives the current attempt
     * identity and a live authorization check.
     */
    private fun qualificationBoundaryIsCurrent(
        request: QualificationNetworkObservationRequest,
        physicalNetwork: QualificationPhysicalNetwork,
        requireNetworkStarted: Boolean,
        requireOwnerRunning: Boolean,
    ): Boolean =
        (!requireNetworkStarted || physicalNetwork.snapshot.started) &&
            (!requireOwnerRunning || qualificationOwnerIsReady()) &&
            QualificationMatcher.matchesQualification(
                request, TunnelEngine.XRAY,
                activeStartGeneration, activeAuthorizationRevision,
                activeQualification, physicalNetwork, authorizationIsCurrent(),
            )

    private fun qualificationOwnerIsReady(): Boolean =
        !isServiceStarting && isOurServiceRunning && isBridgeStructurallyReady()

    /**
     * Null when the bridge stats are unavailable, of the wrong type or negative, so callers can
     * tell missing traffic from zero traffic.
     */
    internal fun readQualificationTraffic(): NativeQualificationTrafficCounters? {
        val bridge = getBridgeStats(activeStartGeneration)
        val rxBytes = bridge?.get("rxBytes") as? Long
        val txBytes = bridge?.get("txBytes") as? Long
        if (rxBytes == null || txBytes == null || rxBytes < 0L || txBytes < 0L) return null
        return NativeQualificationTrafficCounters(rxBytes, txBytes)
    }

    private fun readTextPayload(intent: Intent, inlineExtra: String, pathExtra: String): String? {
        val path = intent.getStringExtra(pathExtra)
        // A path wins over the inline extra; a read failure yields null instead of falling back to
        // the inline value.
        return if (path != null) {
            try {
                ConfigFiles.readPayload(this, path)
            } catch (e: Exception) {
                NativeLogger.e(TAG, "Failed to read payload file for $pathExtra", e)
                null
            }
        } else {
            intent.getStringExtra(inlineExtra)
        }
    }

    private fun readStringListPayload(
        intent: Intent,
        inlineExtra: String,
        pathExtra: String,
    ): List<String> {
        val path = intent.getStringExtra(pathExtra)
        return if (path != null) {
            try {
                ConfigFiles.readLines(this, path)
            } catch (e: Exception) {
                NativeLogger.e(TAG, "Failed to read payload file for $pathExtra", e)
                emptyList()
            }
        } else {
            // Without a path, the inline list is used, or empty when absent.
            intent.getStringArrayListExtra(inlineExtra) ?: emptyList()
        }
    }

    // ── Notification ───────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        // Low importance keeps the ongoing notification silent; recreating an existing channel on
        // each onCreate is harmless.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "VPN Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows VPN connection status"
        }
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Builds the ongoing notification that opens MainActivity. The chronometer and Disconnect
     * action are added only when withStop is set and a connect time exists; the action carries a
     * freshly allocated command generation so it passes acceptExternalCommand.
     */
    private fun buildNotification(
        text: String,
        withStop: Boolean = false,
    ): Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val launchPendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(notificationTitle)
            .setContentText(text)
            .setSmallIcon(NotificationIcon.SMALL_ICON)
            .setOngoing(true)
            .setContentIntent(launchPendingIntent)

        // Ask framework to own elapsed-time rendering:
        // setUsesChronometer(true) + setWhen(startEpoch).
        if (withStop && connectedAtElapsed > 0L) {
            // The base is the wall-clock time of connecting: if the tunnel connected 90 s ago,
            // when is now minus 90000 ms, and the framework renders the elapsed time.
            builder.setUsesChronometer(true)
                .setWhen(System.currentTimeMillis() -
                    (SystemClock.elapsedRealtime() - connectedAtElapsed))

            val stopGeneration =
                runCatching { VpnGenerationFiles.nextValue(this) }.getOrElse { error ->
                    NativeLogger.e(TAG, "Unable to allocate notification stop generation", error)
                    0L
                }
            // When no generation can be allocated, the notification is shown without a Disconnect
            // action rather than with an untagged stop.
            if (stopGeneration > 0L) {
                val stopIntent = Intent(this, XrayService::class.java).apply {
                    action = ACTION_STOP
                    putExtra(EXTRA_GENERATION, stopGeneration)
                }
                // FLAG_UPDATE_CURRENT replaces the extra in the existing PendingIntent, so the
                // action always carries the most recently allocated generation.
                val stopPendingIntent = PendingIntent.getService(
                    this,
                    1,
                    stopIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                builder.addAction(
                    Notification.Action.Builder(
                        null,
                        "Disconnect",
                        stopPendingIntent
                    ).build()
                )
            }
        }

        return builder.build()
    }

    /**
     * Reposts under the same id, replacing the foreground notification in place.
     */
    private fun updateNotification(text: String, withStop: Boolean = false) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, buildNotification(text, withStop))
    }

    private fun startVpnForeground(notification: Notification) {
        // From API 34 a foreground service type must be given; older releases use ServiceCompat
        // with no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, 0)
        }
    }
}
