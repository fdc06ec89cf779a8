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
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.core.app.ServiceCompat
import app.tunnel.AuthorizationDecision
import app.tunnel.AwgException
import app.tunnel.AwgSocketSetup
import app.tunnel.DeadlineEnforcer
import app.tunnel.NativeLogger
import app.tunnel.NotificationIcon
import app.tunnel.ProtectedAwgTransport
import app.tunnel.RouteExclusions
import app.tunnel.TrafficCounterParser
import app.tunnel.VpnGenerationFiles
import app.tunnel.getPositiveLongExtra
import app.tunnel.postIfCurrent
import java.io.File
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.amnezia.awg.GoBackend

/**
 * Runs the AmneziaWG tunnel for the engine channel. The CONFIG of a start is the wg-quick text:
 * its Interface section becomes the VPN interface (addresses, DNS, MTU) and, with every Peer
 * section, the backend's UAPI settings; each peer's allowed IPs become the interface's routes.
 * Commands carry a generation that must advance the "awg_service" file, and every status is
 * broadcast as VPN_STATUS {status, generation}. Native work runs on one worker thread in command
 * order; terminal steps are posted to the main looper and dropped once a newer command took over.
 */
class AmneziaWgService : VpnService() {

    companion object {
        private const val TAG = "AmneziaWgService"
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "vpn_service"
        private const val INTERFACE_NAME = "awg0"
        private const val DEFAULT_MTU = 1280

        const val ACTION_START = "com.dalvovik.bratvpn.START_VPN"
        const val ACTION_STOP = "com.dalvovik.bratvpn.STOP_VPN"
        const val ACTION_QUERY_TRAFFIC_STATS = "com.dalvovik.bratvpn.QUERY_AWG_TRAFFIC_STATS"
        const val STATUS_BROADCAST = "com.dalvovik.bratvpn.VPN_STATUS"
        const val EXTRA_GENERATION = "generation"
        const val EXTRA_TRAFFIC_STATS_RECEIVER = "TRAFFIC_STATS_RECEIVER"

        private const val GENERATION_OWNER = "awg_service"
        private const val RUNNING_MARKER = "awg_running"

        /** AmneziaWG's obfuscation values, handed to the backend under their lowercase names. */
        private val OBFUSCATION_KEYS = setOf(
            "jc", "jmin", "jmax", "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4",
            "i1", "i2", "i3", "i4", "i5", "j1", "j2", "j3", "itime",
        )
    }

    private val worker = Executors.newSingleThreadExecutor { Thread(it, "awg-worker") }
    private val tunnelGeneration = AtomicLong(0)
    private val activeCommandGeneration = AtomicLong(0)
    @Volatile private var transport: ProtectedAwgTransport? = null
    /** From an accepted start until its terminal status. */
    @Volatile private var tunnelActive = false
    private var notificationTitle = "BratVPN"

    @Volatile private var activeStartGeneration = 0L
    @Volatile private var activeAuthorizationRevision = 0L
    private var authorizationEnforcer: DeadlineEnforcer? = null

    override fun onCreate() {
        super.onCreate()
        NativeLogger.initialize(applicationContext)
        activeCommandGeneration.set(
            runCatching { VpnGenerationFiles.readGeneration(this, GENERATION_OWNER) }.getOrDefault(0L),
        )
        val channel = NotificationChannel(CHANNEL_ID, "VPN Service", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == ACTION_QUERY_TRAFFIC_STATS) {
            answerTrafficStats(intent)
            if (!tunnelActive) stopSelf(startId)
            return START_NOT_STICKY
        }
        val generationId = intent?.getLongExtra(EXTRA_GENERATION, 0L) ?: 0L
        if (action == ACTION_START || action == ACTION_STOP) {
            val accepted = runCatching {
                VpnGenerationFiles.advanceGeneration(this, GENERATION_OWNER, generationId)
            }.getOrDefault(false)
            if (!accepted) {
                NativeLogger.w(TAG, "Rejected stale or untagged AmneziaWG command generation=$generationId")
                // A start was sent as a foreground service, so it enters the foreground first.
                if (!tunnelActive) {
                    if (action == ACTION_START) startVpnForeground(buildNotification("Disconnecting..."))
                    stopSelf(startId)
                }
                return START_NOT_STICKY
            }
        }
        when (action) {
            ACTION_START -> handleStart(intent, generationId, startId)
            ACTION_STOP -> requestStop(generationId)
            // Restarted without a command: nothing to announce, only the teardown.
            else -> requestStop(activeCommandGeneration.get(), announce = false)
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        requestStop(activeCommandGeneration.get())
        super.onRevoke()
    }

    override fun onDestroy() {
        stopAuthorizationEnforcer()
        // A newer generation drops every posted finalization; the worker tears down what is left.
        tunnelGeneration.incrementAndGet()
        worker.execute { cleanup() }
        worker.shutdown()
        runCatching { worker.awaitTermination(5, TimeUnit.SECONDS) }
        if (tunnelActive) {
            tunnelActive = false
            completeAuthorizationAttempt()
            broadcastStatus("disconnected", activeCommandGeneration.get())
        }
        super.onDestroy()
    }

    private fun handleStart(intent: Intent, generationId: Long, startId: Int) {
        val revision = intent.getPositiveLongExtra("authorizationRevision")
        val rejection = when {
            runCatching { DeviceLabNativeQualification.fromIntent(intent) }.isFailure -> AuthorizationDecision.MALFORMED_STATE
            revision == null -> AuthorizationDecision.MISSING_ATTEMPT
            else -> {
                // Binds this process to the attempt that the channel admitted.
                val decision = runCatching {
                    TunnelAuthorizationStore.refreshAttempt(this, TunnelEngine.AMNEZIA_WG, generationId, revision)
                }.getOrNull()
                when {
                    decision?.isAuthorized != true -> decision?.decision ?: AuthorizationDecision.MALFORMED_STATE
                    !armAuthorizationEnforcer(generationId, revision) -> AuthorizationDecision.EXPIRED
                    else -> null
                }
            }
        }
        if (rejection != null || revision == null) {
            NativeLogger.w(TAG, "Rejected AmneziaWG start: ${rejection?.reason}")
            // Only this start's attempt is completed; a running tunnel keeps its own.
            runCatching { TunnelAuthorizationStore.stopEngine(this, TunnelEngine.AMNEZIA_WG, generationId) }
            broadcastStatus("error", generationId)
            if (!tunnelActive) {
                startVpnForeground(buildNotification("Disconnecting..."))
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
            return
        }
        activeStartGeneration = generationId
        activeAuthorizationRevision = revision
        tunnelActive = true
        val generation = tunnelGeneration.incrementAndGet()
        activeCommandGeneration.set(generationId)
        intent.getStringExtra("NOTIFICATION_TITLE")?.let { notificationTitle = it }
        val config = intent.getStringExtra("CONFIG")
        val disallowed = intent.getStringArrayListExtra("DISALLOWED_PACKAGES").orEmpty()
        val excluded = intent.getStringArrayListExtra("EXCLUDED_ROUTE_CIDRS").orEmpty()
        startVpnForeground(buildNotification("Connecting..."))
        broadcastStatus("connecting", generationId)
        worker.execute { startTunnel(generation, generationId, config, disallowed, excluded) }
    }

    private fun startTunnel(
        generation: Long,
        generationId: Long,
        config: String?,
        disallowed: List<String>,
        excluded: List<String>,
    ) {
        if (tunnelGeneration.get() != generation) return
        cleanup()
        try {
            val builder = Builder().setSession(notificationTitle).setBlocking(true)
            val settings = configure(builder, config ?: throw AwgException("No config provided"))
            RouteExclusions.applyExclusions(builder, excluded, TAG)
            for (pkg in AwgSocketSetup.filterPackages(disallowed, packageName)) {
                try {
                    builder.addDisallowedApplication(pkg)
                } catch (_: PackageManager.NameNotFoundException) {
                    NativeLogger.w(TAG, "Skipping disallowed package that is not installed: $pkg")
                }
            }
            val tun = builder.establish() ?: throw AwgException("VPN interface establish() returned null")
            // The backend owns the detached descriptor from here on and closes it on turn-off.
            transport = AwgSocketSetup.setupAwg(
                turnOn = { GoBackend.awgTurnOn(INTERFACE_NAME, tun.detachFd(), settings) },
                getSocketV4 = GoBackend::awgGetSocketV4,
                getSocketV6 = GoBackend::awgGetSocketV6,
                protectSocket = ::protect,
                turnOff = GoBackend::awgTurnOff,
            )
            File(filesDir, RUNNING_MARKER).writeText(generationId.toString())
        } catch (error: Exception) {
            NativeLogger.e(TAG, "Failed to start AmneziaWG", error)
            cleanup()
            finishOnMain(generation, generationId, "error")
            return
        }
        // Authorization is re-checked on the main looper because it can be revoked during startup.
        postIfCurrent(generation, tunnelGeneration::get, mainPoster()) {
            if (!authorizationIsCurrent()) {
                NativeLogger.w(TAG, "Authorization changed during AmneziaWG startup")
                requestStop(generationId)
                return@postIfCurrent
            }
            updateNotification("Connected", withStop = true)
            broadcastStatus("connected", generationId)
        }
    }

    /**
     * Fences the attempt, stops the deadline enforcer and supersedes any start in flight; the
     * worker then tears the tunnel down and "disconnected" acknowledges [generationId].
     */
    private fun requestStop(generationId: Long, announce: Boolean = true) {
        fenceAuthorization(generationId)
        stopAuthorizationEnforcer()
        val generation = tunnelGeneration.incrementAndGet()
        activeCommandGeneration.set(generationId)
        if (announce) broadcastStatus("disconnecting", generationId)
        worker.execute {
            cleanup()
            finishOnMain(generation, generationId, "disconnected")
        }
    }

    private fun finishOnMain(generation: Long, generationId: Long, status: String) =
        postIfCurrent(generation, tunnelGeneration::get, mainPoster()) {
            stopAuthorizationEnforcer()
            completeAuthorizationAttempt()
            tunnelActive = false
            broadcastStatus(status, generationId)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }

    /** Worker thread only: turns the backend off and drops the running marker. */
    private fun cleanup() {
        transport?.let { current ->
            runCatching { GoBackend.awgTurnOff(current.handle) }
                .onFailure { NativeLogger.e(TAG, "Error turning AmneziaWG off", it) }
        }
        transport = null
        File(filesDir, RUNNING_MARKER).delete()
    }

    /** Answers resultCode 1 with exactly {generation, txBytes, rxBytes}, or 0 when it has none. */
    private fun answerTrafficStats(intent: Intent) {
        @Suppress("DEPRECATION")
        val receiver = intent.getParcelableExtra<ResultReceiver>(EXTRA_TRAFFIC_STATS_RECEIVER) ?: return
        val generation = activeCommandGeneration.get()
        val counters = transport
            ?.takeIf { intent.getLongExtra(EXTRA_GENERATION, 0L) == generation }
            ?.let { TrafficCounterParser.parse(GoBackend.awgGetConfig(it.handle)) }
        if (counters == null) {
            receiver.send(0, null)
            return
        }
        receiver.send(
            1,
            Bundle().apply {
                putLong("generation", generation)
                putLong("txBytes", counters.txBytes)
                putLong("rxBytes", counters.rxBytes)
            },
        )
    }

    // ── wg-quick config ──

    /**
     * Applies the Interface's addresses, DNS servers and MTU and every peer's allowed IPs (as
     * routes) to [builder], and returns the backend's UAPI settings. Keys are case-insensitive;
     * an unknown section or key, a missing peer or a malformed value throws.
     */
    private fun configure(builder: Builder, config: String): String {
        val sections = mutableListOf<Pair<String, MutableList<Pair<String, String>>>>()
        for (raw in config.lines()) {
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            if (line.startsWith("[") && line.endsWith("]")) {
                sections += line.removeSurrounding("[", "]").trim().lowercase() to mutableListOf()
                continue
            }
            val key = line.substringBefore('=', "").trim().lowercase()
            if (key.isEmpty() || sections.isEmpty()) throw AwgException("Not a wg-quick line: $line")
            sections.last().second += key to line.substringAfter('=').trim()
        }
        val interfaces = sections.filter { it.first == "interface" }
        val peers = sections.filter { it.first == "peer" }
        if (interfaces.size != 1 || peers.isEmpty() || interfaces.size + peers.size != sections.size) {
            throw AwgException("A config needs one [Interface] and at least one [Peer]")
        }
        val settings = StringBuilder()
        fun put(key: String, value: Any) = settings.append(key).append('=').append(value).append('\n')
        fun list(value: String) = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        var mtu = DEFAULT_MTU
        for ((key, value) in interfaces.single().second) {
            when (key) {
                "address" -> list(value).forEach { builder.addAddress(address(it), prefixLength(it)) }
                "dns" -> list(value).forEach { builder.addDnsServer(it) }
                "mtu" -> mtu = value.toInt()
                "privatekey" -> put("private_key", hexKey(value))
                "listenport" -> put("listen_port", value)
                in OBFUSCATION_KEYS -> put(key, value)
                else -> throw AwgException("Unknown Interface key $key")
            }
        }
        builder.setMtu(mtu)
        put("replace_peers", "true")
        for ((_, lines) in peers) {
            // In UAPI a peer's lines follow its public_key.
            val publicKey = lines.firstOrNull { it.first == "publickey" } ?: throw AwgException("Peer without PublicKey")
            put("public_key", hexKey(publicKey.second))
            put("replace_allowed_ips", "true")
            for ((key, value) in lines) {
                when (key) {
                    "publickey" -> Unit
                    "presharedkey" -> put("preshared_key", hexKey(value))
                    "endpoint" -> put("endpoint", resolveEndpoint(value))
                    "persistentkeepalive" -> put("persistent_keepalive_interval", value.toInt())
                    "allowedips" -> list(value).forEach {
                        builder.addRoute(address(it), prefixLength(it))
                        put("allowed_ip", "${address(it)}/${prefixLength(it)}")
                    }
                    else -> throw AwgException("Unknown Peer key $key")
                }
            }
        }
        return settings.toString()
    }

    private fun address(cidr: String) = cidr.substringBefore('/')

    private fun prefixLength(cidr: String): Int =
        cidr.substringAfter('/', "").ifEmpty { if (':' in cidr) "128" else "32" }.toInt()

    /** wg-quick keys are base64 of 32 bytes; UAPI takes them as hex. */
    private fun hexKey(base64: String): String {
        val key = Base64.getDecoder().decode(base64)
        if (key.size != 32) throw AwgException("A key must be 32 bytes")
        return key.joinToString("") { "%02x".format(it) }
    }

    /** "host:port" or "[v6]:port", with the host resolved to its address as UAPI needs. */
    private fun resolveEndpoint(endpoint: String): String {
        val host = endpoint.substringBeforeLast(':').removeSurrounding("[", "]")
        val port = endpoint.substringAfterLast(':').toInt()
        val address = InetAddress.getByName(host).hostAddress
        return if (':' in address) "[$address]:$port" else "$address:$port"
    }

    // ── Authorization ──

    private fun authorizationIsCurrent(): Boolean {
        val generation = activeStartGeneration
        val revision = activeAuthorizationRevision
        return generation > 0 && revision > 0 &&
            runCatching {
                TunnelAuthorizationStore.checkAttempt(this, TunnelEngine.AMNEZIA_WG, generation, revision).isAuthorized
            }.getOrDefault(false)
    }

    /** The enforcer stops the tunnel once this start's authorization expires, is revoked or fenced. */
    private fun armAuthorizationEnforcer(generation: Long, revision: Long): Boolean {
        val enforcer = DeadlineEnforcer(this, TunnelEngine.AMNEZIA_WG, generation, revision) { commandGeneration, decision, _ ->
            if (activeStartGeneration == generation && activeAuthorizationRevision == revision) {
                NativeLogger.w(TAG, "Stopping AmneziaWG after authorization ${decision.reason}")
                requestStop(maxOf(activeCommandGeneration.get(), commandGeneration))
            }
        }
        if (runCatching { enforcer.start() }.getOrNull()?.isAuthorized != true) {
            enforcer.stop()
            return false
        }
        stopAuthorizationEnforcer()
        authorizationEnforcer = enforcer
        return true
    }

    private fun stopAuthorizationEnforcer() {
        authorizationEnforcer?.stop()
        authorizationEnforcer = null
    }

    /** Active state is cleared only when the store completes the attempt, so a later path can retry. */
    private fun completeAuthorizationAttempt() {
        val generation = activeStartGeneration
        if (generation <= 0L) return
        val decision = runCatching {
            TunnelAuthorizationStore.stopEngine(this, TunnelEngine.AMNEZIA_WG, generation)
        }.getOrNull()
        if (decision?.isAuthorized == true) {
            activeStartGeneration = 0L
            activeAuthorizationRevision = 0L
        } else {
            NativeLogger.e(TAG, "Failed to complete AmneziaWG authorization attempt")
        }
    }

    /** Fences at the larger of the stop's and the active start's generation. */
    private fun fenceAuthorization(generationId: Long) {
        val generation = activeStartGeneration
        if (generationId <= 0L || generation <= 0L) return
        runCatching {
            TunnelAuthorizationStore.startEngine(this, TunnelEngine.AMNEZIA_WG, maxOf(generationId, generation))
        }.onFailure { NativeLogger.e(TAG, "Failed to fence AmneziaWG authorization") }
    }

    private fun broadcastStatus(status: String, generation: Long) {
        sendBroadcast(
            Intent(STATUS_BROADCAST)
                .setPackage(packageName)
                .putExtra("status", status)
                .putExtra(EXTRA_GENERATION, generation),
        )
    }

    private fun mainPoster(): (Runnable) -> Unit =
        { task -> Handler(Looper.getMainLooper()).post(task) }

    // ── Notification ──

    private fun buildNotification(text: String, withStop: Boolean = false): Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(notificationTitle)
            .setContentText(text)
            .setSmallIcon(NotificationIcon.SMALL_ICON)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE))
        if (withStop) {
            builder.setUsesChronometer(true).setWhen(System.currentTimeMillis())
            // The Disconnect action carries a fresh stop generation; without one it is left out.
            val stopGeneration = runCatching { VpnGenerationFiles.nextValue(this) }.getOrDefault(0L)
            if (stopGeneration > 0L) {
                val stopIntent = Intent(this, AmneziaWgService::class.java)
                    .setAction(ACTION_STOP)
                    .putExtra(EXTRA_GENERATION, stopGeneration)
                val stopPendingIntent = PendingIntent.getService(
                    this,
                    1,
                    stopIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                builder.addAction(Notification.Action.Builder(null, "Disconnect", stopPendingIntent).build())
            }
        }
        return builder.build()
    }

    private fun updateNotification(text: String, withStop: Boolean = false) {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, buildNotification(text, withStop))
    }

    private fun startVpnForeground(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, 0)
        }
    }
}
