/*
 * Runs an Android VPN that starts the Hysteria2 core through vpnlib, waits for its local SOCKS5
 * port and for an HTTP probe sent through it, then establishes the TUN interface and passes its fd
 * to a hev-socks5-tunnel bridge. Each start or stop increments tunnelGeneration. Background
 * threads carry the generation they were launched with and give up at their next
 * isCurrentGeneration check, while resourceLock serialises the stages that touch native resources.
 * A start runs only after its command generation is persisted and TunnelAuthorizationStore
 * authorizes it. Teardown waits for the predecessor instance, runs cleanup, then posts the
 * terminal status on the main thread, or kills the process when native teardown cannot complete.
 */
package com.dalvovik.bratvpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.core.app.ServiceCompat
import app.tunnel.NativeLogger
import app.tunnel.AuthorizationDecision
import app.tunnel.BridgeReadiness
import app.tunnel.ConsecutiveFailureCounter
import app.tunnel.DeadlineEnforcer
import app.tunnel.GateResult
import app.tunnel.postIfCurrent
import app.tunnel.HttpWorkarounds
import app.tunnel.Label
import app.tunnel.NativeTunnelStopper
import app.tunnel.NotificationIcon
import app.tunnel.OwnerCache
import app.tunnel.ConfigFiles
import app.tunnel.QualificationStore
import app.tunnel.RecoveryProbe
import app.tunnel.RevocationDeadlineResolver
import app.tunnel.RouteExclusions
import app.tunnel.NativeStopResult
import app.tunnel.TunnelBridge
import app.tunnel.VpnGenerationFiles
import app.tunnel.captureClockSnapshot
import app.tunnel.getPositiveLongExtra
import app.tunnel.toEvidenceName
import app.tunnel.XrayStartupResultParser
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import vpnlib.Vpnlib

/**
 * VPN service tunnelling traffic through Hysteria2.
 *
 * ```
 * TUN interface → hev-socks5-tunnel → SOCKS5 127.0.0.1:10810 → Hysteria2 core (vpnlib JNI)
 * ```
 */
class SingBoxService : VpnService() {

    /**
     * Companion state is shared by every instance in the process, so a new service instance sees
     * the running flags and bridge baseline left by the previous one.
     */
    companion object {
        private const val TAG = "SingBoxService"

        /**
         * Broadcast action for VPN status updates.
         *
         * Broadcasts notify the app of VPN state changes:
         * - "connecting": Connection attempt started
         * - "connected": Proxy verified working, VPN interface established
         * - "disconnecting": Disconnect requested
         * - "disconnected": VPN stopped cleanly
         * - "error": VPN failed to start or crashed
         *
         */
        const val STATUS_BROADCAST = "com.dalvovik.bratvpn.SINGBOX_VPN_STATUS"
        /**
         * A start command; it passes acceptExternalCommand and the authorization checks in
         * onStartCommand before any tunnel work begins.
         */
        const val ACTION_START = "com.dalvovik.bratvpn.START_SINGBOX"
        const val ACTION_STOP = "com.dalvovik.bratvpn.STOP_SINGBOX"
        /**
         * Handled exactly like ACTION_STOP apart from an extra log line; both go through
         * requestStop and the same fenced teardown.
         */
        const val ACTION_FORCE_STOP = "com.dalvovik.bratvpn.FORCE_STOP_SINGBOX"

        /**
         * Inline config text; readTextPayload uses it only when EXTRA_CONFIG_PATH is absent.
         */
        const val EXTRA_CONFIG = "CONFIG"
        /**
         * Payload file path; it takes precedence over the inline extra and is deleted when a
         * command is rejected.
         */
        const val EXTRA_CONFIG_PATH = "CONFIG_PATH"
        const val EXTRA_NOTIFICATION_TITLE = "NOTIFICATION_TITLE"
        const val EXTRA_DISALLOWED_PACKAGES = "DISALLOWED_PACKAGES"
        const val EXTRA_EXCLUDED_ROUTE_CIDRS = "EXCLUDED_ROUTE_CIDRS"
        /**
         * File form of the excluded CIDR list; when present it wins over the inline list, and a
         * read failure yields an empty list.
         */
        const val EXTRA_EXCLUDED_ROUTE_CIDRS_PATH = "EXCLUDED_ROUTE_CIDRS_PATH"
        /**
         * An empty or missing list keeps the current value (initially the defaults); it does not
         * clear it.
         */
        const val EXTRA_DNS_SERVERS = "DNS_SERVERS"
        const val EXTRA_PROBE_URLS = "PROBE_URLS"
        /**
         * Monotonic command tag: acceptExternalCommand persists it to order commands, and
         * broadcasts echo it so receivers can match status to command.
         */
        const val EXTRA_GENERATION = "generation"
        const val EXTRA_AUTHORIZATION_REVISION = "authorizationRevision"

        const val EXTRA_STATUS = "status"
        /**
         * Carries the encoded OwnerCache owner, added only to the fatal "error" broadcast from
         * publishFatalDisconnect.
         */
        const val EXTRA_FATAL_PROCESS_INSTANCE = "fatalProcessInstance"

        /**
         * Key under which VpnGenerationFiles stores this service's last accepted command
         * generation.
         */
        private const val GENERATION_OWNER = "singbox_service"

        /**
         * True only from a non-null establish() until cleanup or publishFatalDisconnect clears it;
         * bridgeStatsFor and the connectivity test both require it.
         */
        @Volatile
        private var isOurServiceRunning = false

        /**
         * Set when a start is accepted and cleared on connect, on a stop request or on terminal
         * finalisation; while it or isOurServiceRunning is true, side commands do not call
         * stopSelf.
         */
        @Volatile
        private var isServiceStarting = false

        /**
         * Read-only view for the rest of the app; it reflects an established TUN, not merely a
         * started core.
         */
        val isVpnServiceRunning: Boolean
            get() = isOurServiceRunning

        // Bridge traffic counters are reported relative to the baseline recorded
        // for the current command generation; other generations get no sample.
        private val bridgeStatsLock = Any()
        /**
         * Counters captured when the bridge first passed readiness; later samples are reported
         * relative to them via deltaSince.
         */
        private var bridgeBaseline: TrafficCounters = TrafficCounters.ZERO
        /**
         * Generation the baseline belongs to; zero means no sample is available for any
         * generation.
         */
        @Volatile private var bridgeCommandGeneration = 0L

        /**
         * Returns null for a non-positive or foreign generation, or when no TUN is up. Otherwise,
         * if the bridge is alive and its stats parse, it returns totals relative to the baseline
         * with the second toMap argument true. If not, it returns zero counters with that argument
         * false, so callers can tell "no traffic" from "unreadable".
         */
        fun bridgeStatsFor(commandGeneration: Long): Map<String, Any?>? = synchronized(bridgeStatsLock) {
            if (commandGeneration <= 0L || commandGeneration != bridgeCommandGeneration || !isVpnServiceRunning) {
                null
            } else {
                val alive = runCatching { TProxyService.TProxyIsRunning() }.getOrDefault(false)
                val totals = if (alive) {
                    runCatching { TrafficCounters.fromArray(TProxyService.TProxyGetStats()) }.getOrNull()
                } else {
                    null
                }
                (totals?.deltaSince(bridgeBaseline) ?: TrafficCounters.ZERO).toMap(commandGeneration, totals != null)
            }
        }

        /**
         * Called once per start, right after waitForBridgeReady succeeds, so traffic before
         * readiness is excluded from later samples.
         */
        fun recordBridgeBaseline(commandGeneration: Long, baseline: TrafficCounters) = synchronized(bridgeStatsLock) {
            bridgeBaseline = baseline
            bridgeCommandGeneration = commandGeneration
        }
        /**
         * Called first in every cleanup, so bridgeStatsFor returns null for the old generation
         * while the bridge is being stopped.
         */
        fun clearBridgeState() = synchronized(bridgeStatsLock) {
            bridgeCommandGeneration = 0L
            bridgeBaseline = TrafficCounters.ZERO
        }

        private const val NOTIFICATION_ID = 2
        private const val CHANNEL_ID = "vpn_service"
        /**
         * Consecutive ready samples required by waitForBridgeReady; with the 50 ms sleep between
         * samples, three need at least 100 ms.
         */
        private const val BRIDGE_STABLE_SAMPLES = 3
        private const val BRIDGE_MONITOR_INTERVAL_MS = 1_000L
        /**
         * Threshold handed to ConsecutiveFailureCounter in the bridge monitor; recordSample
         * decides from it when the tunnel is failed.
         */
        private const val BRIDGE_MONITOR_FAILURE_SAMPLES = 3

        /**
         * Upper bound of waitForSocksReady; waitForProxyReady then has its own separate 20 s
         * budget.
         */
        private const val SOCKS_READY_TIMEOUT_MS = 8_000L
        private const val BRIDGE_READY_TIMEOUT_MS = 8_000L
        /**
         * Sleep between polls in both waitForSocksReady and waitForBridgeReady.
         */
        private const val SOCKS_POLL_INTERVAL_MS = 50L

        // SOCKS5 port served by the Hysteria2 core.
        private const val SOCKS_PORT = 10810

        /**
         * Used when the start command supplies no non-empty EXTRA_PROBE_URLS list.
         */
        private val DEFAULT_PROBE_URLS = listOf(
            "https://1.1.1.1/cdn-cgi/trace",
            "https://www.google.com/generate_204"
        )

        /**
         * Pushed into the VPN builder unless the start command supplies a non-empty
         * EXTRA_DNS_SERVERS list.
         */
        private val DEFAULT_DNS_SERVERS = listOf("1.1.1.1", "8.8.8.8", "9.9.9.9")
    }

    /**
     * Command generation of the currently authorized start; zero means no authorization attempt is
     * open, which disables enforcer arming and witnesses.
     */
    @Volatile private var activeStartGeneration = 0L
    @Volatile private var activeAuthorizationRevision = 0L
    /**
     * Later revision learned when authorization was revoked or expired;
     * publishQualificationTerminal reports the larger of this and the active revision.
     */
    @Volatile private var terminalAuthorizationRevision = 0L
    /**
     * Parsed from the start intent; null disables all qualification witness writes.
     */
    @Volatile private var activeQualification: DeviceLabNativeQualification? = null
    private var authorizationEnforcer: DeadlineEnforcer? = null
    private var ownerLeaseEnforcer: DeadlineEnforcer? = null
    /**
     * Owner token for this process id; currentOwner() is touched in onCreate and requestStop, and
     * its encoded form is attached to fatal broadcasts.
     */
    private val serviceProcessOwner = OwnerCache(android.os.Process.myPid()) { pid ->
        tokenForPid(pid)
    }

    /**
     * Rechecks the store for the active generation and revision; missing state or any exception
     * counts as not authorized.
     */
    private fun authorizationIsCurrent(): Boolean {
        val generation = activeStartGeneration
        val revision = activeAuthorizationRevision
        if (generation <= 0L || revision <= 0L) return false
        return runCatching {
            TunnelAuthorizationStore.checkAttempt(
                this,
                TunnelEngine.SINGBOX,
                generation,
                revision,
            ).isAuthorized
        }.getOrDefault(false)
    }

    /**
     * Replaces any running enforcer, then starts one bound to the current generation and revision.
     * On an authorized initial decision it arms the owner lease and returns true. Otherwise it
     * records the resolved terminal revision, stops the enforcer and returns false, which the
     * caller treats as an expired start.
     */
    private fun armAuthorizationEnforcer(): Boolean {
        stopAuthorizationEnforcer()
        val generation = activeStartGeneration
        val revision = activeAuthorizationRevision
        if (generation <= 0L || revision <= 0L) return false
        lateinit var enforcer: DeadlineEnforcer
        enforcer = DeadlineEnforcer(
            this,
            TunnelEngine.SINGBOX,
            generation,
            revision,
        ) { expectedGeneration, decision, nextRevision ->
            if (activeStartGeneration == generation && activeAuthorizationRevision == revision) {
                // Reached only while the same generation and revision are still active, so an
                // enforcer left from an earlier attempt cannot stop a newer one.
                NativeLogger.warn(TAG, "Stopping Hysteria2 after authorization ${decision.reason}")
                if (nextRevision > revision) terminalAuthorizationRevision = nextRevision
                // The larger generation keeps the stop from being tagged older than the current
                // command.
                requestStop(commandGeneration = maxOf(activeCommandGeneration.get(), expectedGeneration))
            }
        }
        authorizationEnforcer = enforcer
        // An exception from start() becomes null and is handled like a refused authorization.
        val initial = runCatching { enforcer.start() }.getOrNull()
        if (initial?.isAuthorized == true) {
            armOwnerLeaseEnforcer(generation, revision)
            return true
        }
        // Only an actual decision carries a deadline; with null the terminal revision stays zero.
        initial?.let { terminalAuthorizationRevision = RevocationDeadlineResolver.resolveDeadline(revision, it) }
        enforcer.stop()
        authorizationEnforcer = null
        return false
    }

    // Owner lease enforcement is not armed for this service.
    private fun armOwnerLeaseEnforcer(expectedGeneration: Long, expectedRevision: Long) {}

    private fun ownerLeaseGeneration(): Long = activeStartGeneration

    private fun stopOrphanedVpn(expectedGeneration: Long, expectedRevision: Long) {
        if (activeStartGeneration != expectedGeneration || activeAuthorizationRevision != expectedRevision) return
        NativeLogger.warn(TAG, "Stopping orphaned VPN after owner-death grace")
        requestStop(commandGeneration = activeCommandGeneration.get())
    }

    /**
     * Safe to call repeatedly; the field is nulled so a second call does nothing.
     */
    private fun stopAuthorizationEnforcer() {
        authorizationEnforcer?.stop()
        authorizationEnforcer = null
    }

    /**
     * Tells the store the engine stopped for the active generation. The attempt fields are reset
     * only when the store confirms; on failure or refusal they stay set and an error is logged.
     */
    private fun completeAuthorizationAttempt() {
        val generation = activeStartGeneration
        if (generation > 0L) {
            val result = runCatching {
                TunnelAuthorizationStore.stopEngine(
                    this,
                    TunnelEngine.SINGBOX,
                    generation,
                )
            }.getOrNull()
            if (result?.isAuthorized == true) {
                activeStartGeneration = 0L
                activeAuthorizationRevision = 0L
                terminalAuthorizationRevision = 0L
                activeQualification = null
            } else {
                NativeLogger.error(TAG, "Failed to complete Hysteria2 authorization attempt")
            }
        }
    }

    /**
     * Serialises cleanup, native start, establish and bridge start, so two generations never touch
     * tunFd or the bridge at once.
     */
    private val resourceLock = Any()
    /**
     * Incremented by every start, stop and destroy; a thread whose captured value differs abandons
     * its work.
     */
    private val tunnelGeneration = AtomicLong(0)
    // Generation of the most recent start or stop command.
    private val activeCommandGeneration = AtomicLong(0)
    /**
     * Teardown snapshot from TicketGateway, refreshed in onCreate and on every accepted command;
     * awaitPredecessorTeardown waits on it.
     */
    @Volatile private lateinit var predecessorTeardown: GenerationBarrier.Predecessor
    /**
     * Set only after a terminal status was posted and the service asked to stop; onDestroy skips
     * destroyed-instance cleanup when it is true.
     */
    @Volatile private var shutdownComplete = false
    /**
     * Owned under resourceLock; set by the establish stage and closed and cleared by cleanup.
     */
    private var tunFd: ParcelFileDescriptor? = null
    // Tun2socks bridge ownership token (see TunnelBridge) from the successful start-with-lease.
    private var hevBridgeLease: Label? = null
    /**
     * Guards the bridge stop in cleanup; it is set only after TunnelBridge.start returned.
     */
    private var tun2socksRunning = false
    private var notificationTitle = "BratVPN"
    /**
     * Elapsed-realtime of the connect; buildNotification shows the timer only when it is positive.
     */
    private var connectedAtElapsed = 0L
    private var dnsServers: List<String> = DEFAULT_DNS_SERVERS
    private var probeUrls: List<String> = DEFAULT_PROBE_URLS
    private var disallowedPackages: List<String> = emptyList()
    private var excludedRouteCidrs: List<String> = emptyList()

    // Excludes the user-selected apps from the tunnel; this app's own package is skipped here.
    private fun applyUserDisallowedPackages(builder: Builder) {
        // A package that cannot be found throws NameNotFoundException; it is logged and skipped so
        // the remaining packages are still excluded.
        disallowedPackages.forEach { pkg ->
            if (pkg != packageName) {
                @Suppress("InstanceOfCheckForException", "SwallowedException")
                try {
                    builder.addDisallowedApplication(pkg)
                } catch (e: PackageManager.NameNotFoundException) {
                    NativeLogger.warn(TAG, XrayStartupResultParser.skippedExclusionReason(pkg))
                }
            }
        }
    }

    /**
     * The snapshot is taken before super.onCreate so any teardown already in progress in the
     * process is covered before this instance does anything.
     */
    override fun onCreate() {
        predecessorTeardown = TicketGateway.currentSnapshot()
        super.onCreate()

        serviceProcessOwner.currentOwner()

        NativeLogger.initialize(applicationContext)
        NativeLogger.info(TAG, "ANDROID_VPNLIB_OWNER_GUARD=false")

        // Applied process-wide before any probe connection is opened.
        HttpWorkarounds.disableKeepAlive()
        // A read failure yields zero, which leaves readCommandGeneration to fall back to
        // tunnelGeneration + 1.
        activeCommandGeneration.set(
            runCatching { VpnGenerationFiles.readGeneration(this, GENERATION_OWNER) }.getOrDefault(0L)
        )

        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recovery probe: the tunnel counts as current only while the TUN is up, the generation
        // matches both the start and the last command, and the live process snapshot still matches
        // the one loaded here.
        if (intent?.action == "com.dalvovik.bratvpn.PROBE_RECOVERED_TUNNEL") {
            val initialSnapshot = ProcessStateStore.loadLiveSnapshot(this)
            RecoveryProbe.handleRecoveryIntent(
                intent = intent,
                socksPort = SOCKS_PORT,
                isCurrent = { generation ->
                    isOurServiceRunning &&
                        activeStartGeneration == generation &&
                        activeCommandGeneration.get() == generation &&
                        RecoveryProbe.isRecoveredTunnel(
                            ProcessStateStore.loadLiveSnapshot(this),
                            initialSnapshot,
                            TunnelEngine.SINGBOX,
                            generation,
                        )
                },
                armLogin = { true },
            )
            // Stops a service that was started only to answer this probe; a running tunnel is left
            // alone.
            if (!isOurServiceRunning && !isServiceStarting) stopSelf(startId)
            return START_NOT_STICKY
        }
        // Device-lab actions are answered before command-generation checks, so they never advance
        // the persisted generation.
        if (intent?.action == "com.dalvovik.bratvpn.device_lab.OBSERVE_QUALIFICATION_TERMINAL") {
            handleQualificationTerminalObservation(intent, startId)
            return START_NOT_STICKY
        }
        // Network observations, lifecycle actions and native probes are always answered with false
        // by this service.
        if (intent?.action == "com.dalvovik.bratvpn.device_lab.OBSERVE_QUALIFICATION_NETWORK") {
            rejectQualificationNetworkObservation(intent, startId)
            return START_NOT_STICKY
        }
        if (intent?.action == "com.dalvovik.bratvpn.device_lab.QUALIFICATION_LIFECYCLE") {
            rejectQualificationLifecycleAction(intent, startId)
            return START_NOT_STICKY
        }
        if (intent?.action == "com.dalvovik.bratvpn.device_lab.QUALIFY_NATIVE_TUNNEL") {
            rejectQualificationProbe(intent, startId)
            return START_NOT_STICKY
        }

        // Only START, STOP and FORCE_STOP are gated; a rejected command has already cleaned up and
        // possibly stopped the service.
        if (!acceptExternalCommand(intent, startId)) return START_NOT_STICKY
        // Refreshed per accepted command so the next teardown or start waits for whatever was in
        // flight at that moment.
        predecessorTeardown = TicketGateway.currentSnapshot()
        when (intent?.action) {
            ACTION_START -> {
                // With no explicit extra this falls back to the active or next generation, but
                // acceptExternalCommand has already required a persisted positive tag for START.
                val commandGeneration = readCommandGeneration(intent)
                val authorizationRevision =
                    intent.getPositiveLongExtra(EXTRA_AUTHORIZATION_REVISION)
                // An IllegalArgumentException from parsing becomes MALFORMED_STATE; a missing
                // qualification is presumably returned as null rather than thrown.
                val qualification = try {
                    DeviceLabNativeQualification.fromIntent(intent)
                } catch (_: IllegalArgumentException) {
                    rejectStartAuthorization(
                        intent,
                        commandGeneration,
                        startId,
                        AuthorizationDecision.MALFORMED_STATE,
                    )
                    return START_NOT_STICKY
                }
                if (authorizationRevision == null) {
                    rejectStartAuthorization(
                        intent,
                        commandGeneration,
                        startId,
                        AuthorizationDecision.MISSING_ATTEMPT,
                    )
                    return START_NOT_STICKY
                }
                // Any exception from the store becomes null and is reported as MALFORMED_STATE.
                val authorization = runCatching {
                    TunnelAuthorizationStore.refreshAttempt(
                        this,
                        TunnelEngine.SINGBOX,
                        commandGeneration,
                        authorizationRevision,
                    )
                }.getOrNull()
                if (authorization?.isAuthorized != true) {
                    rejectStartAuthorization(
                        intent,
                        commandGeneration,
                        startId,
                        authorization?.decision ?: AuthorizationDecision.MALFORMED_STATE,
                    )
                    return START_NOT_STICKY
                }
                // These fields must be set before arming, because armAuthorizationEnforcer and the
                // witness writers read them.
                activeStartGeneration = commandGeneration
                activeAuthorizationRevision = authorizationRevision
                terminalAuthorizationRevision = 0L
                activeQualification = qualification
                if (!armAuthorizationEnforcer()) {
                    rejectStartAuthorization(
                        intent,
                        commandGeneration,
                        startId,
                        AuthorizationDecision.EXPIRED,
                    )
                    return START_NOT_STICKY
                }

                // The new generation invalidates every thread of earlier starts or stops before
                // this start's resources are touched.
                val generation = tunnelGeneration.incrementAndGet()
                activeCommandGeneration.set(commandGeneration)
                shutdownComplete = false
                isServiceStarting = true
                // A path extra that cannot be read yields null here, which takes the "No config
                // provided" branch.
                val config = readTextPayload(intent, EXTRA_CONFIG, EXTRA_CONFIG_PATH)
                intent.getStringExtra(EXTRA_NOTIFICATION_TITLE)?.let { notificationTitle = it }
                intent.getStringArrayListExtra(EXTRA_DNS_SERVERS)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { dnsServers = it }
                intent.getStringArrayListExtra(EXTRA_PROBE_URLS)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { probeUrls = it }
                // Unlike DNS and probe URLs, the excluded apps are replaced on every start, so a
                // start without the extra clears them.
                disallowedPackages = intent.getStringArrayListExtra(EXTRA_DISALLOWED_PACKAGES)
                    ?: emptyList()
                excludedRouteCidrs = readStringListPayload(
                    intent,
                    EXTRA_EXCLUDED_ROUTE_CIDRS,
                    EXTRA_EXCLUDED_ROUTE_CIDRS_PATH,
                )
                if (config != null) {
                    startTunnel(config, generation, commandGeneration, startId)
                } else {
                    NativeLogger.error(TAG, "No config provided")
                    // The service enters the foreground before failing, as the other rejection
                    // paths do, so failStartup's stopForeground has a foreground to leave.
                    startVpnForeground(buildNotification("Disconnecting..."))
                    // Runs on its own thread because failStartup blocks on the predecessor wait
                    // and on cleanup.
                    Thread({ failStartup(generation, commandGeneration, startId) }, "singbox-startup-failure-$generation").start()
                }
            }
            ACTION_STOP, ACTION_FORCE_STOP -> {
                if (intent.action == ACTION_FORCE_STOP) {
                    NativeLogger.info(TAG, "Hard stop requested; starting fenced native teardown")
                }
                // readCommandGeneration prefers the extra that acceptExternalCommand just
                // persisted.
                requestStop(startId, commandGeneration = readCommandGeneration(intent))
            }
            else -> {
                // Covers a null intent from a system restart and any unknown action; the tunnel is
                // torn down without a "disconnecting" broadcast.
                NativeLogger.warn(TAG, "Service restarted without intent; broadcasting disconnected")
                requestStop(startId, broadcast = false, commandGeneration = readCommandGeneration(intent))
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Answers a terminal-observation request and reports true only for a parsed "singbox" request
     * that TerminalObservationGate accepts.
     */
    private fun handleQualificationTerminalObservation(intent: Intent, startId: Int) {
        val receiver = DeviceLabQualificationTerminalObservationRequest.getResultReceiver(intent)
        val request = runCatching {
            DeviceLabQualificationTerminalObservationRequest.fromIntent(intent)
        }.getOrNull()
        // Any sign of life counts, including a native core still running or a live process
        // snapshot still stored.
        val stillActive = tunFd != null || tun2socksRunning || isOurServiceRunning || isServiceStarting ||
            isHysteria2RunningSafely("qualification terminal observation") ||
            ProcessStateStore.loadLiveSnapshot(this) != null
        // stillActive is passed inverted as the first flag and as-is as the next two; the gate
        // decides what they mean.
        val observed = request != null && request.engine == "singbox" &&
            TerminalObservationGate.accept(
                this,
                request,
                TunnelEngine.SINGBOX,
                !stillActive,
                stillActive,
                stillActive,
            )
        // An unparsed request is answered with generation zero and false.
        DeviceLabQualificationTerminalObservationRequest.sendResult(receiver, request?.generation ?: 0L, observed)
        if (!isOurServiceRunning && !isServiceStarting) stopSelfResult(startId)
    }

    private fun rejectQualificationNetworkObservation(intent: Intent, startId: Int) {
        val receiver = QualificationNetworkObservationRequest.getResultReceiver(intent)
        val request = runCatching { QualificationNetworkObservationRequest.fromIntent(intent) }.getOrNull()
        // The generation falls back to the raw observation extra, so the caller can match the
        // refusal even when parsing failed.
        QualificationNetworkObservationRequest.sendResult(
            receiver,
            request?.generation
                ?: intent.getLongExtra("com.dalvovik.bratvpn.device_lab.observation_generation", 0L),
            false,
        )
        if (!isOurServiceRunning && !isServiceStarting) stopSelfResult(startId)
    }

    private fun rejectQualificationLifecycleAction(intent: Intent, startId: Int) {
        val receiver = QualificationLifecycleActionRequest.getResultReceiver(intent)
        val request = runCatching { QualificationLifecycleActionRequest.fromIntent(intent) }.getOrNull()
        QualificationLifecycleActionRequest.sendResult(
            receiver,
            request?.generation
                ?: intent.getLongExtra("com.dalvovik.bratvpn.device_lab.observation_generation", 0L),
            false,
        )
        if (!isOurServiceRunning && !isServiceStarting) stopSelfResult(startId)
    }

    /**
     * Parse errors and send failures are both absorbed, so a malformed probe cannot disturb the
     * service.
     */
    private fun rejectQualificationProbe(intent: Intent, startId: Int) {
        val receiver = DeviceLabQualificationProbeRequest.getResultReceiver(intent)
        val request = try {
            DeviceLabQualificationProbeRequest.fromIntent(intent)
        } catch (_: IllegalArgumentException) {
            null
        }
        runCatching {
            DeviceLabQualificationProbeRequest.sendResult(receiver, request?.generation ?: 0L, false)
        }
        if (!isOurServiceRunning && !isServiceStarting) stopSelfResult(startId)
    }

    // Resolves the command generation: the explicit extra, then the fallback,
    // then the active command generation, then the next tunnel generation.
    private fun readCommandGeneration(intent: Intent?, fallback: Long = 0L): Long {
        // Example: extra 0, fallback 0, activeCommandGeneration 7 gives 7; with all zero and
        // tunnelGeneration 3 it gives 4.
        val explicit = intent?.getLongExtra(EXTRA_GENERATION, 0L) ?: 0L
        if (explicit > 0L) return explicit
        if (fallback > 0L) return fallback
        val active = activeCommandGeneration.get()
        if (active > 0L) return active
        return tunnelGeneration.get() + 1L
    }

    private fun acceptExternalCommand(intent: Intent?, startId: Int): Boolean {
        // Other actions, including a null intent, pass without a generation check.
        if (intent?.action !in setOf(ACTION_START, ACTION_STOP, ACTION_FORCE_STOP)) return true
        val generation = intent!!.getLongExtra(EXTRA_GENERATION, 0L)
        val accepted = runCatching {
            // A write failure counts as rejection, so an unpersistable command never runs.
            VpnGenerationFiles.advanceGeneration(this, GENERATION_OWNER, generation)
        }.onFailure {
            NativeLogger.errorWithThrowable(TAG, "Failed to persist Hysteria2 command generation", it)
        }.getOrDefault(false)
        if (accepted) return true

        // Payload files of a rejected command are deleted so stale configs do not stay on disk.
        ConfigFiles.deletePayload(this, intent.getStringExtra(EXTRA_CONFIG_PATH))
        ConfigFiles.deletePayload(this, intent.getStringExtra(EXTRA_EXCLUDED_ROUTE_CIDRS_PATH))
        NativeLogger.warn(TAG, "Rejected stale or untagged Hysteria2 command generation=$generation")
        if (!isOurServiceRunning && !isServiceStarting) {
            // A START came through startForegroundService, so it still enters the foreground
            // before stopping.
            if (intent.action == ACTION_START) {
                startVpnForeground(buildNotification("Disconnecting..."))
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
            stopSelfResult(startId)
        }
        return false
    }

    /**
     * Undoes a start that failed authorization: enforcer off, payloads deleted, terminal witness,
     * store told the engine stopped, "error" broadcast.
     */
    private fun rejectStartAuthorization(
        intent: Intent,
        generation: Long,
        startId: Int,
        decision: AuthorizationDecision,
    ) {
        stopAuthorizationEnforcer()
        ConfigFiles.deletePayload(this, intent.getStringExtra(EXTRA_CONFIG_PATH))
        ConfigFiles.deletePayload(this, intent.getStringExtra(EXTRA_EXCLUDED_ROUTE_CIDRS_PATH))
        NativeLogger.warn(TAG, "Rejected Hysteria2 start: ${decision.reason}")
        publishQualificationTerminal("invalid")
        // The active attempt goes through completeAuthorizationAttempt so its fields reset; any
        // other generation is only reported to the store, and failures are ignored.
        if (activeStartGeneration == generation) {
            completeAuthorizationAttempt()
        } else {
            runCatching {
                TunnelAuthorizationStore.stopEngine(
                    this,
                    TunnelEngine.SINGBOX,
                    generation,
                )
            }
        }
        broadcastStatus("error", generation)
        if (!isOurServiceRunning && !isServiceStarting) {
            // The START came through startForegroundService: the foreground comes before the stop.
            startVpnForeground(buildNotification("Disconnecting..."))
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelfResult(startId)
        }
    }

    @Suppress("SameParameterValue")
    private fun requestStop(startId: Int? = null, broadcast: Boolean = true, commandGeneration: Long) {
        serviceProcessOwner.currentOwner()
        // Fencing runs while activeStartGeneration is still set, before the enforcer is dropped.
        fenceAuthorization(commandGeneration)
        stopAuthorizationEnforcer()
        val generation = tunnelGeneration.incrementAndGet()
        activeCommandGeneration.set(commandGeneration)
        isServiceStarting = false
        if (broadcast) broadcastStatus("disconnecting", commandGeneration)
        Thread({
            stopTunnel(generation, startId, commandGeneration)
        }, "singbox-stop-$generation").start()
    }

    /**
     * Sends startEngine with the larger of the stop and active generations; it does nothing
     * without an active attempt, and a failure is only logged.
     */
    private fun fenceAuthorization(
        generation: Long,
    ) {
        val expectedGeneration = activeStartGeneration
        if (generation <= 0L || expectedGeneration <= 0L) return
        val fenced = runCatching {
            TunnelAuthorizationStore.startEngine(
                this,
                TunnelEngine.SINGBOX,
                maxOf(generation, expectedGeneration),
            )
        }
        if (fenced.isFailure) {
            NativeLogger.error(TAG, "Failed to fence Hysteria2 authorization")
        }
    }

    /**
     * Foreground and "connecting" happen on the calling thread; the blocking start sequence runs
     * on a named worker.
     */
    private fun startTunnel(config: String, generation: Long, commandGeneration: Long, startId: Int) {
        startVpnForeground(buildNotification("Connecting..."))
        broadcastStatus("connecting", commandGeneration)
        Thread({
            try {
                doStartTunnel(config, generation, commandGeneration, startId)
            } catch (throwable: Throwable) {
                // Failures of a generation that was already replaced are dropped silently, because
                // the newer command owns teardown.
                if (isCurrentGeneration(generation)) {
                    NativeLogger.errorWithThrowable(TAG, "Failed to start tunnel", Exception(throwable))
                    failStartup(generation, commandGeneration, startId)
                }
            }
        }, "singbox-start-$generation").start()
    }

    /**
     * Waits for the predecessor, then cleans up under the lock. An "error" terminal is posted only
     * if cleanup fully succeeded and the generation is still current.
     */
    private fun failStartup(generation: Long, commandGeneration: Long, startId: Int) {
        if (!awaitPredecessorTeardown(generation, "startup cleanup")) return
        synchronized(resourceLock) {
            if (!isCurrentGeneration(generation)) return
            // A failed cleanup posts no terminal status; its unsafe paths have already reported a
            // fatal disconnect or killed the process.
            if (!cleanup() || !isCurrentGeneration(generation)) return
            finalizeTerminalOnMain(generation, commandGeneration, "error", startId)
        }
    }

    /**
     * Same sequence as failStartup, but without a startId, so the final stop uses stopSelf().
     */
    private fun failRunningTunnel(generation: Long, commandGeneration: Long) {
        if (!awaitPredecessorTeardown(generation, "runtime cleanup")) return
        synchronized(resourceLock) {
            if (!isCurrentGeneration(generation) || !cleanup() || !isCurrentGeneration(generation)) return
            finalizeTerminalOnMain(generation, commandGeneration, "error")
        }
    }

    /**
     * The default tag mirrors readCommandGeneration's last two fallbacks.
     */
    private fun stopTunnel(
        generation: Long,
        startId: Int? = null,
        commandGeneration: Long = activeCommandGeneration.get().takeIf { it > 0L }
            ?: (tunnelGeneration.get() + 1L),
    ) {
        if (!awaitPredecessorTeardown(generation, "tunnel stop")) return
        synchronized(resourceLock) {
            if (!isCurrentGeneration(generation) || !cleanup() || !isCurrentGeneration(generation)) return
            finalizeTerminalOnMain(generation, commandGeneration, "disconnected", startId)
        }
    }

    /**
     * Pipeline: clean old resources, start the core, wait for SOCKS, verify a proxied probe,
     * establish the TUN, start the bridge, wait for bridge readiness, then finalise. Each stage
     * checks the generation so a newer command can abandon it midway.
     */
    private fun doStartTunnel(config: String, generation: Long, commandGeneration: Long, startId: Int) {
        val startRealtimeMs = SystemClock.elapsedRealtime()
        if (!awaitPredecessorTeardown(generation, "tunnel start")) return
        var cleaned = false
        // Requires both that the stage ran for this generation and that cleanup reported success.
        if (!runResourceStage(generation) { cleaned = cleanup() } || !cleaned) return

        NativeLogger.info(TAG, "Starting with ${dnsServers.size} DNS server(s)")
        NativeLogger.info(TAG, "Starting with ${probeUrls.size} probe endpoint(s)")

        NativeLogger.info(TAG, "Starting Hysteria2 via vpnlib JNI")
        var startError: String? = null
        // A LinkageError means the vpnlib JNI library is unavailable; it is logged and rethrown to
        // startTunnel's catch, which fails the startup.
        if (!runResourceStage(generation) {
                startError = try {
                    Vpnlib.hysteria2Start(config)
                } catch (error: LinkageError) {
                    NativeLogger.errorWithThrowable(TAG, "Vpnlib JNI not loaded", Exception(error))
                    throw error
                }
            }) return
        if (startError == null || !isCurrentGeneration(generation)) return

        // An empty string from hysteria2Start means success; any text is a failure.
        if (startError!!.isNotEmpty()) {
            NativeLogger.error(TAG, "Hysteria2 start failed")
            failStartup(generation, commandGeneration, startId)
            return
        }
        // SOCKS readiness only shows the core's listener is open; outbound connectivity is checked
        // next by waitForProxyReady.
        if (!waitForSocksReady(generation)) {
            if (isCurrentGeneration(generation)) {
                NativeLogger.error(TAG, "Hysteria2 SOCKS5 port not open after ${SOCKS_READY_TIMEOUT_MS}ms")
                failStartup(generation, commandGeneration, startId)
            }
            return
        }
        if (!isCurrentGeneration(generation)) return

        val socksMs = SystemClock.elapsedRealtime() - startRealtimeMs
        NativeLogger.info(TAG, "Hysteria SOCKS5 proxy ready on port $SOCKS_PORT (+${socksMs} ms since start)")
        if (!waitForProxyReady(generation)) {
            if (isCurrentGeneration(generation)) {
                NativeLogger.error(TAG, "Proxy not ready — Hysteria2 outbound may not have connected")
                failStartup(generation, commandGeneration, startId)
            }
            return
        }
        if (!isCurrentGeneration(generation)) return

        val tunnelMs = SystemClock.elapsedRealtime() - startRealtimeMs
        NativeLogger.info(TAG, "Proxy connectivity verified (+${tunnelMs} ms since start)")

        val vpnServiceStartRealtimeMs = SystemClock.elapsedRealtime()
        // Default IPv4 and IPv6 routes send all traffic into the TUN unless excluded below.
        val builder = Builder().apply {
            addAddress("172.19.0.1", 30)
            dnsServers.forEach { addDnsServer(it) }
            setMtu(8500)
            setSession("BratVPN")
            setBlocking(false)
            addRoute("0.0.0.0", 0)
            addRoute("::", 0)
        }
        val builderElapsedMs = SystemClock.elapsedRealtime() - vpnServiceStartRealtimeMs

        val exclusionsStartRealtimeMs = SystemClock.elapsedRealtime()
        RouteExclusions.applyExclusions(builder, excludedRouteCidrs, TAG)
        val exclusionsElapsedMs = SystemClock.elapsedRealtime() - exclusionsStartRealtimeMs

        val selfDisallowStartRealtimeMs = SystemClock.elapsedRealtime()
        // The app's own package is always excluded; the in-process core's outbound traffic and the
        // probes belong to this package and so stay outside the TUN.
        builder.addDisallowedApplication(packageName)
        val selfDisallowElapsedMs = SystemClock.elapsedRealtime() - selfDisallowStartRealtimeMs

        val userDisallowStartRealtimeMs = SystemClock.elapsedRealtime()
        applyUserDisallowedPackages(builder)
        val userDisallowElapsedMs = SystemClock.elapsedRealtime() - userDisallowStartRealtimeMs

        var readyToEstablishRealtimeMs = 0L
        var establishedTunFd: ParcelFileDescriptor? = null
        var establishElapsedMs = 0L
        val establishRequestRealtimeMs = SystemClock.elapsedRealtime()
        // lockWait measures the wait for resourceLock before establish runs; tunFd and the running
        // flag are published inside the lock.
        if (!runResourceStage(generation) {
                readyToEstablishRealtimeMs = SystemClock.elapsedRealtime() - establishRequestRealtimeMs
                val establishStartRealtimeMs = SystemClock.elapsedRealtime()
                establishedTunFd = builder.establish()
                establishElapsedMs = SystemClock.elapsedRealtime() - establishStartRealtimeMs
                tunFd = establishedTunFd
                isOurServiceRunning = establishedTunFd != null
            }) return

        val fd = establishedTunFd?.fd
        if (fd != null) {
            val sinceStartMs = SystemClock.elapsedRealtime() - startRealtimeMs
            NativeLogger.info(TAG, "TUN interface established, fd=$fd (+${sinceStartMs} ms since start)")
            NativeLogger.info(TAG, "TUN establish timing: builder=${builderElapsedMs}ms exclusions=${exclusionsElapsedMs}ms selfExclude=${selfDisallowElapsedMs}ms userExclude=${userDisallowElapsedMs}ms lockWait=${readyToEstablishRealtimeMs}ms establish=${establishElapsedMs}ms")

            // The bridge config is rewritten on every start from buildTProxyConfig.
            val configFile = File(filesDir, "tproxy.yml")
            NativeLogger.info(TAG, "Starting hev-socks5-tunnel: fd=$fd -> socks5://127.0.0.1:$SOCKS_PORT")
            try {
                if (!runResourceStage(generation) {
                        configFile.writeText(buildTProxyConfig())
                        // The lease returned by the start is kept for stopWithDeadline;
                        // publishFatalDisconnect is passed as the terminator.
                        hevBridgeLease = TunnelBridge.start(
                            owner = TAG,
                            engineKey = "singbox:$generation",
                            configPath = configFile.absolutePath,
                            tunFd = fd,
                            terminator = ::publishFatalDisconnect,
                        )
                        // Set only after start returned, so a throwing start leaves cleanup with
                        // no bridge to stop.
                        tun2socksRunning = true
                    }) return
            } catch (failure: Throwable) {
                if (!isCurrentGeneration(generation)) return
                NativeLogger.errorWithThrowable(TAG, "Failed to start hev-socks5-tunnel", Exception(failure))
                failStartup(generation, commandGeneration, startId)
                return
            }
            // Null means readiness timed out or the generation changed; the latter fails silently.
            val baseline = waitForBridgeReady(generation)
            if (baseline == null) {
                if (isCurrentGeneration(generation)) {
                    NativeLogger.error(TAG, "hev bridge failed structural startup readiness")
                    failStartup(generation, commandGeneration, startId)
                }
                return
            }
            // Recorded before the generation check, so a later cleanup clears it in either case.
            recordBridgeBaseline(commandGeneration, baseline)
            if (!isCurrentGeneration(generation)) return
            // finalizeConnectedOnMain posts "connected" to the main thread; the monitor and the
            // connectivity test start alongside it.
            finalizeConnectedOnMain(generation, commandGeneration)
            startBridgeMonitor(generation, commandGeneration)
            // The connectivity test only logs; its result never changes the tunnel state.
            Thread { runConnectivityTest() }.start()
        } else {
            // establish() returns null when the VPN permission is not granted, among other cases;
            // the tunnel then fails like any other start error.
            NativeLogger.error(TAG, "VPN interface establish() returned null")
            failStartup(generation, commandGeneration, startId)
        }
    }

    /**
     * Hands the block to postIfCurrent with this generation, a tunnel-generation reader and a
     * main-looper poster. Authorization is rechecked at that moment, since it may have lapsed
     * during the startup wait.
     */
    private fun finalizeConnectedOnMain(generation: Long, commandGeneration: Long) {
        postIfCurrent(
            generation,
            { tunnelGeneration.get() },
            { Handler(Looper.getMainLooper()).post(it) },
        ) {
            // A lapsed authorization turns the pending connect into a normal stop tagged with this
            // command generation.
            if (!authorizationIsCurrent()) {
                NativeLogger.warn(TAG, "Authorization changed during Hysteria2 startup")
                requestStop(commandGeneration = commandGeneration)
                return@postIfCurrent
            }
            NativeLogger.info(TAG, "Tunnel started successfully")
            connectedAtElapsed = SystemClock.elapsedRealtime()
            isServiceStarting = false
            updateNotification("Connected", showTimer = true)
            if (isCurrentGeneration(generation)) {
                publishQualificationConnected()
                broadcastStatus("connected", commandGeneration)
            }
        }
    }

    /**
     * On the main thread it clears the starting flag, drops the enforcer, writes the terminal
     * witness, completes authorization and broadcasts the status. Only while the generation is
     * still current does it leave the foreground and stop the service.
     */
    private fun finalizeTerminalOnMain(
        generation: Long,
        commandGeneration: Long,
        status: String,
        startId: Int? = null,
    ) {
        postIfCurrent(
            generation,
            { tunnelGeneration.get() },
            { Handler(Looper.getMainLooper()).post(it) },
        ) {
            isServiceStarting = false
            stopAuthorizationEnforcer()
            publishQualificationTerminal(status)
            completeAuthorizationAttempt()
            broadcastStatus(status, commandGeneration)
            // A newer command may arrive between the steps above; then the service stays in the
            // foreground for that command.
            if (!isCurrentGeneration(generation)) return@postIfCurrent
            stopForeground(STOP_FOREGROUND_REMOVE)
            if (!isCurrentGeneration(generation)) return@postIfCurrent
            // Marked before stopping so onDestroy does not start a second cleanup for this
            // instance.
            shutdownComplete = true
            if (startId != null) stopSelfResult(startId) else stopSelf()
        }
    }

    // Waits for the predecessor service instance to finish its teardown; a
    // timeout terminates the VPN process.
    private fun awaitPredecessorTeardown(generation: Long, action: String): Boolean {
        // Waits up to 5 s. READY proceeds; STALE means a newer generation took over;
        // PREDECESSOR_TIMEOUT kills the process, since overlapping native teardown would be
        // unsafe.
        return when (GenerationGate.awaitTeardown(
            predecessorTeardown,
            5_000L,
            generation,
            tunnelGeneration::get,
        )) {
            GateResult.READY -> true
            GateResult.STALE -> false
            GateResult.PREDECESSOR_TIMEOUT -> {
                terminateForUnsafeLifecycle("Predecessor VPN service teardown timed out before $action")
                false
            }
        }
    }

    /**
     * Reports a fatal disconnect first so the app receives an "error" status before the process
     * dies.
     */
    private fun terminateForUnsafeLifecycle(message: String) {
        NativeLogger.error(TAG, "$message; terminating VPN process")
        publishFatalDisconnect()
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Samples every second while the generation is current; each sample publishes traffic stats
     * and refreshes the connected witness when ready. Once the failure counter trips, it fails the
     * running tunnel.
     */
    private fun startBridgeMonitor(generation: Long, commandGeneration: Long) {
        Thread({
            val failures = ConsecutiveFailureCounter(BRIDGE_MONITOR_FAILURE_SAMPLES)
            while (isCurrentGeneration(generation)) {
                Thread.sleep(BRIDGE_MONITOR_INTERVAL_MS)
                if (!isCurrentGeneration(generation)) break
                val ready = isBridgeStructurallyReady()
                publishBridgeStats(commandGeneration)
                if (ready) publishQualificationConnected()
                if (failures.recordSample(ready)) {
                    NativeLogger.error(TAG, "Hysteria2 bridge/core exited unexpectedly for generation $commandGeneration")
                    failRunningTunnel(generation, commandGeneration)
                    break
                }
            }
        }, "singbox-bridge-monitor-$generation").start()
    }

    /**
     * Teardown order: bridge, then TUN fd, then core. Returns true only when the bridge stopped
     * (if running) and the core reports STOPPED; on false the caller posts no terminal status.
     */
    private fun cleanup(): Boolean {
        clearBridgeState()
        // 1) Stop hev-socks5-tunnel under a deadline; give up if it cannot be stopped safely.
        if (tun2socksRunning) {
            NativeLogger.info(TAG, "Stopping hev-socks5-tunnel with deadline...")
            val bridgeStopped = TunnelBridge.stopWithDeadline(
                TAG,
                hevBridgeLease,
                ::publishFatalDisconnect,
            )
            // An unstoppable bridge leaves the lease and the running flag in place and skips the
            // TUN and core steps.
            if (!bridgeStopped) return false
            tun2socksRunning = false
            hevBridgeLease = null
        }

        // 2) Close TUN fd before stopping Hysteria2; the running flag is cleared
        //    even if the close fails.
        val fd = tunFd
        // The field is cleared before closing so no other stage can use an fd being closed.
        tunFd = null
        try {
            if (fd != null) {
                @Suppress("InstanceOfCheckForException", "SwallowedException")
                try {
                    fd.close()
                } catch (e: Exception) {
                    NativeLogger.warnWithThrowable(TAG, "Error closing TUN fd", e)
                }
            }
        } finally {
            isOurServiceRunning = false
        }

        NativeLogger.info(TAG, "Stopping Hysteria2 with deadline...")
        // Polls every 50 ms for up to 3 s. If the core is still running, beforeTerminate publishes
        // a fatal disconnect and then the process is killed.
        return NativeTunnelStopper.stopWithTimeout(
            stopNative = { Vpnlib.hysteria2Stop() },
            isRunningNative = { Vpnlib.hysteria2IsRunning() },
            timeoutMillis = 3_000L,
            pollIntervalMillis = 50L,
            beforeTerminate = {
                NativeLogger.error(TAG, "Hysteria2 cleanup became unsafe; terminating VPN process")
                publishFatalDisconnect()
            },
            terminateProcess = { android.os.Process.killProcess(android.os.Process.myPid()) },
        ) == NativeStopResult.STOPPED
    }

    /**
     * Bumps the generation so every thread of this instance stops at its next check. If the 5 s
     * predecessor wait times out or cleanup fails, the process is killed. The ticket is therefore
     * released only after a full cleanup and the disconnected status.
     */
    private fun cleanupDestroyedInstance() {
        tunnelGeneration.incrementAndGet()
        isServiceStarting = false
        // The ticket is held until cleanup and the status write finish, so the next instance's
        // predecessor wait covers this teardown.
        val gatewayTicket = TicketGateway.issueTicket()
        Thread({
            if (!gatewayTicket.predecessor.awaitMillis(5_000L)) {
                terminateForUnsafeLifecycle("Predecessor teardown timed out during destroyed-instance cleanup")
                return@Thread
            }
            val cleaned = try {
                // Runs under resourceLock, so it cannot interleave with a stage still finishing
                // from this instance's threads.
                synchronized(resourceLock) { cleanup() }
            } catch (throwable: Throwable) {
                NativeLogger.errorWithThrowable(TAG, "Destroyed-instance cleanup failed", throwable)
                false
            }
            if (!cleaned) {
                terminateForUnsafeLifecycle("Destroyed Hysteria2 service instance could not clean up")
                return@Thread
            }
            publishQualificationTerminal("disconnected")
            completeAuthorizationAttempt()
            // The status goes only to ProcessStateStore; no broadcast is sent from the destroyed
            // instance.
            ProcessStateStore.publishStatus(this, TunnelEngine.SINGBOX, "disconnected", activeCommandGeneration.get())
            TicketGateway.releaseTicket(gatewayTicket)
        }, "singbox-destroy-cleanup").start()
    }

    /**
     * The enforcer is stopped first so it cannot issue a stop into a destroyed instance.
     */
    override fun onDestroy() {
        stopAuthorizationEnforcer()
        if (!shutdownComplete) cleanupDestroyedInstance()
        super.onDestroy()
    }

    /**
     * A system revocation goes through requestStop with the active or next command generation.
     */
    override fun onRevoke() {
        requestStop(commandGeneration = readCommandGeneration(null))
        super.onRevoke()
    }

    /**
     * From Android 14 the special-use foreground type is declared explicitly; earlier versions
     * pass type 0 through ServiceCompat.
     */
    private fun startVpnForeground(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                0,
            )
        }
    }

    /**
     * Every status goes to ProcessStateStore and to a broadcast limited to this package.
     */
    private fun broadcastStatus(status: String, generation: Long) {
        ProcessStateStore.publishStatus(this, TunnelEngine.SINGBOX, status, generation)
        val intent = Intent(STATUS_BROADCAST).apply {
            setPackage(packageName)
            putExtra(EXTRA_STATUS, status)
            putExtra(EXTRA_GENERATION, generation)
        }
        sendBroadcast(intent)
    }

    /**
     * Called as the bridge terminator and before every process kill. It clears the running flag
     * and broadcasts "error" with the process owner, but only when a command generation is known.
     */
    internal fun publishFatalDisconnect() {
        isOurServiceRunning = false
        val generation = activeCommandGeneration.get()
        if (generation <= 0L) return
        val processOwner = serviceProcessOwner.currentOwner()
        val intent = Intent(STATUS_BROADCAST).apply {
            setPackage(packageName)
            putExtra(EXTRA_STATUS, "error")
            putExtra(EXTRA_GENERATION, generation)
            if (processOwner != null) {
                putExtra(EXTRA_FATAL_PROCESS_INSTANCE, processOwner.encode())
            }
        }
        sendBroadcast(intent)
    }

    /**
     * Missing stats still publish a zero-count record marked unavailable, so readers always get a
     * sample per tick.
     */
    private fun publishBridgeStats(generation: Long) {
        val stats = bridgeStatsFor(generation)
            ?: TrafficCounters.ZERO.toMap(generation, false)
        ProcessStateStore.publishStats(this, TunnelEngine.SINGBOX, generation, stats)
    }

    /**
     * Writes a connected witness only with an active qualification, a known boot count and a fresh
     * physical-network anchor; otherwise nothing is saved.
     */
    private fun publishQualificationConnected() {
        val qualification = activeQualification ?: return
        val capturedAt = captureClockSnapshot(this)
        val bootCount = capturedAt.bootCount ?: return
        val anchor = QualificationStore.loadFresh(
            this,
            capturedAt.elapsedRealtimeMs,
            bootCount.toLong(),
        ) ?: return
        // Null when the bridge sample does not belong to the active start generation; the byte
        // counts then default to zero.
        val stats = bridgeStatsFor(activeStartGeneration)
        val witness = DeviceLabQualificationWitness.journalConnected(
            qualification = qualification,
            physicalNetwork = anchor,
            engine = TunnelEngine.SINGBOX.toEvidenceName(),
            authorizationGeneration = activeStartGeneration,
            authorizationRevision = activeAuthorizationRevision,
            ownerProofPresent = isOurServiceRunning && tunFd != null,
            bridgeReady = isBridgeStructurallyReady(),
            protocolProbeSucceeded = false,
            controlPathEvidenceBound = false,
            protocolEvidenceBound = false,
            payloadEvidenceBound = false,
            nativeRxBytes = stats?.get("rxBytes") as? Long ?: 0L,
            nativeTxBytes = stats?.get("txBytes") as? Long ?: 0L,
            observedElapsedRealtimeMs = capturedAt.elapsedRealtimeMs,
            bootCount = bootCount.toLong(),
        ) ?: return
        DeviceLabQualificationWitnessStore.saveWitness(this, witness)
    }

    private fun publishQualificationTerminal(status: String) {
        val qualification = activeQualification ?: return
        val startGeneration = activeStartGeneration
        // Prefers the revision learned at revocation, so a terminal witness after expiry carries
        // the newer revision.
        val revision = maxOf(activeAuthorizationRevision, terminalAuthorizationRevision)
        if (startGeneration <= 0L || revision <= 0L) return
        val capturedAt = captureClockSnapshot(this)
        val bootCount = capturedAt.bootCount ?: return
        val anchor = QualificationStore.loadFresh(
            this,
            capturedAt.elapsedRealtimeMs,
            bootCount.toLong(),
        ) ?: return
        // Teardown evidence: any surviving TUN, bridge, running flag or core marks ownership and
        // bridge as still present.
        val stillActive =
            tunFd != null || tun2socksRunning || isOurServiceRunning ||
                isHysteria2RunningSafely("qualification teardown")
        val witness = DeviceLabQualificationWitness.journalTerminal(
            qualification = qualification,
            physicalNetwork = anchor,
            engine = TunnelEngine.SINGBOX.toEvidenceName(),
            authorizationGeneration = startGeneration,
            authorizationRevision = revision,
            status = status,
            ownerProofPresent = stillActive,
            bridgeReady = stillActive,
            nativeRxBytes = 0L,
            nativeTxBytes = 0L,
            observedElapsedRealtimeMs = capturedAt.elapsedRealtimeMs,
            bootCount = bootCount.toLong(),
        ) ?: return
        DeviceLabQualificationWitnessStore.saveWitness(this, witness)
    }

    /**
     * The content intent reuses the existing MainActivity task instead of stacking a new activity.
     */
    private fun buildNotification(status: String, showTimer: Boolean = false): Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val launchPending = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(notificationTitle)
            .setContentText(status)
            .setSmallIcon(NotificationIcon.SMALL_ICON)
            .setOngoing(true)
            .setContentIntent(launchPending)

        // The wall-clock "when" is shifted back by the uptime, so the chronometer counts from the
        // connect; after 90 000 ms of uptime it starts at 1:30.
        if (showTimer && connectedAtElapsed > 0) {
            builder.setUsesChronometer(true)
            val uptime = SystemClock.elapsedRealtime() - connectedAtElapsed
            builder.setWhen(System.currentTimeMillis() - uptime)

            // Each build takes a fresh value, so the Disconnect action carries a generation that
            // acceptExternalCommand can accept; without one the action is omitted.
            val stopGeneration = runCatching { VpnGenerationFiles.nextValue(this) }
                .onFailure { failure ->
                    NativeLogger.errorWithThrowable(
                        TAG,
                        "Unable to allocate notification stop generation",
                        failure,
                    )
                }
                .getOrDefault(0L)
            if (stopGeneration > 0L) {
                val stopIntent = Intent(this, SingBoxService::class.java).apply {
                    action = ACTION_STOP
                    putExtra(EXTRA_GENERATION, stopGeneration)
                }
                // The fixed request code with FLAG_UPDATE_CURRENT replaces the previous stop
                // intent's generation on each rebuild.
                val stopPending = PendingIntent.getService(
                    this, 1, stopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.addAction(
                    Notification.Action.Builder(
                        null,
                        "Disconnect",
                        stopPending
                    ).build()
                )
            }
        }

        return builder.build()
    }

    private fun updateNotification(status: String, showTimer: Boolean = false) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(status, showTimer))
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "VPN Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows VPN connection status"
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    /**
     * MTU matches the builder's setMtu, and the SOCKS5 target is the core's port on loopback;
     * trimMargin removes the leading "|" margins.
     */
    private fun buildTProxyConfig(): String =
        """
        |tunnel:
        |  mtu: 8500
        |  ipv4: 172.19.0.2
        |
        |socks5:
        |  port: $SOCKS_PORT
        |  address: 127.0.0.1
        |  udp: udp
        |
        |misc:
        |  task-stack-size: 86016
        |  connect-timeout: 10000
        |  tcp-read-write-timeout: 300000
        |  udp-read-write-timeout: 60000
        |  log-level: warning
        """.trimMargin()

    /**
     * The single test that every background stage uses to detect that a newer command replaced it.
     */
    private fun isCurrentGeneration(generation: Long): Boolean = tunnelGeneration.get() == generation

    /**
     * Combines bridge thread state, core state, the TUN fd (-1 when absent or unreadable) and
     * counters; BridgeReadiness makes the decision.
     */
    private fun isBridgeStructurallyReady(): Boolean {
        return BridgeReadiness.isReady(
            isBridgeRunningSafely(),
            isHysteria2RunningSafely("bridge monitor"),
            runCatching { tunFd?.fd ?: -1 }.getOrDefault(-1),
            readBridgeCounters(),
        )
    }

    private fun isBridgeRunningSafely(): Boolean = try {
        TProxyService.TProxyIsRunning()
    } catch (throwable: Throwable) {
        NativeLogger.errorWithThrowable(TAG, "Unable to read hev bridge pthread state", throwable)
        false
    }

    /**
     * Counters are read only while the bridge reports running; read errors are logged and give
     * null.
     */
    private fun readBridgeCounters(): TrafficCounters? = if (!isBridgeRunningSafely()) null else try {
        TrafficCounters.fromArray(TProxyService.TProxyGetStats())
    } catch (throwable: Throwable) {
        NativeLogger.errorWithThrowable(TAG, "Unable to read hev bridge counters", throwable)
        null
    }

    // Polls until the bridge reports structural readiness for several consecutive
    // samples and returns the counters of the last sample as the baseline.
    private fun waitForBridgeReady(generation: Long): TrafficCounters? {
        val deadline = SystemClock.elapsedRealtime() + BRIDGE_READY_TIMEOUT_MS
        var stableSamples = 0
        // Example: ready, ready, not ready, ready, ready, ready returns the sixth sample's
        // counters, because the reset forces three fresh consecutive readies.
        while (SystemClock.elapsedRealtime() < deadline) {
            if (!isCurrentGeneration(generation)) return null
            val counters = readBridgeCounters()
            val bridgeRunning = isBridgeRunningSafely()
            val hysteria2Running = isHysteria2RunningSafely("bridge readiness")
            val fd = runCatching { tunFd?.fd ?: -1 }.getOrDefault(-1)
            if (BridgeReadiness.isReady(bridgeRunning, hysteria2Running, fd, counters)) {
                if (++stableSamples >= BRIDGE_STABLE_SAMPLES) return counters
            } else {
                stableSamples = 0
            }
            Thread.sleep(SOCKS_POLL_INTERVAL_MS)
        }
        return null
    }

    /**
     * Runs a stage under resourceLock only for the current generation. It returns false when the
     * generation was stale before the stage or changed during it, so callers stop either way.
     */
    private fun runResourceStage(generation: Long, block: () -> Unit): Boolean = synchronized(resourceLock) {
        if (!isCurrentGeneration(generation)) return false
        block()
        isCurrentGeneration(generation)
    }

    /**
     * A path extra wins over the inline list; a file read failure yields an empty list rather than
     * failing the start.
     */
    private fun readStringListPayload(intent: Intent, listKey: String, pathKey: String): List<String> {
        val path = intent.getStringExtra(pathKey)
        if (path != null) {
            return try {
                ConfigFiles.readLines(this, path)
            } catch (e: Exception) {
                NativeLogger.errorWithThrowable(TAG, "Failed to read payload file for $pathKey", e)
                emptyList()
            }
        }
        return intent.getStringArrayListExtra(listKey) ?: emptyList()
    }

    /**
     * Null means neither form was given or the file could not be read.
     */
    private fun readTextPayload(intent: Intent, textKey: String, pathKey: String): String? {
        val path = intent.getStringExtra(pathKey)
        if (path != null) {
            return try {
                ConfigFiles.readPayload(this, path)
            } catch (e: Exception) {
                NativeLogger.errorWithThrowable(TAG, "Failed to read payload file for $pathKey", e)
                null
            }
        }
        return intent.getStringExtra(textKey)
    }

    /**
     * Verifies connectivity through the Hysteria2 SOCKS5 proxy, retrying the
     * probe URLs until the timeout.
     *
     * @return true if a probe succeeded, false on timeout, core exit or a stale generation
     */
    private fun waitForProxyReady(generation: Long): Boolean {
        // Checks under the lock that the core is alive, then tries each URL through the SOCKS
        // proxy with 3 s timeouts. The first 2xx response returns true; otherwise it sleeps 100 ms
        // and repeats until the 20 s budget runs out.
        val startTime = SystemClock.elapsedRealtime()
        val timeoutMs = 20_000L
        val pollIntervalMs = 100L
        val probeTimeoutMs = 3_000

        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", SOCKS_PORT))

        // Use server URLs if provided, otherwise fall back to defaults.
        val urls = probeUrls.takeIf { it.isNotEmpty() } ?: DEFAULT_PROBE_URLS

        var attemptCount = 0

        // The budget is also checked before each URL, so a late round stops partway through the
        // list.
        while (SystemClock.elapsedRealtime() - startTime < timeoutMs) {
            // First check if the process is still running
            var running = false
            // Returns false without logging when the generation changed; a dead core is logged as
            // an error.
            if (!runResourceStage(generation) { running = isHysteria2RunningSafely("proxy readiness") }) return false
            if (!running) {
                NativeLogger.error(TAG, "Hysteria2 stopped during proxy check")
                return false
            }

            for (urlString in urls) {
                if (!isCurrentGeneration(generation)) return false
                if (SystemClock.elapsedRealtime() - startTime >= timeoutMs) break

                attemptCount++
                NativeLogger.debug(TAG, "Proxy readiness probe attempt $attemptCount")

                try {
                    val url = URL(urlString)
                    val connection = url.openConnection(proxy) as HttpURLConnection
                    try {
                        HttpWorkarounds.applyConnectionClose(connection)
                        connection.connectTimeout = probeTimeoutMs
                        connection.readTimeout = probeTimeoutMs
                        connection.requestMethod = "GET"

                        // Reading responseCode performs the request; the generation is rechecked
                        // after this blocking call.
                        val responseCode = connection.responseCode
                        if (!isCurrentGeneration(generation)) return false
                        val duration = SystemClock.elapsedRealtime() - startTime
                        // Only 2xx counts; a redirect or error page counts as not ready and the
                        // next URL is tried.
                        if (isSuccessfulProbeStatus(responseCode)) {
                            NativeLogger.info(TAG, "Proxy connectivity check passed (HTTP $responseCode, attempt $attemptCount, ${duration}ms)")
                            return true
                        }
                        NativeLogger.debug(
                            TAG,
                            "Proxy readiness probe got HTTP $responseCode (attempt $attemptCount, ${duration}ms)"
                        )
                    } catch (e: Exception) {
                        if (!isCurrentGeneration(generation)) return false
                        NativeLogger.debug(TAG, "Proxy not ready yet (attempt $attemptCount): ${e.javaClass.simpleName}")
                    } finally {
                        // Each connection is disconnected whether the probe passed, failed or
                        // threw.
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    if (!isCurrentGeneration(generation)) return false
                    NativeLogger.debug(TAG, "Failed to open proxy connection: ${e.javaClass.simpleName}")
                }
            }

            Thread.sleep(pollIntervalMs)
            if (!isCurrentGeneration(generation)) return false
        }

        val elapsed = SystemClock.elapsedRealtime() - startTime
        NativeLogger.warn(TAG, "Proxy readiness timeout after ${elapsed}ms ($attemptCount attempts across ${urls.size} URLs)")
        return false
    }

    /**
     * Shared by the readiness check and the post-connect connectivity test.
     */
    private fun isSuccessfulProbeStatus(statusCode: Int): Boolean = statusCode in 200..299

    /**
     * Returns true on the first successful TCP connect to the loopback SOCKS port, false on core
     * exit, a generation change or the 8 s timeout.
     */
    private fun waitForSocksReady(generation: Long): Boolean {
        val timeoutMs = SOCKS_READY_TIMEOUT_MS
        val startTime = SystemClock.elapsedRealtime()

        while (SystemClock.elapsedRealtime() - startTime < timeoutMs) {
            var running = false
            if (!runResourceStage(generation) { running = isHysteria2RunningSafely("SOCKS readiness") }) return false
            if (!running) {
                NativeLogger.error(TAG, "Hysteria2 is not running")
                return false
            }

            @Suppress("SwallowedException")
            try {
                // The socket is closed right away by use; only the ability to connect matters.
                Socket("127.0.0.1", SOCKS_PORT).use { return true }
            } catch (e: ConnectException) {
                // Expected while starting up — port not open yet, silently retry.
            } catch (e: Exception) {
                NativeLogger.warn(TAG, "Unexpected error checking SOCKS port: ${e.javaClass.simpleName}")
            }

            Thread.sleep(SOCKS_POLL_INTERVAL_MS)
            if (!isCurrentGeneration(generation)) return false
        }

        return false
    }

    /**
     * Any failure to query the core reads as "not running", so callers fail the stage instead of
     * crashing.
     */
    private fun isHysteria2RunningSafely(operation: String): Boolean = try {
        Vpnlib.hysteria2IsRunning()
    } catch (error: LinkageError) {
        NativeLogger.errorWithThrowable(TAG, "Vpnlib JNI unavailable during $operation", error)
        false
    } catch (error: Exception) {
        NativeLogger.warnWithThrowable(TAG, "Unable to read Hysteria2 running state during $operation", error)
        false
    }

    /**
     * Runs a connectivity test through the SOCKS5 proxy after the VPN is established
     * and logs the result of each probe.
     */
    private fun runConnectivityTest() {
        // Skipped entirely when HttpWorkarounds says its workaround applies on this device.
        if (HttpWorkarounds.shouldApplyWorkaround()) {
            NativeLogger.info(TAG, "[CONNECTIVITY TEST] skipped on Samsung Android ${Build.VERSION.RELEASE}")
            return
        }

        if (probeUrls.isEmpty()) {
            NativeLogger.warn(TAG, "[CONNECTIVITY TEST] No probe URLs configured, skipping")
            return
        }

        // Wait briefly before probing.
        Thread.sleep(1000)
        // Rechecked after the wait and before each probe, so a stop in progress ends the test
        // quietly.
        if (!shouldContinueConnectivityTest()) {
            NativeLogger.debug(TAG, "[CONNECTIVITY TEST] skipped - tunnel already stopped")
            return
        }

        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", SOCKS_PORT))

        var index = 0
        for (url in probeUrls) {
            index++
            if (!shouldContinueConnectivityTest()) {
                NativeLogger.debug(TAG, "[CONNECTIVITY TEST] stopped before probe $index")
                return
            }

            @Suppress("SwallowedException")
            try {
                val connection = URL(url).openConnection(proxy) as HttpURLConnection
                try {
                    HttpWorkarounds.applyConnectionClose(connection)
                    connection.connectTimeout = 5_000
                    connection.readTimeout = 5_000
                    // Redirects are not followed, so a 3xx from a probe URL is logged as a
                    // failure.
                    connection.instanceFollowRedirects = false

                    val responseCode = connection.responseCode
                    if (isSuccessfulProbeStatus(responseCode)) {
                        NativeLogger.info(TAG, "[CONNECTIVITY TEST] probe $index: HTTP $responseCode")
                    } else {
                        NativeLogger.warn(TAG, "[CONNECTIVITY TEST] probe $index: HTTP $responseCode — treating as failure")
                    }
                } catch (e: Exception) {
                    if (shouldContinueConnectivityTest()) {
                        NativeLogger.warn(TAG, "[CONNECTIVITY TEST] probe $index failed: ${e.javaClass.simpleName}")
                    } else {
                        NativeLogger.debug(TAG, "[CONNECTIVITY TEST] probe $index stopped during shutdown")
                        return
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                if (!shouldContinueConnectivityTest()) {
                    NativeLogger.debug(TAG, "[CONNECTIVITY TEST] probe $index connection cancelled during shutdown")
                    return
                }
                NativeLogger.warn(TAG, "[CONNECTIVITY TEST] probe $index connection failed: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * True only while the TUN is up, the bridge is flagged running and the core reports running.
     */
    private fun shouldContinueConnectivityTest(): Boolean =
        isOurServiceRunning && tun2socksRunning && isHysteria2RunningSafely("connectivity test")
}
