/*
 * Runs an Android VPN whose traffic flows from a TUN interface through the native
 * hev-socks5-tunnel bridge into a local SOCKS5 proxy served by the olcRTC transport, which is
 * driven by reflection. onStartCommand accepts START and STOP only after a persisted command
 * generation advances, and accepts START only after an authorization check. Each accepted command
 * moves the tunnel generation held by lifecycleGenerations, and every background stage re-checks
 * that generation under resourceLock, so a superseded thread quits without touching shared state.
 * Startup runs on its own thread in a fixed order: clear leftovers, start the transport, wait for
 * SOCKS and proxy readiness, establish the TUN, start the bridge, then start the watchdog and
 * bridge monitor. The RTC log callback, the network callback and the watchdog queue recoveries
 * that restart only the transport. Stop, revoke, destroy and failures all end in cleanupResources,
 * and the process is killed when teardown cannot be confirmed.
 */
package com.dalvovik.bratvpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.ResultReceiver
import android.os.SystemClock
import app.tunnel.AuthorizationDecision
import app.tunnel.BridgeReadiness
import app.tunnel.ConsecutiveFailureCounter
import app.tunnel.GenerationCounter
import app.tunnel.HttpWorkarounds
import app.tunnel.Label
import app.tunnel.MarkerSlot
import app.tunnel.NativeLifecycleRules
import app.tunnel.NativeLogger
import app.tunnel.NotificationIcon
import app.tunnel.OlcRtcConfigFactory
import app.tunnel.OlcRtcStartMarker
import app.tunnel.ConfigFiles
import app.tunnel.DeadlineEnforcer
import app.tunnel.GateResult
import app.tunnel.RouteExclusions
import app.tunnel.TunnelBridge
import app.tunnel.VpnGenerationFiles
import app.tunnel.getPositiveLongExtra
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.Locale
import mobile.LogWriter
import mobile.Mobile
import mobile.SocketProtector
import org.json.JSONObject

/**
 * Status broadcasts carry the command (authorization) generation, not the internal tunnel
 * generation, so a receiver can match each status to the command it sent.
 */
class OlcRtcService : VpnService() {

    companion object {
        private const val TAG = "OlcRtcService"
        const val ACTION_START = "com.dalvovik.bratvpn.START_OLCRTC"
        const val ACTION_STOP = "com.dalvovik.bratvpn.STOP_OLCRTC"
        const val ACTION_QUERY_BRIDGE_STATS = "com.dalvovik.bratvpn.QUERY_OLCRTC_BRIDGE_STATS"
        const val STATUS_BROADCAST = "com.dalvovik.bratvpn.OLCRTC_VPN_STATUS"
        /**
         * The config and route-exclusion payloads may arrive inline in the legacy extra or as a
         * state file path; when the path extra is present it wins and the inline extra is ignored
         * (see readTextPayload).
         */
        const val EXTRA_CONFIG = "CONFIG"
        const val EXTRA_CONFIG_PATH = "CONFIG_PATH"
        const val EXTRA_NOTIFICATION_TITLE = "NOTIFICATION_TITLE"
        const val EXTRA_DNS_SERVERS = "DNS_SERVERS"
        const val EXTRA_PROBE_URLS = "PROBE_URLS"
        const val EXTRA_EXCLUDED_ROUTE_CIDRS = "EXCLUDED_ROUTE_CIDRS"
        const val EXTRA_EXCLUDED_ROUTE_CIDRS_PATH = "EXCLUDED_ROUTE_CIDRS_PATH"
        const val EXTRA_STATUS = "status"
        /**
         * Carried by START, STOP and bridge-stats queries. START and STOP are dropped unless
         * VpnGenerationFiles accepts it as an advance of the persisted generation for
         * GENERATION_OWNER.
         */
        const val EXTRA_GENERATION = "generation"
        const val EXTRA_AUTHORIZATION_REVISION = "authorizationRevision"
        const val EXTRA_BRIDGE_STATS_RECEIVER = "bridge_stats_receiver"
        const val EXTRA_BRIDGE_STATS_GENERATION = "bridge_stats_generation"
        /**
         * STALE is returned whenever queryBridgeTraffic yields null; the reply bundle then holds
         * zero counters and bridge_running=false.
         */
        const val RESULT_BRIDGE_STATS_OK = 1
        const val RESULT_BRIDGE_STATS_STALE = 2
        const val EXTRA_BRIDGE_RUNNING = "bridge_running"
        const val EXTRA_BRIDGE_TX_PACKETS = "bridge_tx_packets"
        const val EXTRA_BRIDGE_TX_BYTES = "bridge_tx_bytes"
        const val EXTRA_BRIDGE_RX_PACKETS = "bridge_rx_packets"
        const val EXTRA_BRIDGE_RX_BYTES = "bridge_rx_bytes"
        const val EXTRA_DISALLOWED_PACKAGES = "DISALLOWED_PACKAGES"
        private const val NOTIFICATION_ID = 4
        private const val DEFAULT_SOCKS_PORT = 10812
        /**
         * These TUN values are written into the hev tunnel section by buildTProxyConfig as well as
         * into the VpnService.Builder, so the two must stay in step.
         */
        private const val TUN_MTU = 1500
        private const val TUN_IPV4_ADDRESS = "10.0.88.88"
        private const val TUN_IPV4_PREFIX = 24
        private const val MAPDNS_ADDRESS = "1.1.1.1"
        private const val MAPDNS_NETWORK = "100.64.0.0"
        private const val MAPDNS_NETMASK = "255.192.0.0"
        private val DEFAULT_DNS_SERVERS = listOf("1.1.1.1", "8.8.8.8", "9.9.9.9")
        /**
         * Used by waitForProxyReady and runConnectivityTest; a probe passes only on an HTTP status
         * from 200 to 299.
         */
        private val DEFAULT_PROBE_URLS = listOf(
            "https://1.1.1.1/cdn-cgi/trace",
            "https://www.google.com/generate_204"
        )
        /**
         * Fallback for wait_ready_timeout_ms, handed to the transport's WaitReady call in
         * milliseconds.
         */
        private const val DEFAULT_WAIT_READY_TIMEOUT_MS = 10000
        private const val TPROXY_CONFIG_FILE_NAME = "tproxy-olcrtc.yml"
        /**
         * The wake lock is acquired with a 120 s timeout and re-acquired at most every 30 s. The
         * watchdog, which wakes every 15 s, refreshes it, so the lock does not lapse while the
         * tunnel is up.
         */
        private const val WAKE_LOCK_TIMEOUT_MS = 120_000L
        private const val WAKE_LOCK_REFRESH_INTERVAL_MS = 30_000L
        private const val WATCHDOG_INTERVAL_MS = 15_000L
        private const val CHANNEL_ID = "vpn_service"
        /**
         * recoveryDelayMs turns these into the pause before each retry: attempt 2 waits 1000 ms
         * and attempt 3 waits 2000 ms. With only three attempts the 30 s cap is never reached.
         */
        private const val RECOVERY_RETRY_BASE_MS = 1_000L
        private const val RECOVERY_RETRY_MAX_MS = 30_000L
        private const val MAX_RECOVERY_ATTEMPTS = 3
        /**
         * Startup needs three consecutive ready samples, polled every SOCKS_POLL_INTERVAL_MS (50
         * ms), within 8 s. A clean start therefore takes at least about 150 ms.
         */
        private const val BRIDGE_READY_TIMEOUT_MS = 8_000L
        private const val BRIDGE_STABLE_SAMPLES = 3
        /**
         * The bridge monitor samples once a second and hands this count to
         * ConsecutiveFailureCounter, which decides when to fail the runtime.
         */
        private const val BRIDGE_MONITOR_INTERVAL_MS = 1_000L
        private const val BRIDGE_MONITOR_FAILURE_SAMPLES = 3
        /**
         * Failure lines within 2.5 s of the last RTC connected line are ignored by
         * handleRtcLogLine.
         */
        private const val RTC_RECOVERY_GRACE_MS = 2_500L
        /**
         * SOCKS readiness polls every 50 ms for up to 8 s. Each port probe in isSocksPortOpen
         * waits at most 500 ms to connect, and a released port is awaited for up to 2.5 s during
         * recovery.
         */
        private const val SOCKS_READY_TIMEOUT_MS = 8_000L
        private const val SOCKS_CONNECT_TIMEOUT_MS = 500
        private const val SOCKS_POLL_INTERVAL_MS = 50L
        private const val SOCKS_RELEASE_TIMEOUT_MS = 2_500L
        /**
         * Written through writeProcessToken by setRunningFlag whenever the TUN is established or
         * torn down.
         */
        const val RUNNING_FLAG_FILE = "olcrtc_running"
        /**
         * Owner key under which VpnGenerationFiles persists the last accepted command generation
         * for this service.
         */
        private const val GENERATION_OWNER = "olcrtc_service"
        // A self-rejoin gets this long to recover before the transport is restarted.
        private const val RTC_RECOVERY_SETTLE_MS = 25_000L
        // RTC failures inside this window count toward the recovery threshold.
        private const val RTC_FAILURE_WINDOW_MS = 6_000L
        /**
         * A closed RTC connection needs two failures, and an I/O error line needs three, each
         * counted within RTC_FAILURE_WINDOW_MS of the previous failure.
         */
        private const val RTC_CLOSED_RECOVERY_THRESHOLD = 2
        private const val RTC_IO_ERROR_RECOVERY_THRESHOLD = 3
        /**
         * isTunTrafficStalled counts a watchdog sample as stalled when at least 8 packets went out
         * and none came back. Three stalled samples in a row (about 45 s at the 15 s interval)
         * trigger a restart.
         */
        private const val WATCHDOG_STALLED_TX_PACKET_DELTA = 8L
        private const val WATCHDOG_STALLED_SAMPLE_LIMIT = 3

        /**
         * Process-wide flag. It is set true only when establish() returns a descriptor, and
         * cleared by cleanupResources and by the bridge exit callbacks.
         */
        @Volatile
        private var isOurServiceRunning = false

        fun isServiceRunning(): Boolean = isOurServiceRunning
    }

    // Every stage revalidates its tunnel generation under resourceLock
    // before touching shared resources.
    private val lifecycleGenerations = GenerationCounter()

    /**
     * Guards the TUN, the bridge lease, the network binding, the runtime flags and the recovery
     * state. runResourceStage, stopTunnel, failStartup, failRuntime and destroyed-instance cleanup
     * all hold it.
     */
    private val resourceLock = Any()
    /**
     * Serialises the reflective configure/start/stop/isRunning calls on the olcRTC core between
     * startup, recovery and cleanup threads.
     */
    private val mobileTransportLock = Any()
    /**
     * Guards bridgeCommandGeneration and bridgeBaseline, which stats queries read while startup
     * and cleanup write them.
     */
    private val bridgeStatsLock = Any()

    @Volatile
    private var watchdogThread: Thread? = null

    @Volatile
    private var bridgeMonitorThread: Thread? = null

    /**
     * Lease returned by TunnelBridge.start and handed back to stopWithDeadline; it is null
     * whenever tun2socksRunning is false.
     */
    private var hevBridgeLease: Label? = null

    /**
     * Set in the first startup stage. buildTProxyConfig reads it for SOCKS credentials, and
     * cleanupResources uses its port to clear the proxy authenticator before nulling it.
     */
    private var activeConfig: OlcRtcRuntimeConfig? = null

    private lateinit var connectivityManager: ConnectivityManager

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * The upstream network the process is bound to. onLost and the watchdog compare against it to
     * detect upstream changes.
     */
    @Volatile
    private var boundNetwork: Network? = null
    /**
     * Keeps registerNetworkMonitor from registering twice and unregisterNetworkMonitor from
     * unregistering a callback that was never registered.
     */
    private var networkCallbackRegistered = false

    private var tunFd: ParcelFileDescriptor? = null

    /**
     * True from a successful TunnelBridge.start until stopWithDeadline succeeds. Network-change
     * handling, the stall check and the connectivity test all require it.
     */
    private var tun2socksRunning = false
    private var notificationTitle: String = "BratVPN"
    private var dnsServers: List<String> = DEFAULT_DNS_SERVERS
    private var probeUrls: List<String> = DEFAULT_PROBE_URLS
    /**
     * Replaced on every accepted START; a START without the extra clears the previous list.
     */
    private var disallowedPackages: List<String> = emptyList()
    private var excludedRouteCidrs: List<String> = emptyList()

    /**
     * Recovery requests are accepted only while this is true. It is cleared while recovery runs
     * and by cleanup.
     */
    @Volatile
    private var tunnelConnected = false
    /**
     * elapsedRealtime at the moment of connection, used as the chronometer base in
     * buildNotification; 0 means no chronometer.
     */
    private var connectedAtElapsed = 0L
    /**
     * RTC health bookkeeping for handleRtcLogLine and noteRtcFailure. Any connected or
     * control-alive line zeroes the failure fields.
     */
    private var lastRtcConnectedAtElapsed = 0L
    private var lastRtcFailureAtElapsed = 0L
    private var rtcFailureCount = 0
    /**
     * The previous bridge counters sample and the consecutive stalled-sample count used by
     * isTunTrafficStalled.
     */
    private var watchdogTunStats: TrafficCounters? = null
    private var watchdogStalledSamples = 0
    private var lastWakeLockRefreshAtElapsed = 0L
    /**
     * Written by requestTransportRecovery and cleared by a control-alive line or a completed
     * recovery. The watchdog acts on it once pendingRecoveryReadyAtElapsed has passed.
     */
    @Volatile
    private var pendingRecoveryReason: String? = null
    @Volatile
    private var pendingRecoveryReadyAtElapsed = 0L

    /**
     * While true, requestTransportRecovery ignores new requests, the bridge monitor skips
     * sampling, and handleRtcLogLine ignores failure lines.
     */
    @Volatile
    private var recoveryInProgress = false
    /**
     * Starts true and turns false once a START passes authorization. onRevoke and onDestroy run
     * cleanup only while it is false, and every stopSelf path sets it back to true.
     */
    @Volatile
    private var shutdownComplete = true

    /**
     * Holds the persisted start marker of a START still in progress. isStartInProgress reads it to
     * keep an otherwise idle service from stopping itself.
     */
    private val startingGenerationState = MarkerSlot()

    /**
     * The command generation whose stats may be reported, plus the counters captured when its
     * bridge became ready. Stats queries report against this baseline.
     */
    private var bridgeCommandGeneration = 0L
    private var bridgeBaseline = TrafficCounters.ZERO

    /**
     * The active authorization attempt. Both ids are 0 when no attempt is held, and
     * completeAuthorizationAttempt clears them only once the store confirms.
     */
    private var authorizationEnforcer: DeadlineEnforcer? = null
    private var activeStartGeneration = 0L
    private var activeAuthorizationRevision = 0L

    /**
     * Refreshed from TicketGateway in onCreate and on every accepted command.
     * awaitPredecessorTeardown waits on it before any stage touches resources.
     */
    @Volatile
    private lateinit var predecessorTeardown: GenerationBarrier.Predecessor
    /**
     * Identity of this process, used for start markers, stop tombstones and the running flag. It
     * stays null when currentProcessToken fails.
     */
    private var serviceProcessInstance: ProcessInstance? = null

    /**
     * Every callback goes through generation checks; only a change of the preferred network or the
     * loss of the bound network queues a recovery.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handleUpstreamNetworkChange("available")
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            handleUpstreamNetworkChange("capabilities changed")
        }

        // Reads the generation once so that the check and the recovery request refer to the same
        // tunnel. Losing any network other than the bound one is ignored.
        override fun onLost(network: Network) {
            val generation = lifecycleGenerations.tunnelGeneration
            if (!isGenerationActive(generation) || network != boundNetwork) return

            requestTransportRecovery("upstream network lost", generation = generation)
        }
    }

    /**
     * A read failure on the state file returns null and does not fall back to the legacy extra;
     * START then treats the config as missing.
     */
    private fun readTextPayload(intent: Intent, legacyExtra: String, statePathExtra: String): String? {
        val statePath = intent.getStringExtra(statePathExtra)
        if (statePath != null) {
            return try {
                ConfigFiles.readPayload(this, statePath)
            } catch (e: Exception) {
                NativeLogger.error(TAG, "Failed to read payload file for $statePathExtra", e)
                null
            }
        }

        return intent.getStringExtra(legacyExtra)
    }

    /**
     * Same precedence as readTextPayload. A failed file read yields an empty list, so no routes
     * are excluded.
     */
    private fun readStringListPayload(
        intent: Intent,
        legacyExtra: String,
        statePathExtra: String
    ): List<String> {
        val statePath = intent.getStringExtra(statePathExtra)
        if (statePath != null) {
            return try {
                ConfigFiles.readLines(this, statePath)
            } catch (e: Exception) {
                NativeLogger.error(TAG, "Failed to read payload file for $statePathExtra", e)
                emptyList()
            }
        }

        return intent.getStringArrayListExtra(legacyExtra) ?: emptyList()
    }

    /**
     * doStartTunnel excludes this app's own package before calling here. A package name that is
     * not installed is logged and skipped instead of failing the build.
     */
    private fun applyUserDisallowedPackages(builder: Builder) {
        disallowedPackages.forEach { pkg ->
            if (pkg == packageName) return@forEach // our own package is already excluded
            try {
                builder.addDisallowedApplication(pkg)
            } catch (e: PackageManager.NameNotFoundException) {
                NativeLogger.warn(TAG, ServiceSupport.disallowFailure(pkg))
            }
        }
    }

    /**
     * Generation 0 means the status cannot be tied to any command, so it is dropped. The explicit
     * package keeps the broadcast inside this app.
     */
    private fun broadcastStatus(status: String, generation: Long) {
        if (generation <= 0L) {
            NativeLogger.warn(TAG, "Refusing to broadcast untagged olcRTC status=$status")
            return
        }
        val intent = Intent(STATUS_BROADCAST).apply {
            setPackage(packageName)
            putExtra(EXTRA_STATUS, status)
            putExtra(EXTRA_GENERATION, generation)
        }
        sendBroadcast(intent)
    }

    private fun stopAuthorizationEnforcer() {
        authorizationEnforcer?.stop()
        authorizationEnforcer = null
    }

    /**
     * Builds the ongoing notification. The disconnect action and chronometer appear only for a
     * connected tunnel.
     */
    private fun buildNotification(contentText: String, showDisconnectAction: Boolean = false): Notification {
        val contentIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingContentIntent = PendingIntent.getActivity(
            this,
            0,
            contentIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(notificationTitle)
            .setContentText(contentText)
            .setSmallIcon(NotificationIcon.SMALL_ICON)
            .setOngoing(true)
            .setContentIntent(pendingContentIntent)

        if (showDisconnectAction && connectedAtElapsed > 0L) {
            builder.setUsesChronometer(true)
            // Converts the elapsed-clock connect time to wall-clock time. For example, a tunnel
            // connected 90 000 ms ago gives setWhen(now − 90 000), so the chronometer shows 1:30.
            val wallClockStart = System.currentTimeMillis() -
                (SystemClock.elapsedRealtime() - connectedAtElapsed)
            builder.setWhen(wallClockStart)

            // The stop action carries its own command generation.
            val disconnectGeneration = runCatching {
                VpnGenerationFiles.nextValue(this)
            }.getOrElse { error ->
                NativeLogger.error(
                    TAG,
                    "Unable to allocate olcRTC notification stop generation",
                    error
                )
                0L
            }
            // Allocation failure leaves the notification without a Disconnect action, since a stop
            // tagged 0 would be rejected by acceptExternalCommand.
            if (disconnectGeneration > 0L) {
                val disconnectIntent = Intent(this, OlcRtcService::class.java).apply {
                    action = ACTION_STOP
                    putExtra(EXTRA_GENERATION, disconnectGeneration)
                }
                // Request code 1 with FLAG_UPDATE_CURRENT means each rebuild replaces the stored
                // generation, so the action always carries the newest one.
                val disconnectPendingIntent = PendingIntent.getService(
                    this,
                    1,
                    disconnectIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.addAction(
                    Notification.Action.Builder(
                        null,
                        "Disconnect",
                        disconnectPendingIntent
                    ).build()
                )
            }
        }

        return builder.build()
    }

    private fun updateNotification(contentText: String, showDisconnectAction: Boolean = false) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(contentText, showDisconnectAction))
    }

    /**
     * The teardown snapshot is taken before super.onCreate so that stages of this instance wait
     * for any older instance. Restoring the persisted generation lets a relaunched process reject
     * commands older than ones it already accepted.
     */
    override fun onCreate() {
        predecessorTeardown = TicketGateway.currentSnapshot()
        super.onCreate()
        NativeLogger.initialize(applicationContext)
        serviceProcessInstance = currentProcessToken()
        if (serviceProcessInstance == null) {
            NativeLogger.warn(TAG, "Failed to capture olcRTC service process identity")
        }
        // A relaunched service restores the last persisted command generation.
        lifecycleGenerations.observeCommandGeneration(
            runCatching {
                VpnGenerationFiles.readGeneration(this, GENERATION_OWNER)
            }.getOrDefault(0L)
        )
        HttpWorkarounds.disableKeepAlive()
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // Not reference-counted, so one release frees the lock however many times refreshWakeLock
        // acquired it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BratVPN::OlcRtc").apply {
            setReferenceCounted(false)
        }
        createNotificationChannel()
    }

    override fun onRevoke() {
        // A system VPN revocation gets the same cleanup as an explicit stop.
        if (!shutdownComplete) requestNativeStop(stopSelfStartId = null, broadcastDisconnecting = true)
        super.onRevoke()
    }

    /**
     * Stops the enforcer first so it cannot issue a stop for an instance that is already going
     * away. Unfinished sessions are cleaned up off the main thread by cleanupDestroyedInstance.
     */
    override fun onDestroy() {
        stopAuthorizationEnforcer()
        if (!shutdownComplete) cleanupDestroyedInstance()
        super.onDestroy()
    }

    /**
     * Bridge-stats queries skip the generation gate because they change no tunnel state. All other
     * intents must pass acceptExternalCommand before the predecessor snapshot is refreshed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.action == ACTION_QUERY_BRIDGE_STATS) {
            replyBridgeStats(intent, startId)
            return START_NOT_STICKY
        }
        if (!acceptExternalCommand(intent, startId)) return START_NOT_STICKY
        predecessorTeardown = TicketGateway.currentSnapshot()

        when (intent?.action) {
            ACTION_START -> {
                requireNotNull(intent)
                val command = readCommandGeneration(intent)
                // The revision must be a positive long. A DeviceLab qualification on this path
                // counts as malformed state, and one that fails to parse does too.
                val revision = intent.getPositiveLongExtra(EXTRA_AUTHORIZATION_REVISION)
                val qualification = try {
                    DeviceLabNativeQualification.fromIntent(intent)
                } catch (_: IllegalArgumentException) {
                    rejectStartAuthorization(intent, command, startId, AuthorizationDecision.MALFORMED_STATE)
                    return START_NOT_STICKY
                }
                if (revision == null || qualification != null) {
                    rejectStartAuthorization(
                        intent,
                        command,
                        startId,
                        if (revision == null) AuthorizationDecision.MISSING_ATTEMPT
                        else AuthorizationDecision.MALFORMED_STATE
                    )
                    return START_NOT_STICKY
                }
                // Any exception from the store is treated like a denial and reported as
                // MALFORMED_STATE.
                val admission = runCatching {
                    TunnelAuthorizationStore.refreshAttempt(this, TunnelEngine.OLCRTC, command, revision)
                }.getOrNull()
                if (admission == null || !admission.isAuthorized) {
                    rejectStartAuthorization(
                        intent,
                        command,
                        startId,
                        admission?.decision ?: AuthorizationDecision.MALFORMED_STATE
                    )
                    return START_NOT_STICKY
                }
                // The ids are recorded before arming so that armAuthorizationEnforcer and a later
                // rejectStartAuthorization see this attempt as the active one.
                activeStartGeneration = command
                activeAuthorizationRevision = revision
                if (!armAuthorizationEnforcer()) {
                    rejectStartAuthorization(intent, command, startId, AuthorizationDecision.EXPIRED)
                    return START_NOT_STICKY
                }
                // Local generations are published only after authorization is accepted.
                val tunnelGeneration = lifecycleGenerations.advanceCommandGeneration(command)
                shutdownComplete = false
                publishStartingGeneration(tunnelGeneration, command)
                val config = readTextPayload(intent, EXTRA_CONFIG, EXTRA_CONFIG_PATH)
                // Extract UI metadata from intent
                intent.getStringExtra(EXTRA_NOTIFICATION_TITLE)?.let { notificationTitle = it }
                intent.getStringArrayListExtra(EXTRA_DNS_SERVERS)?.takeIf { it.isNotEmpty() }?.let { dnsServers = it }
                intent.getStringArrayListExtra(EXTRA_PROBE_URLS)?.takeIf { it.isNotEmpty() }?.let { probeUrls = it }
                // UI and routing settings are read after the generation advance; an empty DNS or
                // probe list keeps the previous value.
                disallowedPackages = intent.getStringArrayListExtra(EXTRA_DISALLOWED_PACKAGES) ?: emptyList()
                excludedRouteCidrs = readStringListPayload(
                    intent,
                    EXTRA_EXCLUDED_ROUTE_CIDRS,
                    EXTRA_EXCLUDED_ROUTE_CIDRS_PATH
                )

                // The service was started via startForegroundService, so it still enters the
                // foreground before the failure thread cleans up and reports "error".
                if (config == null) {
                    NativeLogger.error(TAG, "No config provided")
                    // The accepted command still reports a terminal status
                    // once any predecessor has been torn down.
                    startForegroundCompat("Disconnecting...")
                    Thread {
                        failStartup(tunnelGeneration, command, startId)
                    }.apply {
                        name = "olcrtc-startup-failure-$tunnelGeneration"
                        start()
                    }
                } else {
                    startTunnel(config, tunnelGeneration, command, startId)
                }
            }
            ACTION_STOP -> {
                requestStop(startId, readCommandGeneration(intent))
            }
            else -> {
                NativeLogger.warn(TAG, "Service restarted without intent; broadcasting disconnected")
                requestNativeStop(stopSelfStartId = startId, broadcastDisconnecting = false)
            }
        }

        return START_NOT_STICKY
    }

    /**
     * Only START and STOP are gated. A command is accepted only when VpnGenerationFiles accepts
     * its generation as an advance; a persistence error counts as rejection.
     */
    private fun acceptExternalCommand(intent: Intent?, startId: Int): Boolean {
        if (intent == null) return true
        val action = intent.action
        if (action != ACTION_START && action != ACTION_STOP) return true

        val generation = intent.getLongExtra(EXTRA_GENERATION, 0L)
        val accepted = runCatching {
            VpnGenerationFiles.advanceGeneration(this, GENERATION_OWNER, generation)
        }.getOrElse { error ->
            NativeLogger.error(TAG, "Failed to persist olcRTC command generation", error)
            false
        }
        if (accepted) return true

        // A rejected command's payload files are deleted so that they are not left on disk.
        ConfigFiles.deletePayload(this, intent.getStringExtra(EXTRA_CONFIG_PATH))
        ConfigFiles.deletePayload(this, intent.getStringExtra(EXTRA_EXCLUDED_ROUTE_CIDRS_PATH))
        NativeLogger.warn(TAG, "Rejected stale or untagged olcRTC command generation=$generation")
        // A rejected command stops the service only when nothing is running or starting; otherwise
        // the live session is left untouched.
        if (!isOurServiceRunning && !isStartInProgress()) {
            // A START came through startForegroundService, so it still enters the foreground
            // before stopping, as rejectStartAuthorization does.
            if (action == ACTION_START) {
                startForegroundCompat("Disconnecting...")
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
            shutdownComplete = true
            stopSelfResult(startId)
        }
        return false
    }

    /**
     * Fences the authorization store first and stops the enforcer. It then advances the tunnel
     * generation so any running startup stage aborts at its next check, and clears start markers
     * before the stop thread runs.
     */
    private fun requestStop(startId: Int, generation: Long) {
        fenceAuthorization(generation)
        stopAuthorizationEnforcer()
        val tunnelGeneration = lifecycleGenerations.advanceCommandGeneration(
            generation
        )
        clearAllStartingGenerations()
        val identity = serviceProcessInstance
        // The tombstone binds this stop to the current process. stopTunnel deletes stale
        // tombstones once teardown finishes.
        if (identity != null &&
            !bindTombstone(filesDir, generation, identity)
        ) {
            NativeLogger.warn(TAG, "Failed to bind olcRTC stop to service process")
        }
        Thread {
            stopTunnel(
                stopSelfStartId = startId,
                broadcastDisconnecting = true,
                generation = tunnelGeneration,
                commandGeneration = generation
            )
        }.apply {
            name = "olcrtc-stop-$tunnelGeneration"
            start()
        }
    }

    /**
     * Runs on its own thread. Each check returns silently once a newer command owns the
     * generation, leaving the terminal broadcasts and stopSelf to that newer command.
     */
    private fun stopTunnel(
        stopSelfStartId: Int? = null,
        broadcastDisconnecting: Boolean = true,
        generation: Long,
        commandGeneration: Long
    ) {
        if (!awaitPredecessorTeardown(generation, "tunnel stop")) return
        synchronized(resourceLock) {
            if (!isCurrentGeneration(generation)) return
            if (broadcastDisconnecting) {
                broadcastStatus("disconnecting", commandGeneration)
            }
            // A false result means hev did not stop within its deadline. The stop then ends here
            // without reporting "disconnected".
            if (!cleanupResources()) return
            if (!isCurrentGeneration(generation)) return
            if (!deleteStaleTombstones(filesDir, commandGeneration, serviceProcessInstance)) {
                NativeLogger.warn(TAG, "Failed to clear olcRTC stop tombstone")
            }
            broadcastStatus("disconnected", commandGeneration)
            if (!isCurrentGeneration(generation)) return
            finalizeTerminalOnMain(generation, stopSelfStartId)
        }
    }

    /**
     * Persists a start marker for this command before any resource is touched. Failing to capture
     * identity, write the marker, or delete superseded markers kills the process, because start
     * state could otherwise be left unaccounted for.
     */
    private fun publishStartingGeneration(
        tunnelGeneration: Long,
        authorizationGeneration: Long
    ) {
        val identity = serviceProcessInstance ?: currentProcessToken().also {
            serviceProcessInstance = it
        }
        // terminateForStartMarkerFailure returns Nothing, so identity is known to be non-null
        // below.
        if (identity == null) {
            terminateForStartMarkerFailure("Failed to capture olcRTC starting generation $authorizationGeneration")
        }
        val marker = OlcRtcStartMarker(authorizationGeneration, identity)
        startingGenerationState.publish(tunnelGeneration, marker) {
            if (!createMarker(filesDir, marker)) {
                terminateForStartMarkerFailure("Failed to persist olcRTC starting generation $authorizationGeneration")
            }
            if (!deleteUnretainedMarkers(filesDir, marker)) {
                terminateForStartMarkerFailure("Failed to clear superseded olcRTC start generations")
            }
        }
    }

    /**
     * Clears the marker only while it still belongs to this tunnel generation, so a newer START's
     * marker survives.
     */
    private fun clearStartingGeneration(generation: Long) {
        startingGenerationState.clearIfGeneration(generation) { marker ->
            if (!deleteMarker(filesDir, marker)) {
                terminateForStartMarkerFailure("Failed to clear olcRTC starting generation ${marker.generation}")
            }
        }
    }

    private fun clearAllStartingGenerations() {
        startingGenerationState.clear { marker ->
            if (!deleteMarker(filesDir, marker)) {
                terminateForStartMarkerFailure("Failed to clear olcRTC starting generations")
            }
        }
    }

    private fun isStartInProgress(): Boolean = startingGenerationState.isActive

    /**
     * The exponent is attempt − 2 clamped to 0..5. Attempt 2 gives 1000 shl 0 = 1000 ms and
     * attempt 3 gives 2000 ms; attempt 7 or more would give 32 000 ms, capped at 30 000.
     */
    private fun recoveryDelayMs(attempt: Int): Long {
        val exponent = (attempt - 2).coerceIn(0, 5)
        return (RECOVERY_RETRY_BASE_MS shl exponent).coerceAtMost(RECOVERY_RETRY_MAX_MS)
    }

    /**
     * Re-acquires with a fresh 120 s timeout unless the lock is held and was refreshed under 30 s
     * ago. force bypasses the interval at startup.
     */
    private fun refreshWakeLock(force: Boolean = false) {
        val lock = wakeLock ?: return
        val now = SystemClock.elapsedRealtime()
        if (!force && lock.isHeld && now - lastWakeLockRefreshAtElapsed < WAKE_LOCK_REFRESH_INTERVAL_MS) {
            return
        }
        try {
            lock.acquire(WAKE_LOCK_TIMEOUT_MS)
            lastWakeLockRefreshAtElapsed = now
        } catch (e: Exception) {
            NativeLogger.warnWithThrowable(TAG, "Failed to refresh olcRTC wake lock", e)
        }
    }

    private fun releaseWakeLock() {
        try {
            // The refresh timestamp is reset even if release throws, so the next refresh is not
            // skipped.
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (e: Exception) {
            NativeLogger.warnWithThrowable(TAG, "Failed to release olcRTC wake lock", e)
        }
        lastWakeLockRefreshAtElapsed = 0L
    }

    /**
     * Picks the usable non-VPN network with the highest upstreamScore. A SecurityException yields
     * null, which callers treat as having no upstream.
     */
    private fun findPreferredUpstreamNetwork(): Network? {
        val activeNetwork = connectivityManager.activeNetwork
        return try {
            connectivityManager.allNetworks
                .mapNotNull { network ->
                    val capabilities = connectivityManager.getNetworkCapabilities(network)
                        ?: return@mapNotNull null
                    if (!isUsableUpstream(capabilities)) return@mapNotNull null
                    network to upstreamScore(network, capabilities, activeNetwork)
                }
                .maxByOrNull { it.second }
                ?.first
        } catch (e: SecurityException) {
            NativeLogger.warnWithThrowable(TAG, "Unable to inspect upstream networks", e)
            null
        }
    }

    /**
     * Synchronised on the service, the same monitor requestTransportRecovery uses, so the counters
     * and the pending recovery update together.
     */
    @Synchronized
    private fun handleRtcLogLine(normalized: String, generation: Long) {
        // Late callbacks from a retired generation are ignored.
        if (!isGenerationActive(generation)) return
        val message = normalized.lowercase(Locale.ROOT)
        // "control alive" cancels only a pending recovery whose reason mentions RTC; network- or
        // watchdog-driven requests stay queued.
        if (message.contains("control alive")) {
            lastRtcConnectedAtElapsed = SystemClock.elapsedRealtime()
            lastRtcFailureAtElapsed = 0L
            rtcFailureCount = 0
            if (pendingRecoveryReason?.contains("RTC") == true) {
                NativeLogger.info(TAG, "RTC control recovered before hard restart")
                pendingRecoveryReason = null
                pendingRecoveryReadyAtElapsed = 0L
            }
            return
        }

        // These lines reset the failure counters but leave any pending recovery in place.
        if (
            message.contains("ice connection state changed: connected") ||
            message.contains("peer connection state changed: connected") ||
            message.contains("socks5 server listening")
        ) {
            lastRtcConnectedAtElapsed = SystemClock.elapsedRealtime()
            lastRtcFailureAtElapsed = 0L
            rtcFailureCount = 0
            return
        }

        // Failure lines matter only for an established tunnel that is not already recovering.
        if (recoveryInProgress || !isOurServiceRunning || !tunnelConnected) return

        // Failures right after a successful connect are ignored.
        if (SystemClock.elapsedRealtime() - lastRtcConnectedAtElapsed < RTC_RECOVERY_GRACE_MS) return

        // A failed state queues recovery on the first line with a 25 s settle window. Closed
        // states and I/O errors go through noteRtcFailure thresholds.
        when {
            message.contains("ice connection state changed: failed") ||
                message.contains("peer connection state changed: failed") ->
                requestTransportRecovery(
                    "RTC connection failed",
                    recoveryGraceMs = RTC_RECOVERY_SETTLE_MS,
                    generation = generation
                )
            message.contains("ice connection state changed: closed") ||
                message.contains("peer connection state changed: closed") ->
                noteRtcFailure("RTC connection closed", RTC_CLOSED_RECOVERY_THRESHOLD, generation)
            message.contains("network is unreachable") ||
                message.contains("use of closed network connection") ||
                message.contains("read/write on closed pipe") ->
                noteRtcFailure("RTC network path closed", RTC_IO_ERROR_RECOVERY_THRESHOLD, generation)
        }
    }

    private fun noteRtcFailure(reason: String, threshold: Int, generation: Long) {
        val now = SystemClock.elapsedRealtime()
        rtcFailureCount = if (now - lastRtcFailureAtElapsed <= RTC_FAILURE_WINDOW_MS) {
            rtcFailureCount + 1
        } else {
            1
        }
        lastRtcFailureAtElapsed = now
        if (rtcFailureCount < threshold) {
            return
        }
        requestTransportRecovery(
            reason,
            recoveryGraceMs = RTC_RECOVERY_SETTLE_MS,
            generation = generation
        )
    }

    /**
     * Runs only once the bridge is up. It queues an immediate recovery when no upstream is usable
     * or when a better-scored network than the bound one appears.
     */
    private fun handleUpstreamNetworkChange(reason: String) {
        val generation = lifecycleGenerations.tunnelGeneration
        if (!isGenerationActive(generation) || !tun2socksRunning) return

        val preferred = findPreferredUpstreamNetwork()
        if (preferred == null) {
            requestTransportRecovery("no upstream network", generation = generation)
        } else if (preferred != boundNetwork) {
            requestTransportRecovery("upstream network $reason", generation = generation)
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "VPN Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows VPN connection status"
        }
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    /**
     * A missing or non-positive extra falls back to the current command generation.
     */
    private fun readCommandGeneration(intent: Intent?): Long {
        val generation = intent?.getLongExtra(EXTRA_GENERATION, 0L) ?: 0L
        return if (generation > 0L) {
            generation
        } else {
            lifecycleGenerations.getCommandGeneration()
        }
    }

    /**
     * Deletes the payload files and releases the attempt in the store. When this command is the
     * active start, the tracked ids are cleared as well.
     */
    private fun rejectStartAuthorization(
        intent: Intent,
        generation: Long,
        startId: Int,
        decision: AuthorizationDecision
    ) {
        stopAuthorizationEnforcer()
        ConfigFiles.deletePayload(this, intent.getStringExtra(EXTRA_CONFIG_PATH))
        ConfigFiles.deletePayload(
            this,
            intent.getStringExtra(EXTRA_EXCLUDED_ROUTE_CIDRS_PATH)
        )
        NativeLogger.warn(TAG, "Rejected olcRTC start: ${decision.reason}")
        if (activeStartGeneration == generation) {
            completeAuthorizationAttempt()
        } else {
            runCatching {
                TunnelAuthorizationStore.stopEngine(this, TunnelEngine.OLCRTC, generation)
            }
        }
        // Enters the foreground before broadcasting "error" and removing it, as a START that was
        // started via startForegroundService requires.
        startForegroundCompat("Disconnecting...")
        broadcastStatus("error", generation)
        stopForeground(STOP_FOREGROUND_REMOVE)
        shutdownComplete = true
        stopSelfResult(startId)
    }

    /**
     * The ids are kept when the store does not confirm, so a later call can try again.
     */
    private fun completeAuthorizationAttempt() {
        val generation = activeStartGeneration
        if (generation <= 0L) return
        val result = runCatching {
            TunnelAuthorizationStore.stopEngine(this, TunnelEngine.OLCRTC, generation)
        }.getOrNull()
        if (result != null && result.isAuthorized) {
            activeStartGeneration = 0L
            activeAuthorizationRevision = 0L
        } else {
            NativeLogger.error(TAG, "Failed to complete olcRTC authorization attempt")
        }
    }

    /**
     * Moves the store's engine fence to at least the newer of the stop and start generations.
     * Nothing happens when either is unset.
     */
    private fun fenceAuthorization(commandGeneration: Long) {
        val startGeneration = activeStartGeneration
        if (commandGeneration <= 0L || startGeneration <= 0L) return
        runCatching {
            TunnelAuthorizationStore.startEngine(
                this,
                TunnelEngine.OLCRTC,
                maxOf(commandGeneration, startGeneration)
            )
        }.exceptionOrNull()?.let {
            NativeLogger.error(TAG, "Failed to fence olcRTC authorization")
        }
    }

    /**
     * The callback re-checks both ids, so a decision from an enforcer armed for an earlier attempt
     * cannot stop a newer session. Failure to start leaves no enforcer armed.
     */
    private fun armAuthorizationEnforcer(): Boolean {
        stopAuthorizationEnforcer()
        val generation = activeStartGeneration
        val revision = activeAuthorizationRevision
        if (generation <= 0L || revision <= 0L) return false
        val enforcer = DeadlineEnforcer(
            this,
            TunnelEngine.OLCRTC,
            generation,
            revision
        ) { _, decision, _ ->
            if (activeStartGeneration == generation && activeAuthorizationRevision == revision) {
                NativeLogger.warn(TAG, "Stopping olcRTC after authorization ${decision.reason}")
                requestNativeStop(stopSelfStartId = null, broadcastDisconnecting = true)
            }
        }
        authorizationEnforcer = enforcer
        val result = runCatching { enforcer.start() }.getOrNull()
        if (result != null && result.isAuthorized) return true
        enforcer.stop()
        authorizationEnforcer = null
        return false
    }

    /**
     * Asks the store whether the active attempt is still authorized. Unset ids or any store error
     * count as not current.
     */
    private fun authorizationIsCurrent(): Boolean {
        val generation = activeStartGeneration
        val revision = activeAuthorizationRevision
        if (generation <= 0L || revision <= 0L) return false
        return runCatching {
            TunnelAuthorizationStore.checkAttempt(this, TunnelEngine.OLCRTC, generation, revision).isAuthorized
        }.getOrDefault(false)
    }

    /**
     * Also requires an established TUN. Stages that run before establish() therefore use
     * isCurrentGeneration alone.
     */
    private fun isGenerationActive(generation: Long): Boolean {
        return isOurServiceRunning && isCurrentGeneration(generation)
    }

    private fun isCurrentGeneration(generation: Long): Boolean {
        return lifecycleGenerations.isTunnelGeneration(generation)
    }

    /**
     * Runs a stage under resourceLock only if the generation is still current. It returns false if
     * the generation changed before or during the stage; exceptions from the stage propagate to
     * the caller.
     */
    private fun runResourceStage(generation: Long, stage: () -> Unit): Boolean {
        synchronized(resourceLock) {
            if (!isCurrentGeneration(generation)) return false
            stage()
            return isCurrentGeneration(generation)
        }
    }

    private fun clearBridgeAttempt() {
        synchronized(bridgeStatsLock) {
            bridgeCommandGeneration = 0L
            bridgeBaseline = TrafficCounters.ZERO
        }
    }

    /**
     * From API 34 the foreground type must be given explicitly; older releases use the
     * two-argument form.
     */
    private fun startForegroundCompat(contentText: String) {
        val notification = buildNotification(contentText)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Resets the watchdog and connected flag and broadcasts "connecting" on the calling thread,
     * then runs the blocking startup on a named thread.
     */
    private fun startTunnel(configJson: String, generation: Long, authorizationGeneration: Long, startId: Int) {
        stopWatchdog()
        tunnelConnected = false
        broadcastStatus("connecting", authorizationGeneration)
        startForegroundCompat("Connecting...")

        Thread {
            // Every startup failure ends in deterministic cleanup.
            try {
                doStartTunnel(configJson, generation, authorizationGeneration, startId)
            } catch (error: Throwable) {
                // A superseded startup fails silently; the newer command reports its own status.
                if (!isCurrentGeneration(generation)) return@Thread
                NativeLogger.error(TAG, "olcRTC startup failed (${NativeLifecycleRules.classifyFailure(error)})")
                failStartup(generation, authorizationGeneration, startId)
            }
        }.apply {
            name = "olcrtc-start-$generation"
            start()
        }
    }

    private fun doStartTunnel(configJson: String, generation: Long, authorizationGeneration: Long, startId: Int) {
        if (!awaitPredecessorTeardown(generation, "tunnel start")) return
        var cleanedUp = false
        // Any resources left by an earlier session are torn down first; a hev stop that misses its
        // deadline aborts this start.
        if (!runResourceStage(generation) { cleanedUp = cleanupResources() } || !cleanedUp) return

        // Parsing outside the lock can throw; startTunnel's catch then routes the failure to
        // failStartup.
        val config = OlcRtcRuntimeConfig.parse(configJson)
        if (!runResourceStage(generation) {
                refreshWakeLock(force = true)
                activeConfig = config
                // Installed here, in this process, whose probes authenticate with it.
                LoopbackProxyAuthenticator.install()
                    .setCredentials(config.socksPort, config.socksUser, config.socksPass)
            }
        ) return

        NativeLogger.info(TAG, "Starting olcRTC transport")
        NativeLogger.info(TAG, "Configured local DNS mapping")
        NativeLogger.info(TAG, "Configured olcRTC connectivity probes")

        // The process is bound to the upstream network before the transport starts, so the
        // transport's sockets use that network.
        if (!runResourceStage(generation) {
                if (!bindProcessToActiveNetwork()) {
                    throw IllegalStateException("No usable upstream network")
                }

                synchronized(mobileTransportLock) {
                    MobileBridge.configure(this, config, generation)
                    MobileBridge.startTransport(config)
                }
            }
        ) return

        // The long waits run outside resourceLock so that a stop command can take the lock and
        // supersede this generation meanwhile.
        MobileBridge.waitReady(config.waitReadyTimeoutMs)
        if (!isCurrentGeneration(generation)) return

        if (!waitForSocksReady(config, generation)) {
            if (!isCurrentGeneration(generation)) return
            NativeLogger.error(TAG, "olcRTC SOCKS5 proxy did not become ready")
            failStartup(generation, authorizationGeneration, startId)
            return
        }
        if (!isCurrentGeneration(generation)) return
        NativeLogger.info(TAG, "olcRTC SOCKS5 proxy ready")

        if (config.debugSkipProxyReadiness) {
            NativeLogger.warn(TAG, "Skipping pre-TUN proxy connectivity check for debug olcRTC start")
        } else if (!waitForProxyReady(config, generation)) {
            if (!isCurrentGeneration(generation)) return
            NativeLogger.error(TAG, "Proxy not ready after olcRTC start")
            failStartup(generation, authorizationGeneration, startId)
            return
        }
        if (!isCurrentGeneration(generation)) return
        NativeLogger.info(TAG, "Proxy connectivity verified")

        // Every IPv4 and IPv6 destination is routed into the TUN. DNS goes to the mapdns address,
        // which hev serves.
        val builder = Builder()
        builder.addAddress(TUN_IPV4_ADDRESS, TUN_IPV4_PREFIX)
        builder.addDnsServer(MAPDNS_ADDRESS)
        builder.setMtu(TUN_MTU)
        builder.setSession("BratVPN")
        builder.setBlocking(true)
        builder.addRoute("0.0.0.0", 0)
        builder.addRoute("::", 0)

        boundNetwork?.let { network ->
            builder.setUnderlyingNetworks(arrayOf(network))
        }

        RouteExclusions.applyExclusions(builder, excludedRouteCidrs, TAG)
        // Excludes this app's own traffic, including the readiness probes, from the TUN.
        builder.addDisallowedApplication(packageName)
        applyUserDisallowedPackages(builder)

        var newTunFd: ParcelFileDescriptor? = null
        // isOurServiceRunning and the running flag follow whether establish() produced a
        // descriptor.
        if (!runResourceStage(generation) {
                val descriptor = builder.establish()
                newTunFd = descriptor
                tunFd = descriptor
                isOurServiceRunning = descriptor != null
                setRunningFlag(newTunFd != null)
            }
        ) return
        val establishedTunFd = newTunFd
        if (establishedTunFd == null) {
            NativeLogger.error(TAG, "VPN interface establish() returned null")
            failStartup(generation, authorizationGeneration, startId)
            return
        }

        val tunFd = establishedTunFd.fd
        NativeLogger.info(TAG, "TUN interface established, fd=$tunFd")

        val tproxyConfigPath = tproxyConfigFile()

        NativeLogger.info(TAG, "Starting hev-socks5-tunnel")

        try {
            // The runtime config file is written inside the same stage so hev reads the current
            // port and credentials. The exit callback clears the running state if hev ends on its
            // own.
            if (!runResourceStage(generation) {
                    tproxyConfigPath.writeText(buildTProxyConfig(config.socksPort))
                    hevBridgeLease = TunnelBridge.start(
                        TAG,
                        "olcrtc:$generation",
                        tproxyConfigPath.absolutePath,
                        tunFd
                    ) {
                        isOurServiceRunning = false
                        setRunningFlag(false)
                        clearAllStartingGenerations()
                    }
                    tun2socksRunning = true
                }
            ) return
        } catch (error: Throwable) {
            if (!isCurrentGeneration(generation)) return
            NativeLogger.error(
                TAG,
                "hev-socks5-tunnel startup failed (${NativeLifecycleRules.classifyFailure(error)})"
            )
            failStartup(generation, authorizationGeneration, startId)
            return
        }

        // The counters returned at readiness become the baseline for stats queries under this
        // command generation.
        val readyBridgeTraffic = waitForBridgeReady(generation)
        if (readyBridgeTraffic == null) {
            if (!isCurrentGeneration(generation)) return
            NativeLogger.error(TAG, "olcRTC bridge failed structural startup readiness")
            failStartup(generation, authorizationGeneration, startId)
            return
        }
        setBridgeAttempt(authorizationGeneration, readyBridgeTraffic)

        // Readiness and authorization are checked again under the lock. A throw here reaches
        // startTunnel's catch and ends in failStartup.
        if (!runResourceStage(generation) {
                if (!isBridgeStructurallyReady()) {
                    throw IllegalStateException("olcRTC bridge exited before connected status")
                }

                if (!authorizationIsCurrent()) {
                    throw IllegalStateException("olcRTC authorization changed during startup")
                }

                NativeLogger.info(TAG, "Tunnel started successfully")
                connectedAtElapsed = SystemClock.elapsedRealtime()
                // Clearing the start marker before broadcasting "connected" means
                // isStartInProgress no longer keeps the service alive.
                clearStartingGeneration(generation)
                tunnelConnected = true
                updateNotification("Connected", showDisconnectAction = true)
                broadcastStatus("connected", authorizationGeneration)
                registerNetworkMonitor()

                startWatchdog(config, generation, authorizationGeneration, startId)
            }
        ) return

        startBridgeMonitor(generation, authorizationGeneration, startId)

        // Connectivity probes are diagnostic only and run on their own thread.
        Thread {
            runConnectivityTest(config, generation)
        }.apply {
            name = "olcrtc-connectivity-$generation"
            start()
        }
    }

    /**
     * Renders the hev YAML config. username and password lines appear only when non-blank and are
     * indented to sit under socks5.
     */
    private fun buildTProxyConfig(socksPort: Int): String {
        val authConfig = buildString {
            activeConfig?.socksUser?.takeIf { it.isNotBlank() }?.let {
                appendLine("  username: '${yamlSingleQuoted(it)}'")
            }
            activeConfig?.socksPass?.takeIf { it.isNotBlank() }?.let {
                appendLine("  password: '${yamlSingleQuoted(it)}'")
            }
        }

        return """
            |tunnel:
            |  name: tun0
            |  mtu: $TUN_MTU
            |  multi-queue: false
            |  ipv4: $TUN_IPV4_ADDRESS
            |
            |socks5:
            |  address: 127.0.0.1
            |  port: $socksPort
            |  udp: 'tcp'
            |  pipeline: false
            |$authConfig
            |mapdns:
            |  address: $MAPDNS_ADDRESS
            |  port: 53
            |  network: $MAPDNS_NETWORK
            |  netmask: $MAPDNS_NETMASK
            |  cache-size: 10000
            |
            |misc:
            |  task-stack-size: 24576
            |  tcp-buffer-size: 4096
            |  max-session-count: 1200
            |  connect-timeout: 10000
            |  tcp-read-write-timeout: 300000
            |  udp-read-write-timeout: 60000
            |  log-file: stderr
            |  log-level: warn
        """.trimMargin()
    }

    /**
     * Escapes for a YAML single-quoted scalar by doubling quotes; for example pa'ss is written as
     * 'pa''ss'.
     */
    private fun yamlSingleQuoted(value: String): String {
        return value.replace("'", "''")
    }

    /**
     * Drives the olcRTC core reflectively. Each call names both the capitalised and lower-camel
     * forms; the first public method with a matching name and argument count is used.
     */
    object MobileBridge {
        // A delegated property has a getter of its own, which must not clash with getMobileClass.
        @get:JvmName("loadMobileClass")
        private val mobileClass: Class<*> by lazy {
            // Forces the binding's static initialiser before reflection.
            Mobile.touch()
            Mobile::class.java
        }

        fun namesOf(vararg names: String): List<String> = names.toList()

        fun getMobileClass(): Class<*> = mobileClass

        /**
         * Parameter types are not compared, so an argument of the wrong type fails inside
         * Method.invoke. The target's own exception is unwrapped and rethrown as is.
         */
        fun invokeMobile(
            names: List<String>,
            vararg args: Any?
        ): Any? {
            val method = getMobileClass().methods.firstOrNull { m ->
                m.name in names && m.parameterTypes.size == args.size
            } ?: throw IllegalStateException("olcRTC mobile method not found: " + names.joinToString("/"))

            return try {
                method.invoke(null, *args)
            } catch (e: InvocationTargetException) {
                when (val cause = e.cause) {
                    is Exception -> throw cause
                    is Error -> throw cause
                    else -> throw RuntimeException(cause)
                }
            }
        }

        fun invokeMobileVoid(names: List<String>, vararg args: Any?) {
            invokeMobile(names, *args)
        }

        fun invokeMobileByNames(vararg names: String) {
            invokeMobile(namesOf(*names))
        }

        /**
         * Must run before startTransport: it installs the socket protector and log writer, then
         * pushes providers, debug, transport, SOCKS host and optional DNS. Liveness options are
         * sent only when at least one value is positive.
         */
        fun configure(
            service: OlcRtcService,
            config: OlcRtcRuntimeConfig,
            generation: Long
        ) {
            setProtector(service)
            setLogWriter(service, generation)
            invokeMobileByNames("SetProviders", "setProviders")
            invokeMobileVoid(
                namesOf("SetDebug", "setDebug"),
                isDebugBuild(service)
            )
            invokeMobileVoid(
                namesOf("SetTransport", "setTransport"),
                config.transport
            )
            invokeMobileVoid(
                namesOf("SetSocksListenHost", "setSocksListenHost"),
                config.socksHost
            )

            config.dnsServer?.let { dns ->
                invokeMobileVoid(namesOf("SetDNS", "setDNS"), dns)
            }

            if (config.livenessIntervalMs > 0 ||
                config.livenessTimeoutMs > 0 ||
                config.livenessFailures > 0
            ) {
                invokeMobileVoid(
                    namesOf("SetLivenessOptions", "setLivenessOptions"),
                    config.livenessIntervalMs.toLong(),
                    config.livenessTimeoutMs.toLong(),
                    config.livenessFailures.toLong()
                )
            }
        }

        fun isDebugBuild(service: VpnService): Boolean {
            return (service.applicationInfo.flags and
                android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }

        /**
         * Any result that is not a Boolean counts as not running.
         */
        fun isBridgeRunning(): Boolean {
            val value = invokeMobile(namesOf("IsRunning", "isRunning"))
            return value as? Boolean ?: false
        }

        /**
         * The proxy captures the generation, so lines from a retired transport are dropped by
         * handleRtcLogLine.
         */
        fun setLogWriter(service: OlcRtcService, generation: Long) {
            val logWriter = java.lang.reflect.Proxy.newProxyInstance(
                LogWriter::class.java.classLoader,
                arrayOf(LogWriter::class.java)
            ) { _, method, args ->
                handleLogWriteCall(service, generation, method, args)
            }

            invokeMobileVoid(
                namesOf("SetLogWriter", "setLogWriter"),
                logWriter
            )
        }

        /**
         * Every interface call returns null. Only WriteLog messages are acted on: blank ones are
         * skipped, and the rest are trimmed, fed to RTC health tracking and logged when they match
         * a canonical line.
         */
        fun handleLogWriteCall(
            service: OlcRtcService,
            generation: Long,
            method: Method,
            args: Array<out Any?>?
        ): Any? {
            if (method.name.equals("WriteLog", ignoreCase = true)) {
                try {
                    val message = args?.getOrNull(0)?.toString()
                    if (!message.isNullOrBlank()) {
                        val normalizedMessage = message.trim()
                        service.handleRtcLogLine(normalizedMessage, generation)
                        NativeLifecycleRules
                            .findCanonicalLine(normalizedMessage)
                            ?.let { NativeLogger.info(TAG, it) }
                    }
                } catch (e: Throwable) {
                    // A failure in this JNI callback must not escape to the native thread.
                    NativeLogger.error(
                        TAG,
                        "olcRTC log callback failed (${NativeLifecycleRules.classifyFailure(e)})"
                    )
                }
            }

            return null
        }

        fun setProtector(service: VpnService) {
            val protector = java.lang.reflect.Proxy.newProxyInstance(
                SocketProtector::class.java.classLoader,
                arrayOf(SocketProtector::class.java)
            ) { _, method, args ->
                handleProtectCall(service, method, args)
            }

            invokeMobileVoid(
                namesOf("SetProtector", "setProtector"),
                protector
            )
        }

        /**
         * Forwards Protect(fd) to VpnService.protect so the transport's sockets bypass the TUN. A
         * missing or non-numeric fd, or a throwing protect, returns false.
         */
        fun handleProtectCall(
            service: VpnService,
            method: Method,
            args: Array<out Any?>?
        ): Any? {
            val isProtectCall = method.name.equals("Protect", ignoreCase = true)
            if (!isProtectCall) {
                return null
            }

            val socketFd = (args?.getOrNull(0) as? Number)?.toInt() ?: return false
            return try {
                service.protect(socketFd)
            } catch (e: Throwable) {
                NativeLogger.error(TAG, "olcRTC protect callback failed", e)
                false
            }
        }

        /**
         * The argument order must match the core's StartWithTransport signature; the port is
         * passed as a Long.
         */
        fun startTransport(config: OlcRtcRuntimeConfig) {
            invokeMobileVoid(
                namesOf("StartWithTransport", "startWithTransport"),
                config.provider,
                config.transport,
                config.roomId,
                config.clientId,
                config.keyHex,
                config.socksPort.toLong(),
                config.socksUser,
                config.socksPass
            )
        }

        fun stopBridge() {
            invokeMobileByNames("Stop", "stop")
        }

        /**
         * The result is not checked here; readiness is confirmed afterwards by waitForSocksReady.
         */
        fun waitReady(timeoutMs: Int) {
            invokeMobileVoid(
                namesOf("WaitReady", "waitReady"),
                timeoutMs.toLong()
            )
        }
    }

    /**
     * Accepts only networks with internet access that are not VPNs, so the tunnel never chooses
     * itself as upstream.
     */
    private fun isUsableUpstream(capabilities: NetworkCapabilities): Boolean =
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

    /**
     * Scores an upstream candidate: validated networks first, then by
     * transport, with a small bonus for the system's active network.
     */
    private fun upstreamScore(
        network: Network,
        capabilities: NetworkCapabilities,
        activeNetwork: Network?
    ): Int {
        // Example: a validated Wi-Fi network that is the active one scores 5 + 100 + 30 = 135, a
        // validated cellular network 120, and an unvalidated active ethernet network 45.
        val activeBonus = if (network == activeNetwork) 5 else 0
        val validatedScore = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            activeBonus + 100
        } else {
            activeBonus
        }
        val transportScore = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 40
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 30
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 20
            else -> 10
        }
        return validatedScore + transportScore
    }

    /**
     * Waits until the bridge, the olcRTC core and the TUN descriptor report
     * ready for several consecutive samples.
     */
    private fun waitForBridgeReady(generation: Long): TrafficCounters? {
        // Any non-ready sample resets the streak, so the three samples must be consecutive. An
        // interrupt restores the flag and returns null.
        val deadline = SystemClock.elapsedRealtime() + BRIDGE_READY_TIMEOUT_MS
        var stableSamples = 0
        while (SystemClock.elapsedRealtime() < deadline) {
            if (!isCurrentGeneration(generation)) return null
            val sample = readBridgeCounters()
            if (BridgeReadiness.isReady(
                    hevRunning = isBridgeRunningSafely(),
                    olcRtcRunning = isOlcRtcRunningSafely("bridge readiness"),
                    tunDescriptor = runCatching { tunFd?.fd ?: -1 }.getOrDefault(-1),
                    counters = sample
                )
            ) {
                stableSamples += 1
                if (stableSamples >= BRIDGE_STABLE_SAMPLES) return sample
            } else {
                stableSamples = 0
            }
            try {
                Thread.sleep(SOCKS_POLL_INTERVAL_MS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
        }
        return null
    }

    /**
     * The datapath is ready only while hev, the olcRTC core and the TUN
     * descriptor are all alive.
     */
    private fun isBridgeStructurallyReady(): Boolean =
        BridgeReadiness.isReady(
            hevRunning = isBridgeRunningSafely(),
            olcRtcRunning = isOlcRtcRunningSafely("bridge monitor"),
            tunDescriptor = runCatching { tunFd?.fd ?: -1 }.getOrDefault(-1),
            counters = readBridgeCounters()
        )

    /**
     * The native hev running state; any throw counts as not running.
     */
    private fun isBridgeRunningSafely(): Boolean {
        return try {
            TProxyService.TProxyIsRunning()
        } catch (error: Throwable) {
            NativeLogger.error(TAG, "Unable to read olcRTC HEV pthread state", error)
            false
        }
    }

    private fun isOlcRtcRunningSafely(phase: String): Boolean {
        return try {
            MobileBridge.isBridgeRunning()
        } catch (error: Throwable) {
            NativeLogger.error(TAG, "Unable to read olcRTC state during $phase", error)
            false
        }
    }

    /**
     * Returns null when hev is not running or the stats call throws, and BridgeReadiness receives
     * that null.
     */
    private fun readBridgeCounters(): TrafficCounters? =
        if (!isBridgeRunningSafely()) {
            null
        } else {
            try {
                TrafficCounters.fromArray(TProxyService.TProxyGetStats())
            } catch (error: Throwable) {
                NativeLogger.error(TAG, "Unable to read olcRTC HEV counters", error)
                null
            }
        }

    private fun setBridgeAttempt(
        commandGeneration: Long,
        baseline: TrafficCounters
    ) {
        synchronized(bridgeStatsLock) {
            bridgeCommandGeneration = commandGeneration
            bridgeBaseline = baseline
        }
    }

    /**
     * Answers a stats query through the ResultReceiver. Answered or not, the query lets an idle
     * service stop itself with this startId.
     */
    private fun replyBridgeStats(intent: Intent, selfStartId: Int) {
        val receiver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent.getParcelableExtra(
                EXTRA_BRIDGE_STATS_RECEIVER,
                ResultReceiver::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<ResultReceiver>(EXTRA_BRIDGE_STATS_RECEIVER)
        }
        if (receiver == null) {
            NativeLogger.warn(TAG, "Ignoring olcRTC bridge stats query without receiver")
            if (!isOurServiceRunning && !isStartInProgress()) {
                shutdownComplete = true
                stopSelfResult(selfStartId)
            }
            return
        }

        // The generation comes from the query itself, not readCommandGeneration, so an untagged
        // query (0) matches only a cleared attempt.
        val commandGeneration = intent.getLongExtra(EXTRA_GENERATION, 0L)
        val stats = queryBridgeTraffic(commandGeneration)
        val resultCode = if (stats == null) {
            RESULT_BRIDGE_STATS_STALE
        } else {
            RESULT_BRIDGE_STATS_OK
        }
        val values = stats ?: TrafficCounters.ZERO.toMap(commandGeneration, false)
        val bundle = Bundle().apply {
            putLong(EXTRA_BRIDGE_STATS_GENERATION, commandGeneration)
            putBoolean(EXTRA_BRIDGE_RUNNING, values["bridgeRunning"] as? Boolean ?: false)
            putLong(EXTRA_BRIDGE_TX_PACKETS, (values["txPackets"] as? Number)?.toLong() ?: 0L)
            putLong(EXTRA_BRIDGE_TX_BYTES, (values["txBytes"] as? Number)?.toLong() ?: 0L)
            putLong(EXTRA_BRIDGE_RX_PACKETS, (values["rxPackets"] as? Number)?.toLong() ?: 0L)
            putLong(EXTRA_BRIDGE_RX_BYTES, (values["rxBytes"] as? Number)?.toLong() ?: 0L)
        }
        try {
            receiver.send(resultCode, bundle)
        } catch (error: Throwable) {
            NativeLogger.error(TAG, "Failed to return olcRTC bridge stats", error)
        }
        if (!isOurServiceRunning && !isStartInProgress()) {
            shutdownComplete = true
            stopSelfResult(selfStartId)
        }
    }

    /**
     * Returns null unless the query's generation equals the recorded bridge attempt. Live counters
     * are read only when the service runs that command with a structurally ready bridge, and the
     * command generation is re-read before the result is built.
     */
    private fun queryBridgeTraffic(commandGeneration: Long): Map<String, Any>? =
        synchronized(bridgeStatsLock) {
            if (commandGeneration != bridgeCommandGeneration) return@synchronized null
            val activeGeneration = lifecycleGenerations.getCommandGeneration()
            val active = isOurServiceRunning &&
                commandGeneration == activeGeneration &&
                isBridgeStructurallyReady()
            val counters = if (active) readBridgeCounters() else null
            // Revalidate before publishing so a stale query exposes no counters.
            if (commandGeneration != lifecycleGenerations.getCommandGeneration()) return@synchronized null
            ServiceSupport.bridgeStats(
                commandGeneration,
                activeGeneration,
                isOurServiceRunning,
                active,
                bridgeBaseline,
                counters
            )
        }

    /**
     * Samples bridge readiness every second after connection, skips samples while recovery runs,
     * and fails the runtime once ConsecutiveFailureCounter reports a trip.
     */
    private fun startBridgeMonitor(
        generation: Long,
        authorizationGeneration: Long,
        startId: Int
    ) {
        stopBridgeMonitor()
        val thread = Thread {
            val failures = ConsecutiveFailureCounter(BRIDGE_MONITOR_FAILURE_SAMPLES)
            while (isCurrentGeneration(generation)) {
                try {
                    Thread.sleep(BRIDGE_MONITOR_INTERVAL_MS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return@Thread
                }
                if (!isCurrentGeneration(generation)) return@Thread
                if (recoveryInProgress) continue
                if (failures.recordSample(isBridgeStructurallyReady())) {
                    NativeLogger.error(
                        TAG,
                        "olcRTC bridge/core exited unexpectedly for generation $authorizationGeneration"
                    )
                    failRuntime(generation, authorizationGeneration, startId)
                    return@Thread
                }
            }
        }.apply {
            name = "olcrtc-bridge-monitor-$generation"
            start()
        }
        bridgeMonitorThread = thread
    }

    /**
     * The current thread is never interrupted, so the monitor or watchdog can call cleanup on
     * itself.
     */
    private fun stopBridgeMonitor() {
        val thread = bridgeMonitorThread
        bridgeMonitorThread = null
        if (thread != null && thread !== Thread.currentThread()) thread.interrupt()
    }

    /**
     * Queues a generation-scoped transport restart that the watchdog
     * performs once the grace period has passed.
     */
    private fun requestTransportRecovery(
        reason: String,
        recoveryGraceMs: Long = 0L,
        generation: Long
    ) {
        synchronized(this) {
            // Requests are taken only for the live, connected, non-recovering tunnel of this
            // generation.
            if (!isGenerationActive(generation) || !isOurServiceRunning || !tunnelConnected || recoveryInProgress) return
            // A pending request is replaced only by an immediate request while it is still inside
            // its grace period. For example, an RTC failure waiting out 25 s becomes due at once
            // when the upstream network is lost.
            if (pendingRecoveryReason != null &&
                (recoveryGraceMs > 0L ||
                    SystemClock.elapsedRealtime() >= pendingRecoveryReadyAtElapsed)
            ) {
                // Only an immediate request may replace a pending one that is still waiting.
                return
            }
            pendingRecoveryReason = reason
            pendingRecoveryReadyAtElapsed = SystemClock.elapsedRealtime() + recoveryGraceMs

            if (recoveryGraceMs > 0L) {
                NativeLogger.warn(
                    TAG,
                    "Recovery requested: $reason; waiting ${recoveryGraceMs}ms " +
                        "for self-rejoin"
                )
            } else {
                NativeLogger.warn(TAG, "Recovery requested: $reason")
            }
        }
    }

    /**
     * Restarts only the transport, keeping TUN and hev: stop the core, wait for the SOCKS port to
     * close, rebind the network, reconfigure, start, then wait for SOCKS and proxy readiness. Up
     * to three attempts, with a delay before attempts 2 and 3.
     */
    private fun recoverOlcRtcTransport(config: OlcRtcRuntimeConfig, generation: Long): Boolean {
        for (attempt in 1..MAX_RECOVERY_ATTEMPTS) {
            if (!isGenerationActive(generation)) return false
            if (attempt > 1) {
                val delay = recoveryDelayMs(attempt)
                NativeLogger.info(
                    TAG,
                    "Retrying olcRTC transport recovery attempt $attempt in ${delay}ms"
                )
                try {
                    Thread.sleep(delay)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
                if (!isGenerationActive(generation)) return false
            }

            try {
                if (!runResourceStage(generation) {
                        synchronized(mobileTransportLock) {
                            if (MobileBridge.isBridgeRunning()) {
                                MobileBridge.stopBridge()
                            }
                        }
                    }
                ) return false
                // The old listener must be gone before restart. Otherwise waitForSocksReady could
                // connect to the dying listener and report a false success.
                check(waitForSocksPortReleased(config)) {
                    "SOCKS port ${config.socksPort} did not close"
                }
                if (!isGenerationActive(generation)) return false

                if (!runResourceStage(generation) {
                        if (!bindProcessToActiveNetwork()) {
                            throw IllegalStateException("No usable upstream network")
                        }
                        synchronized(mobileTransportLock) {
                            MobileBridge.configure(this, config, generation)
                            MobileBridge.startTransport(config)
                        }
                    }
                ) return false
                MobileBridge.waitReady(config.waitReadyTimeoutMs)
                if (!isGenerationActive(generation)) return false

                check(waitForSocksReady(config, generation)) {
                    "SOCKS port did not reopen"
                }
                if (!config.debugSkipProxyReadiness) {
                    check(waitForProxyReady(config, generation)) {
                        "proxy readiness check failed"
                    }
                }
                return isGenerationActive(generation)
            } catch (error: Throwable) {
                if (!isGenerationActive(generation)) return false
                NativeLogger.warn(
                    TAG,
                    "olcRTC recovery attempt failed (${NativeLifecycleRules.classifyFailure(error)})"
                )
            }
        }

        if (isGenerationActive(generation)) {
            NativeLogger.error(
                TAG,
                "olcRTC recovery failed after $MAX_RECOVERY_ATTEMPTS attempts"
            )
        }
        return false
    }

    /**
     * Tries every probe URL through the local SOCKS proxy in rounds for up to 20 s, pausing 100 ms
     * between rounds. The first 2xx response passes, and it fails early if the core stops or the
     * generation changes.
     */
    private fun waitForProxyReady(config: OlcRtcRuntimeConfig, generation: Long): Boolean {
        val timeoutMs = 20_000L

        val started = SystemClock.elapsedRealtime()
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(config.socksHost, config.socksPort))
        // Every configured probe is tried, falling back to the defaults.
        val urls = if (probeUrls.isNotEmpty()) probeUrls else DEFAULT_PROBE_URLS
        var attempts = 0

        while (SystemClock.elapsedRealtime() - started < timeoutMs) {
            var running = false
            if (!runResourceStage(generation) {
                    running = MobileBridge.isBridgeRunning()
                }
            ) return false
            if (!running) {
                NativeLogger.error(TAG, "olcRTC stopped during proxy check")
                return false
            }
            for (url in urls) {
                if (!isCurrentGeneration(generation)) return false
                if (SystemClock.elapsedRealtime() - started >= timeoutMs) break
                attempts++
                try {
                    val connection = URL(url).openConnection(proxy) as HttpURLConnection
                    try {
                        HttpWorkarounds.applyConnectionClose(connection)
                        connection.connectTimeout = 3000
                        connection.readTimeout = 3000
                        connection.requestMethod = "GET"
                        val code = connection.responseCode
                        if (!isCurrentGeneration(generation)) return false
                        if (isSuccessfulProbeStatus(code)) {
                            NativeLogger.info(
                                TAG,
                                "Proxy connectivity check passed (HTTP $code, attempt $attempts)"
                            )
                            return true
                        }
                        NativeLogger.debug(TAG, "Proxy readiness probe got HTTP $code")
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    if (!isCurrentGeneration(generation)) return false
                    NativeLogger.debug(
                        TAG,
                        "Proxy readiness probe failed (${NativeLifecycleRules.classifyFailure(e)})"
                    )
                }
            }
            Thread.sleep(100)
            if (!isCurrentGeneration(generation)) return false
        }

        NativeLogger.warn(TAG, "Proxy readiness timeout after $attempts attempts")
        return false
    }

    /**
     * Diagnostic only: logs each probe result through the proxy and changes no state. Redirects
     * are not followed, so a 3xx response is logged as a warning.
     */
    private fun runConnectivityTest(config: OlcRtcRuntimeConfig, generation: Long) {
        if (HttpWorkarounds.shouldApplyWorkaround()) {
            NativeLogger.info(
                TAG,
                "[CONNECTIVITY TEST] skipped on Samsung Android ${Build.VERSION.RELEASE}"
            )
            return
        }

        val urls = probeUrls
        if (urls.isEmpty()) {
            NativeLogger.warn(TAG, "[CONNECTIVITY TEST] No probe URLs configured, skipping")
            return
        }

        // Wait a bit for tun2socks to settle
        Thread.sleep(1000)
        if (!shouldContinueConnectivityTest(generation)) {
            NativeLogger.debug(TAG, "[CONNECTIVITY TEST] skipped - tunnel already stopped")
            return
        }

        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(config.socksHost, config.socksPort))

        for ((index, urlString) in urls.withIndex()) {
            if (!shouldContinueConnectivityTest(generation)) break
            try {
                val url = URL(urlString)
                val connection = url.openConnection(proxy) as HttpURLConnection
                try {
                    HttpWorkarounds.applyConnectionClose(connection)
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.instanceFollowRedirects = false

                    val code = connection.responseCode
                    if (isSuccessfulProbeStatus(code)) {
                        NativeLogger.info(TAG, "[CONNECTIVITY TEST] probe ${index + 1}: HTTP $code")
                    } else {
                        NativeLogger.warn(TAG, "[CONNECTIVITY TEST] probe ${index + 1}: HTTP $code")
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                if (!shouldContinueConnectivityTest(generation)) break
                NativeLogger.warn(
                    TAG,
                    "[CONNECTIVITY TEST] probe ${index + 1} failed (${NativeLifecycleRules.classifyFailure(e)})"
                )
            }
        }
    }

    /**
     * True only while this generation still has the TUN, hev and the core all running.
     */
    private fun shouldContinueConnectivityTest(generation: Long): Boolean {
        var runtimeActive = false
        // Read the runtime state under the resource lock so teardown cannot interleave.
        if (!runResourceStage(generation) {
                runtimeActive = isOurServiceRunning &&
                    tun2socksRunning &&
                    MobileBridge.isBridgeRunning()
            }
        ) return false
        return runtimeActive
    }

    /**
     * Returns false only when hev misses its stop deadline; tun2socksRunning then stays true and
     * the caller abandons its stop. Every other failure to confirm that the core stopped kills the
     * process.
     */
    private fun cleanupResources(): Boolean {
        // Monitors, watchdog, network callback and wake lock go first, so nothing queues recovery
        // during teardown.
        clearBridgeAttempt()
        stopBridgeMonitor()
        stopWatchdog()
        unregisterNetworkMonitor()
        releaseWakeLock()
        pendingRecoveryReason = null
        pendingRecoveryReadyAtElapsed = 0L
        recoveryInProgress = false
        tunnelConnected = false
        watchdogTunStats = null
        watchdogStalledSamples = 0
        lastRtcConnectedAtElapsed = 0L
        lastRtcFailureAtElapsed = 0L
        rtcFailureCount = 0

        if (tun2socksRunning) {
            NativeLogger.info(TAG, "Stopping hev-socks5-tunnel with deadline...")
            val stopped = TunnelBridge.stopWithDeadline(
                TAG,
                hevBridgeLease
            ) {
                isOurServiceRunning = false
                setRunningFlag(false)
                clearAllStartingGenerations()
            }
            if (!stopped) return false

            tun2socksRunning = false
            hevBridgeLease = null
        }

        // The TUN is closed only after hev has stopped, and the running state is cleared even if
        // close throws.
        val closingTunFd = tunFd
        tunFd = null
        try {
            closingTunFd?.close()
        } catch (e: Exception) {
            NativeLogger.warnWithThrowable(TAG, "Error closing TUN fd", e)
        } finally {
            isOurServiceRunning = false
            setRunningFlag(false)
        }
        deleteTProxyConfigFile()

        var mobileTransportStopRequested = false
        synchronized(mobileTransportLock) {
            try {
                if (MobileBridge.isBridgeRunning()) {
                    NativeLogger.info(TAG, "Stopping olcRTC...")
                    MobileBridge.stopBridge()
                }
                mobileTransportStopRequested = true
            } catch (e: Throwable) {
                NativeLogger.error(
                    TAG,
                    "olcRTC stop failed (${NativeLifecycleRules.classifyFailure(e)})"
                )
            }
        }

        unbindProcessFromNetwork()

        // Credentials are cleared by port before activeConfig is dropped, since the port is only
        // known from it.
        activeConfig?.let { config ->
            LoopbackProxyAuthenticator.instance.clearCredentials(config.socksPort)
        }

        activeConfig = null

        // The short pause gives the core time to exit before confirmOlcRtcStopped checks it.
        try {
            Thread.sleep(200)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        val stopEffectConfirmed = confirmOlcRtcStopped()
        if (!mobileTransportStopRequested || !stopEffectConfirmed) {
            terminateForUnsafeLifecycle("olcRTC cleanup could not be confirmed")
        }
        return true
    }

    private fun confirmOlcRtcStopped(): Boolean =
        synchronized(mobileTransportLock) {
            try {
                if (MobileBridge.isBridgeRunning()) {
                    NativeLogger.error(TAG, "olcRTC remained running after cleanup")
                    false
                } else {
                    true
                }
            } catch (error: Throwable) {
                NativeLogger.error(
                    TAG,
                    "Unable to confirm olcRTC cleanup (${NativeLifecycleRules.classifyFailure(error)})"
                )
                false
            }
        }

    /**
     * Polls until a plain TCP connect to the SOCKS port succeeds. A refused connect means the
     * listener is not up yet; the core stopping or the generation changing ends the wait with
     * false.
     */
    private fun waitForSocksReady(config: OlcRtcRuntimeConfig, generation: Long): Boolean {
        val started = SystemClock.elapsedRealtime()

        while (SystemClock.elapsedRealtime() - started < SOCKS_READY_TIMEOUT_MS) {
            var running = false
            if (!runResourceStage(generation) {
                    running = MobileBridge.isBridgeRunning()
                }
            ) return false
            if (!running) {
                NativeLogger.error(TAG, "olcRTC is not running")
                return false
            }

            try {
                return Socket(config.socksHost, config.socksPort).use {
                    isCurrentGeneration(generation)
                }
            } catch (_: ConnectException) {
                // Expected while olcRTC is still binding/connecting the SOCKS server.
            } catch (e: Exception) {
                NativeLogger.warn(
                    TAG,
                    "SOCKS readiness check failed (${NativeLifecycleRules.classifyFailure(e)})"
                )
            }

            Thread.sleep(SOCKS_POLL_INTERVAL_MS)
            if (!isCurrentGeneration(generation)) return false
        }

        return false
    }

    /** Waits for the previous SOCKS listener to close. */
    private fun waitForSocksPortReleased(config: OlcRtcRuntimeConfig): Boolean {
        // A final check after the deadline lets a port that closed during the last sleep still
        // count as released.
        val deadline = SystemClock.elapsedRealtime() + SOCKS_RELEASE_TIMEOUT_MS
        while (SystemClock.elapsedRealtime() < deadline) {
            if (!isSocksPortOpen(config)) return true
            try {
                Thread.sleep(SOCKS_POLL_INTERVAL_MS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        return !isSocksPortOpen(config)
    }

    /**
     * Any failure to connect within 500 ms, of whatever kind, counts as closed.
     */
    private fun isSocksPortOpen(config: OlcRtcRuntimeConfig): Boolean =
        try {
            Socket().use { socket ->
                socket.connect(
                    InetSocketAddress(config.socksHost, config.socksPort),
                    SOCKS_CONNECT_TIMEOUT_MS
                )
            }
            true
        } catch (_: Exception) {
            false
        }

    /**
     * Waits up to 5 s for the previous instance's teardown. STALE means this generation was
     * superseded meanwhile; a timeout kills the process.
     */
    private fun awaitPredecessorTeardown(generation: Long, step: String): Boolean =
        when (
            awaitActiveGeneration(
                predecessorTeardown,
                5000L,
                generation,
                lifecycleGenerations::isTunnelGeneration
            )
        ) {
            GateResult.READY -> true
            GateResult.STALE -> false
            GateResult.PREDECESSOR_TIMEOUT -> {
                terminateForUnsafeLifecycle(
                    "Predecessor VPN service teardown timed out before $step"
                )
            }
        }

    /**
     * Tears down a startup that failed, then reports "error" under the command generation; each
     * step quits if a newer command took over.
     */
    private fun failStartup(generation: Long, authorizationGeneration: Long, startId: Int) {
        if (!awaitPredecessorTeardown(generation, "startup cleanup")) return
        synchronized(resourceLock) {
            if (!isCurrentGeneration(generation)) return
            if (!cleanupResources()) return
            if (!isCurrentGeneration(generation)) return
            clearStartingGeneration(generation)
            broadcastStatus("error", authorizationGeneration)
            if (!isCurrentGeneration(generation)) return
            finalizeTerminalOnMain(generation, startId)
        }
    }

    /**
     * Tears down a tunnel that failed after it was marked connected and
     * reports the error status.
     */
    private fun failRuntime(
        observedGeneration: Long,
        authorizationGeneration: Long,
        stopSelfStartId: Int
    ) {
        // Claim the generation first so a second failure report is ignored.
        val generation = lifecycleGenerations.nextGenerationIfCurrent(observedGeneration)
            ?: return
        if (!awaitPredecessorTeardown(generation, "runtime cleanup")) return
        synchronized(resourceLock) {
            if (!isCurrentGeneration(generation)) return
            if (!cleanupResources()) return
            if (!isCurrentGeneration(generation)) return
            // The start marker belongs to the observed generation, since the claimed one was never
            // published.
            clearStartingGeneration(observedGeneration)
            broadcastStatus("error", authorizationGeneration)
            if (!isCurrentGeneration(generation)) return
            finalizeTerminalOnMain(generation, stopSelfStartId)
        }
    }

    /**
     * Stops the current session without an incoming generation, as used by revoke, the enforcer,
     * an intent-less restart and an authorization change. With no command ever accepted there is
     * nothing to tear down, so the service stops at once.
     */
    private fun requestNativeStop(stopSelfStartId: Int?, broadcastDisconnecting: Boolean) {
        val commandGeneration = lifecycleGenerations.getCommandGeneration()
        fenceAuthorization(commandGeneration)
        stopAuthorizationEnforcer()
        if (commandGeneration <= 0L) {
            shutdownComplete = true
            if (stopSelfStartId != null) stopSelfResult(stopSelfStartId) else stopSelf()
            return
        }
        // Allocating a fresh tunnel generation supersedes running stages without changing the
        // command generation that the broadcasts carry.
        val generation = lifecycleGenerations.allocateTunnelGeneration()
        clearAllStartingGenerations()
        Thread {
            stopTunnel(stopSelfStartId, broadcastDisconnecting, generation, commandGeneration)
        }.apply {
            name = "olcrtc-native-stop-$generation"
            start()
        }
    }

    /**
     * Runs on the main thread. It re-checks the generation before and after releasing the
     * authorization attempt, so a command that arrives meanwhile keeps the service alive.
     */
    private fun finalizeTerminalOnMain(generation: Long, stopSelfStartId: Int?) {
        Handler(Looper.getMainLooper()).post {
            if (!isCurrentGeneration(generation)) return@post
            stopAuthorizationEnforcer()
            completeAuthorizationAttempt()
            stopForeground(STOP_FOREGROUND_REMOVE)
            if (!isCurrentGeneration(generation)) return@post
            shutdownComplete = true
            if (stopSelfStartId != null) {
                stopSelfResult(stopSelfStartId)
            } else {
                stopSelf()
            }
        }
    }

    private fun terminateForStartMarkerFailure(message: String): Nothing {
        terminateForUnsafeLifecycle(message)
    }

    // Kills the process when teardown cannot be proven.
    private fun terminateForUnsafeLifecycle(message: String): Nothing {
        NativeLogger.error(TAG, "$message; terminating olcRTC process")
        android.os.Process.killProcess(android.os.Process.myPid())
        // The throw follows the kill so the function can be typed as returning Nothing.
        throw IllegalStateException(message)
    }

    /**
     * Cleans up a destroyed instance off the main thread once its
     * predecessor has finished tearing down.
     */
    private fun cleanupDestroyedInstance() {
        // Allocating a tunnel generation makes every stage of this instance fail its next check.
        // The ticket is released only after cleanup and authorization completion.
        val commandGeneration = lifecycleGenerations.getCommandGeneration()
        lifecycleGenerations.allocateTunnelGeneration()
        // The ticket is what later instances' predecessor snapshots wait on.
        val dependency = TicketGateway.issueTicket()
        Thread {
            if (!dependency.predecessor.awaitMillis(5000L)) {
                terminateForUnsafeLifecycle(
                    "Predecessor teardown timed out during destroyed-instance cleanup"
                )
            }
            var completed = false
            try {
                synchronized(resourceLock) {
                    // Cleanup that cannot stop hev, or cannot delete this process's tombstones,
                    // leaves completed false and kills the process.
                    completed = if (!cleanupResources()) {
                        false
                    } else {
                        clearAllStartingGenerations()
                        deleteTombstonesForToken(filesDir, serviceProcessInstance, commandGeneration)
                    }
                }
            } catch (error: Throwable) {
                NativeLogger.error(TAG, "Destroyed-instance cleanup failed", error)
            }
            if (!completed) {
                terminateForUnsafeLifecycle("Destroyed olcRTC service instance could not clean up")
            }
            completeAuthorizationAttempt()
            TicketGateway.releaseTicket(dependency)
        }.apply {
            name = "olcrtc-destroy-cleanup"
            start()
        }
    }

    private fun tproxyConfigFile(): File = File(filesDir, TPROXY_CONFIG_FILE_NAME)

    private fun deleteTProxyConfigFile() {
        if (!ServiceSupport.deleteFile(tproxyConfigFile())) {
            NativeLogger.warn(TAG, "Failed to delete olcRTC tunnel runtime config")
        }
    }

    /**
     * Watches only non-VPN networks with internet access. A registration failure is logged, and
     * the watchdog's own network checks still run.
     */
    private fun registerNetworkMonitor() {
        if (networkCallbackRegistered) return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        try {
            connectivityManager.registerNetworkCallback(request, networkCallback)
            networkCallbackRegistered = true
            NativeLogger.info(TAG, "Registered olcRTC upstream network monitor")
        } catch (e: Exception) {
            NativeLogger.warnWithThrowable(TAG, "Failed to register upstream network monitor", e)
        }
    }

    private fun unregisterNetworkMonitor() {
        if (!networkCallbackRegistered) return
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            NativeLogger.warnWithThrowable(TAG, "Failed to unregister upstream network monitor", e)
        }
        networkCallbackRegistered = false
    }

    /**
     * Binding fails when no usable upstream exists or the system refuses it. During recovery the
     * TUN already exists, so its underlying network is updated too.
     */
    private fun bindProcessToActiveNetwork(): Boolean {
        val network = findPreferredUpstreamNetwork()
        if (network == null) {
            NativeLogger.warn(TAG, "No usable upstream network found before olcRTC start")
            return false
        }

        if (!connectivityManager.bindProcessToNetwork(network)) {
            NativeLogger.warn(TAG, "Failed to bind olcRTC process to upstream network")
            return false
        }

        boundNetwork = network
        if (tunFd != null && !setUnderlyingNetworks(arrayOf(network))) {
            NativeLogger.warn(TAG, "Failed to update VPN underlying network")
        }
        NativeLogger.info(TAG, "Bound olcRTC process to upstream network $network")
        return true
    }

    /**
     * Does nothing when no network was bound; boundNetwork is cleared even if unbinding fails.
     */
    private fun unbindProcessFromNetwork() {
        if (boundNetwork == null) return
        if (connectivityManager.bindProcessToNetwork(null)) {
            NativeLogger.info(TAG, "Unbound olcRTC process from upstream network")
        } else {
            NativeLogger.warn(TAG, "Failed to unbind olcRTC process from upstream network")
        }
        boundNetwork = null
    }

    /**
     * Periodically checks the transport, SOCKS port, upstream network,
     * pending recovery requests and TUN traffic, and restarts the transport
     * when one of them fails.
     */
    private fun startWatchdog(
        config: OlcRtcRuntimeConfig,
        generation: Long,
        authorizationGeneration: Long,
        startId: Int
    ) {
        stopWatchdog()
        watchdogTunStats = null
        watchdogStalledSamples = 0

        val thread = Thread {
            while (isGenerationActive(generation)) {
                try {
                    Thread.sleep(WATCHDOG_INTERVAL_MS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return@Thread
                }
                // Re-check after every blocking call.
                if (!isGenerationActive(generation)) return@Thread

                // Network and port probing can block, so it runs outside resourceLock; the state
                // snapshot below is taken under the lock.
                val preferredNetwork = findPreferredUpstreamNetwork()
                if (!isGenerationActive(generation)) return@Thread

                val socksPortOpen = isSocksPortOpen(config)
                if (!isGenerationActive(generation)) return@Thread

                var bridgeStillRunning = false
                var currentBoundNetwork: Network? = null
                var currentRecoveryReason: String? = null
                var currentRecoveryReadyAtElapsed = 0L
                var tunTrafficStalled = false
                if (!runResourceStage(generation) {
                        refreshWakeLock()
                        bridgeStillRunning = MobileBridge.isBridgeRunning()
                        currentBoundNetwork = boundNetwork
                        currentRecoveryReason = pendingRecoveryReason
                        currentRecoveryReadyAtElapsed = pendingRecoveryReadyAtElapsed
                        tunTrafficStalled = isTunTrafficStalled()
                    }
                ) return@Thread

                val pendingRecoveryReadyNow = currentRecoveryReason != null &&
                    SystemClock.elapsedRealtime() >= currentRecoveryReadyAtElapsed
                // The first matching reason wins, in this order: core stopped, port closed, no
                // upstream, upstream changed, due pending request, stalled traffic. A pending
                // request inside its grace period is skipped until it is due.
                val failureReason = when {
                    !bridgeStillRunning -> "olcRTC transport stopped"
                    !socksPortOpen -> "olcRTC SOCKS port closed"
                    preferredNetwork == null -> "no upstream network"
                    preferredNetwork != currentBoundNetwork -> "upstream network changed"
                    pendingRecoveryReadyNow -> currentRecoveryReason
                    tunTrafficStalled -> "TUN traffic has no upstream response"
                    else -> null
                } ?: continue

                if (!runResourceStage(generation) {
                        NativeLogger.warn(TAG, "Watchdog: $failureReason; restarting transport")
                        tunnelConnected = false
                        updateNotification("Reconnecting...")
                        broadcastStatus("connecting", authorizationGeneration)
                        recoveryInProgress = true
                    }
                ) return@Thread

                var recovered = false
                // recoveryInProgress is cleared in finally, so a throw from recovery does not
                // leave monitoring suppressed.
                val healthy = try {
                    recovered = recoverOlcRtcTransport(config, generation)
                    recovered && isBridgeStructurallyReady()
                } finally {
                    runResourceStage(generation) {
                        recoveryInProgress = false
                    }
                }

                // Recovery failures hand the session to failRuntime, which claims a new generation
                // and reports "error".
                if (!recovered || !healthy) {
                    if (!isGenerationActive(generation)) return@Thread
                    NativeLogger.error(
                        TAG,
                        "Watchdog: olcRTC recovery exhausted; returning control to the client failover cascade"
                    )
                    failRuntime(
                        generation,
                        authorizationGeneration,
                        startId
                    )
                    return@Thread
                }

                // A recovered tunnel whose authorization lapsed meanwhile is stopped instead of
                // reported as connected.
                if (!authorizationIsCurrent()) {
                    NativeLogger.warn(TAG, "Authorization changed during olcRTC recovery")
                    requestNativeStop(stopSelfStartId = null, broadcastDisconnecting = true)
                    return@Thread
                }

                if (!runResourceStage(generation) {
                        pendingRecoveryReason = null
                        pendingRecoveryReadyAtElapsed = 0L
                        watchdogTunStats = null
                        watchdogStalledSamples = 0
                        tunnelConnected = true
                        NativeLogger.info(TAG, "Watchdog: olcRTC transport recovered")
                        updateNotification("Connected", showDisconnectAction = true)
                        broadcastStatus("connected", authorizationGeneration)
                    }
                ) return@Thread
            }
        }.apply {
            name = "olcrtc-watchdog-$generation"
            start()
        }
        watchdogThread = thread
    }

    private fun isSuccessfulProbeStatus(responseCode: Int): Boolean =
        responseCode in 200..299

    /**
     * Compares the current counters with the previous sample. For example, tx +10 and rx +0 counts
     * as stalled, any rx growth or zero tx resets the count, and tx +3 with rx +0 leaves it
     * unchanged.
     */
    private fun isTunTrafficStalled(): Boolean {
        if (!tun2socksRunning) return false
        val sample = readBridgeCounters() ?: return false
        val previous = watchdogTunStats
        watchdogTunStats = sample
        if (previous == null) return false

        val txPacketDelta = sample.txPackets - previous.txPackets
        val rxPacketDelta = sample.rxPackets - previous.rxPackets
        watchdogStalledSamples = when {
            txPacketDelta >= WATCHDOG_STALLED_TX_PACKET_DELTA && rxPacketDelta <= 0L ->
                watchdogStalledSamples + 1
            rxPacketDelta > 0L || txPacketDelta <= 0L -> 0
            else -> watchdogStalledSamples
        }
        return watchdogStalledSamples >= WATCHDOG_STALLED_SAMPLE_LIMIT
    }

    private fun stopWatchdog() {
        val thread = watchdogThread
        watchdogThread = null
        if (thread != null && thread !== Thread.currentThread()) thread.interrupt()
    }

    /**
     * Persists this process's identity, or clears it, in the running flag file. Failures are only
     * logged.
     */
    private fun setRunningFlag(running: Boolean) {
        try {
            val written = writeProcessToken(
                File(filesDir, RUNNING_FLAG_FILE),
                running
            )
            if (!written) NativeLogger.warn(TAG, "Failed to persist running process identity")
        } catch (e: Exception) {
            NativeLogger.warn(TAG, ServiceSupport.describe(e))
        }
    }

    /**
     * Built once per START by parse. provider, transport and socksHost come from
     * OlcRtcConfigFactory; the remaining fields are read straight from the JSON.
     */
    data class OlcRtcRuntimeConfig(
        val label: String?,
        val provider: String,
        val transport: String,
        val roomId: String,
        val clientId: String,
        val keyHex: String,
        val socksHost: String,
        val socksPort: Int,
        val socksUser: String,
        val socksPass: String,
        val dnsServer: String?,
        val livenessIntervalMs: Int,
        val livenessTimeoutMs: Int,
        val livenessFailures: Int,
        val waitReadyTimeoutMs: Int,
        val debugSkipProxyReadiness: Boolean
    ) {
        companion object {
            /**
             * Malformed JSON throws JSONException, and a missing required key throws
             * IllegalArgumentException; startTunnel's catch turns either into failStartup. The vp8
             * flag is true when either vp8 key is present, and absent values default to 0.
             */
            fun parse(raw: String): OlcRtcRuntimeConfig {
                val json = JSONObject(raw)
                val provider = requireString(json, "provider")
                val transport = requireString(json, "transport")
                val socksHost = json.optString("socks_host")
                val wbToken = json.optString("wb_token")
                val effective = OlcRtcConfigFactory.createConfig(
                    provider,
                    transport,
                    socksHost,
                    wbToken.takeIf { it.isNotBlank() },
                    json.has("vp8_fps") || json.has("vp8_batch_size"),
                    json.optLong("vp8_fps", 0L),
                    json.optLong("vp8_batch_size", 0L)
                )
                return OlcRtcRuntimeConfig(
                    label = json.optString("label").takeIf { it.isNotBlank() },
                    provider = effective.provider,
                    transport = effective.transport,
                    roomId = requireString(json, "room_id"),
                    clientId = requireString(json, "client_id"),
                    keyHex = requireString(json, "key_hex"),
                    socksHost = effective.socksHost,
                    socksPort = json.optInt("socks_port", DEFAULT_SOCKS_PORT),
                    socksUser = json.optString("socks_user"),
                    socksPass = json.optString("socks_pass"),
                    dnsServer = json.optString("dns_server").takeIf { it.isNotBlank() },
                    livenessIntervalMs = json.optInt("liveness_interval_ms", 0),
                    livenessTimeoutMs = json.optInt("liveness_timeout_ms", 0),
                    livenessFailures = json.optInt("liveness_failures", 0),
                    waitReadyTimeoutMs = json.optInt(
                        "wait_ready_timeout_ms",
                        DEFAULT_WAIT_READY_TIMEOUT_MS
                    ),
                    debugSkipProxyReadiness = json.optBoolean(
                        "debug_skip_proxy_readiness",
                        false
                    )
                )
            }

            /**
             * The value is trimmed first, so a whitespace-only value is rejected like a missing
             * one.
             */
            fun requireString(json: JSONObject, key: String): String {
                val value = json.optString(key).trim()
                require(value.isNotEmpty()) { "$key is required" }
                return value
            }
        }
    }
}
