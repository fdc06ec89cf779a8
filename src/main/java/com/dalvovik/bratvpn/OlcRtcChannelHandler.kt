/*
 * Connects Flutter's method and status channels to the olcRTC VPN service. Start and stop calls
 * that pass their checks claim and persist a generation through commandGeneration, and replies or
 * broadcasts tied to a generation that is no longer active are answered as stale. A start may park
 * its arguments in the pending fields while the VPN consent screen is open, and onActivityResult
 * finishes it. A stop writes a tombstone file and waits for a disconnected broadcast or a timeout.
 * An unconfirmed stop can leave blockedStopGeneration set, which refuses start and stop until the
 * tombstone's process no longer looks live. Probes run on worker threads and reply on the UI
 * thread.
 */
package com.dalvovik.bratvpn

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import app.tunnel.NativeLogger
import app.tunnel.ConfigFiles
import app.tunnel.ExitWitnessProbe
import app.tunnel.FailureKind
import app.tunnel.GenerationTracker
import app.tunnel.HttpWorkarounds
import app.tunnel.OlcRtcStopTombstone
import app.tunnel.VpnGenerationFiles
import app.tunnel.ProbeFailureMessages.describeFailure
import app.tunnel.ProbeFailureMessages
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

class OlcRtcChannelHandler(
    private val activity: Activity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {
    private val methodChannel = MethodChannel(messenger, ENGINE_CHANNEL)
    private val eventChannel = EventChannel(messenger, STATUS_CHANNEL)
    /**
     * Set only while Dart listens on the status channel; while it is null, emitStatusBestEffort
     * drops statuses.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Registered on demand and kept while any of these hold: a listener exists, a stop is pending,
     * or a stop block is set. Each path that ends one of them unregisters it once none remain,
     * because the disconnected broadcast is what resolves pending and blocked stops.
     */
    private var statusReceiver: BroadcastReceiver? = null
    /**
     * Shared with BridgeStatsReceiver, which removes the bridge-stats timeout from this handler.
     * The stop timeout is also posted here.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Seeded from the boot-relative clock and from the generation last persisted for this owner,
     * with 0 used when that read fails. claimCommand and adoptNewerServiceGeneration advance it,
     * and every stale check asks it.
     */
    internal val commandGeneration = GenerationTracker(
        floor = SystemClock.elapsedRealtime(),
        durableInitialValue = runCatching { VpnGenerationFiles.readGeneration(activity, GENERATION_OWNER) }
            .getOrDefault(0L)
    )
    /**
     * The fields from pendingConfig to pendingAuthorizationRevision park a start while the VPN
     * consent activity is open. They are set together in startVpn and cleared together by
     * clearPendingStart, and onActivityResult treats a null pendingConfig as a cancelled start.
     */
    private var pendingConfig: String? = null
    private var pendingNotificationTitle: String? = null
    private var pendingDnsServers: ArrayList<String>? = null
    private var pendingProbeUrls: ArrayList<String>? = null
    private var pendingDisallowedPackages: ArrayList<String>? = null
    private var pendingExcludedRouteCidrs: ArrayList<String>? = null
    /**
     * Port of the last started config. Probes and IP lookups capture it before leaving the main
     * thread, and stopVpn clears the loopback credentials for it.
     */
    private var currentSocksPort = DEFAULT_SOCKS_PORT
    /**
     * Non-null while a consent request is outstanding; a second start is refused with
     * START_IN_PROGRESS until onActivityResult, stopVpn or dispose clears it.
     */
    private var pendingStartGeneration: Long? = null
    private var pendingAuthorizationRevision: Long? = null
    /**
     * The stop call awaiting the service's acknowledgement, plus its generation and expected
     * process instance. completePendingStop answers it and clears all three together with
     * stopTimeout.
     */
    private var pendingStopResult: MethodChannel.Result? = null
    private var pendingStopGeneration: Long? = null
    private var pendingStopProcessInstance: ProcessInstance? = null
    private var stopTimeout: Runnable? = null
    /**
     * Set when a stop ends without a confirmed disconnect; while it is set, start and stop are
     * refused. A disconnected broadcast for the same generation clears it, and so does
     * clearStopBlockIfProcessExited once no live tombstone remains.
     */
    private var blockedStopGeneration: Long? = null
    private var blockedStopProcessInstance: ProcessInstance? = null

    private data class IpLookupProvider(val name: String, val url: String)

    companion object {
        private const val TAG = "OlcRtcChannelHandler"
        private const val ENGINE_CHANNEL = "com.dalvovik.vpn/olcrtc"
        private const val STATUS_CHANNEL = "com.dalvovik.vpn/olcrtc_status"
        /**
         * Request code passed to startActivityForResult and checked first in onActivityResult.
         */
        private const val VPN_PERMISSION_REQUEST = 24604
        /**
         * Used whenever the config has no socks_port, has one outside 1..65535, or fails to parse.
         */
        private const val DEFAULT_SOCKS_PORT = 10812
        /**
         * Also the age limit for tombstones that have no process instance in activeStopTombstone.
         * The STOP_TIMEOUT message hard-codes the same 8 seconds.
         */
        private const val STOP_ACK_TIMEOUT_MS = 8_000L
        private const val BRIDGE_STATS_TIMEOUT_MS = 3_000L
        /**
         * Owner keys for VpnGenerationFiles. The channel owner stores generations this handler
         * claimed, and the service owner is only read, to confirm broadcast generations in
         * adoptNewerServiceGeneration.
         */
        private const val GENERATION_OWNER = "olcrtc_channel"
        private const val SERVICE_GENERATION_OWNER = "olcrtc_service"
        /**
         * Tried in order when the caller passes an empty probe list.
         */
        private val DEFAULT_PROBE_URLS = listOf(
            "https://1.1.1.1/cdn-cgi/trace",
            "https://www.google.com/generate_204"
        )
        /**
         * Tried in order until one yields an IP. parseIpLookupResult matches on these exact names,
         * so renaming a provider needs the same change there.
         */
        private val IP_LOOKUP_PROVIDERS = listOf(
            IpLookupProvider("ipwho.is", "https://ipwho.is/?fields=ip,country_code,city,success"),
            IpLookupProvider("ip-api.com", "http://ip-api.com/json/?fields=query,countryCode,city")
        )
    }

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            // eventSink is set before the block check so that a "disconnected" status emitted for
            // a released block reaches this new listener.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                eventSink = events
                clearStopBlockIfProcessExited()
                registerStatusReceiver()
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
                // A pending or blocked stop still needs the broadcast receiver, so it is only
                // dropped when neither exists.
                if (pendingStopResult == null && blockedStopGeneration == null) unregisterStatusReceiver()
            }
        })
        // Tombstone files outlive this object, so a stop left unconfirmed by an earlier handler
        // still blocks commands here.
        restoreStopBlock()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Runs before every call, so a block whose process has since exited does not turn away
        // this command.
        clearStopBlockIfProcessExited()
        when (call.method) {
            "preflight" -> {
                val config = call.argument<String>("config")
                if (config == null) {
                    result.error("NO_CONFIG", "Config string is required", null)
                    return
                }
                preflightOlcRtc(config, call.argument<String>("pingUrl"), result)
            }
            "probeConnectivity" -> {
                val probeUrls = call.argument<List<String>>("probeUrls") ?: emptyList()
                // A missing, zero or negative generation collapses to 0 before commandGeneration
                // judges whether it is active.
                val requestedGeneration =
                    call.argument<Number>("generation")?.toLong()?.takeIf { it > 0L } ?: 0L
                probeConnectivity(probeUrls, requestedGeneration, result)
            }
            "stop" -> stopVpn(call.argument<Number>("generation"), result)
            "start" -> {
                val requestedGeneration = call.argument<Number>("generation")
                // Every rejection below happens before claimCommand, so a refused start neither
                // advances nor persists a generation.
                if (rejectStaleCommand(requestedGeneration, result)) return
                if (pendingStopResult != null || blockedStopGeneration != null) {
                    result.error("TEARDOWN_IN_PROGRESS", "Previous olcRTC tunnel is still stopping", null)
                    return
                }
                if (pendingStartGeneration != null) {
                    result.error("START_IN_PROGRESS", "VPN permission request already in progress", null)
                    return
                }
                val config = call.argument<String>("config")
                if (config == null) {
                    result.error("NO_CONFIG", "Config string is required", null)
                    return
                }
                val authorization = NativeTunnelAuthorization.fromMap(call.argument<Any>("nativeAuthorization"))
                if (authorization == null) {
                    result.error(
                        "INVALID_NATIVE_AUTHORIZATION",
                        "A complete native tunnel authorization is required",
                        null
                    )
                    return
                }
                // Any value under nativeQualification, whatever its content, refuses the start.
                if (call.argument<Any>("nativeQualification") != null) {
                    result.error(
                        "INVALID_NATIVE_QUALIFICATION",
                        "olcRTC cannot produce native route evidence",
                        null
                    )
                    return
                }
                // On refusal claimCommand has already sent STALE_VPN_COMMAND, so returning is
                // enough.
                val generation = claimCommand(requestedGeneration, result) ?: return
                // Authorization is recorded against the newly claimed generation. If it is
                // rejected, that generation stays advanced.
                if (!admitNativeStart(generation, authorization, result)) return
                // Port and credentials are armed before startVpn, even when the start then waits
                // on the consent screen.
                currentSocksPort = parseSocksPort(config)
                armSocksAuthentication(config, currentSocksPort)
                startVpn(
                    config,
                    call.argument<String>("notificationTitle"),
                    call.argument<List<String>>("dnsServers"),
                    call.argument<List<String>>("probeUrls"),
                    call.argument<List<String>>("disallowedPackages"),
                    call.argument<List<String>>("excludedRouteCidrs"),
                    generation,
                    authorization.revision,
                    result
                )
            }
            "queryBridgeStats" -> {
                val requestedGeneration =
                    call.argument<Number>("generation")?.toLong()?.takeIf { it > 0L } ?: 0L
                queryBridgeStats(requestedGeneration, result)
            }
            "probeExitWitness" -> {
                val witnessUrls = call.argument<List<String>>("witnessUrls") ?: emptyList()
                val requestedGeneration =
                    call.argument<Number>("generation")?.toLong()?.takeIf { it > 0L } ?: 0L
                probeExitWitness(witnessUrls, requestedGeneration, result)
            }
            "publicIpLookup" -> {
                val requestedGeneration =
                    call.argument<Number>("generation")?.toLong()?.takeIf { it > 0L } ?: 0L
                publicIpLookup(requestedGeneration, result)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Claims a generation, tears down any parked start, and records a tombstone naming the process
     * expected to stop. It then sends STOP_OLCRTC and leaves the result pending until a matching
     * disconnected broadcast or stopVpnTimeout answers it.
     */
    private fun stopVpn(requestedGeneration: Number?, result: MethodChannel.Result) {
        if (rejectStaleCommand(requestedGeneration, result)) return
        if (pendingStopResult != null || blockedStopGeneration != null) {
            result.error("STOP_IN_PROGRESS", "olcRTC stop is already in progress", null)
            return
        }
        val generation = claimCommand(requestedGeneration, result) ?: return
        // Credentials for the current SOCKS port are dropped as soon as the stop is claimed, even
        // if the stop later fails.
        LoopbackProxyAuthenticator.current().clearCredentials(currentSocksPort)
        // The log calls this a stop fence. A failure is only logged and the stop carries on.
        runCatching { TunnelAuthorizationStore.startEngine(activity, TunnelEngine.OLCRTC, generation) }
            .onFailure { NativeLogger.error(TAG, "Failed to persist olcRTC stop fence") }
        // Captured before clearPendingStart wipes it, so the parked start's authorization attempt
        // can still be closed.
        val pendingStart = pendingStartGeneration
        if (pendingConfig != null) {
            NativeLogger.info(TAG, "Cancelling pending VPN permission start")
        }
        clearPendingStart()
        if (pendingStart != null) completeNativeStart(pendingStart)
        // Registered before the stop intent is sent so the disconnected broadcast cannot be
        // missed.
        registerStatusReceiver()
        // The process instance may be null when no live process is found; activeStopTombstone
        // later binds or expires such a tombstone.
        val expected = OlcRtcStopTombstone(generation, readActiveOlcRtcProcessInstance())
        if (!createTombstone(activity.filesDir, expected)) {
            NativeLogger.error(TAG, "Failed to persist olcRTC stop tombstone")
            result.error("STOP_STATE_PERSIST_FAILED", "Unable to persist olcRTC stop ownership", null)
            // The earlier check rules out any pending or blocked stop, so only a listener could
            // still need the receiver.
            if (eventSink == null) unregisterStatusReceiver()
            return
        }
        pendingStopResult = result
        pendingStopGeneration = generation
        pendingStopProcessInstance = expected.processInstance
        val intent = Intent(activity, OlcRtcService::class.java).apply {
            action = "com.dalvovik.bratvpn.STOP_OLCRTC"
            putExtra("generation", generation)
        }
        try {
            activity.startService(intent)
        } catch (error: Throwable) {
            val message = describeFailure(FailureKind.STOP, error)
            NativeLogger.error(TAG, message)
            // The tombstone is already on disk, so retainBlock is true and
            // ProbeFailureMessages.buildResult decides whether this generation stays blocked.
            completePendingStop("STOP_FAILED", message, retainBlock = true)
            return
        }
        // Posted only after the intent was handed off. The Runnable captures the generation, so a
        // timer left from an older stop is ignored by stopVpnTimeout.
        stopTimeout = Runnable { stopVpnTimeout(generation) }
            .also { mainHandler.postDelayed(it, STOP_ACK_TIMEOUT_MS) }
    }

    private fun startVpn(
        configJson: String,
        notificationTitle: String?,
        dnsServers: List<String>?,
        probeUrls: List<String>?,
        disallowedPackages: List<String>?,
        excludedRouteCidrs: List<String>?,
        startGeneration: Long,
        startRevision: Long,
        result: MethodChannel.Result
    ) {
        // VpnService.prepare returns null when this app already holds VPN consent. Otherwise it
        // returns the consent activity to launch, and the arguments are parked until
        // onActivityResult.
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            pendingConfig = configJson
            pendingNotificationTitle = notificationTitle
            // Copied into ArrayLists so the parked values do not depend on the caller's lists.
            pendingDnsServers = dnsServers?.let(::ArrayList)
            pendingProbeUrls = probeUrls?.let(::ArrayList)
            pendingDisallowedPackages = disallowedPackages?.let(::ArrayList)
            pendingExcludedRouteCidrs = excludedRouteCidrs?.let(::ArrayList)
            pendingStartGeneration = startGeneration
            pendingAuthorizationRevision = startRevision
            try {
                activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST)
                // Success here only means the consent screen was opened. The outcome arrives later
                // as a status on the event channel.
                result.success(null)
            } catch (error: Throwable) {
                // Parked arguments are dropped and the authorization attempt is closed before the
                // error, which carries the generation.
                clearPendingStart()
                completeNativeStart(startGeneration)
                result.error(
                    "LAUNCH_FAILED",
                    "Failed to request VPN permission",
                    mapOf("generation" to startGeneration)
                )
            }
            return
        }

        try {
            launchService(
                configJson,
                notificationTitle,
                dnsServers,
                probeUrls,
                disallowedPackages,
                excludedRouteCidrs,
                startGeneration,
                startRevision
            )
            result.success(null)
        } catch (error: Exception) {
            // Every launch failure closes the authorization attempt before replying.
            completeNativeStart(startGeneration)
            val message = describeFailure(FailureKind.LAUNCH, error)
            NativeLogger.error(TAG, message)
            result.error("LAUNCH_FAILED", message, null)
        }
    }

    /**
     * Returns true for the VPN request code even when the result is ignored, and false for any
     * other code so it can be handled elsewhere.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != VPN_PERMISSION_REQUEST) return false
        val config = pendingConfig
        if (config == null) {
            NativeLogger.info(TAG, "Ignoring VPN permission result for cancelled start")
            return true
        }
        val title = pendingNotificationTitle
        val dnsServers = pendingDnsServers
        val probeUrls = pendingProbeUrls
        val disallowedPackages = pendingDisallowedPackages
        val excludedRouteCidrs = pendingExcludedRouteCidrs
        // pendingStartGeneration is set alongside pendingConfig in startVpn, so the fallback is
        // only a guard.
        val startGeneration = pendingStartGeneration ?: commandGeneration.current
        val startRevision = pendingAuthorizationRevision
        // Cleared first so every exit below leaves no parked start behind.
        clearPendingStart()
        // A stop or newer command may have advanced the generation while the consent screen was
        // open.
        if (!commandGeneration.isActive(startGeneration)) {
            NativeLogger.info(TAG, "Ignoring stale VPN permission result")
            completeNativeStart(startGeneration)
            return true
        }
        if (startRevision == null) {
            completeNativeStart(startGeneration)
            emitStatusBestEffort("error", startGeneration)
            return true
        }
        if (resultCode == Activity.RESULT_OK) {
            // Authorization is checked again after consent against the same generation and
            // revision. A failed read yields null and counts as unauthorized.
            val state = runCatching {
                TunnelAuthorizationStore.checkAttempt(
                    activity,
                    TunnelEngine.OLCRTC,
                    startGeneration,
                    startRevision,
                )
            }.getOrNull()
            if (state?.isAuthorized != true) {
                completeNativeStart(startGeneration)
                emitStatusBestEffort("error", startGeneration)
                return true
            }
            // The Flutter call was answered when the consent screen opened, so a launch failure
            // can only be reported as an "error" status.
            runCatching {
                launchService(
                    config,
                    title,
                    dnsServers,
                    probeUrls,
                    disallowedPackages,
                    excludedRouteCidrs,
                    startGeneration,
                    startRevision,
                )
            }.onFailure {
                completeNativeStart(startGeneration)
                emitStatusBestEffort("error", startGeneration)
            }
        } else {
            completeNativeStart(startGeneration)
            NativeLogger.warn(TAG, "VPN permission denied")
            emitStatusBestEffort("permission_denied", startGeneration)
        }
        return true
    }

    /**
     * Writes the config and the excluded route list to files and passes their paths, not their
     * contents, in the START_OLCRTC intent. DNS servers and probe URLs are added only when
     * non-empty, while disallowed packages are always added, possibly as an empty list. If
     * startForegroundService throws, both files are deleted and the error is rethrown to the
     * caller, which closes the authorization attempt.
     */
    private fun launchService(
        configJson: String,
        notificationTitle: String?,
        dnsServers: List<String>?,
        probeUrls: List<String>?,
        disallowedPackages: List<String>?,
        excludedRouteCidrs: List<String>?,
        startGeneration: Long,
        startRevision: Long,
    ) {
        val configPath = ConfigFiles.writePayload(activity, "olcrtc", "config.json", configJson)
        val routePath = ConfigFiles.writeValues(
            activity,
            "olcrtc",
            "excluded_route_cidrs.txt",
            excludedRouteCidrs.orEmpty(),
        )
        val intent = Intent(activity, OlcRtcService::class.java).apply {
            action = "com.dalvovik.bratvpn.START_OLCRTC"
            putExtra("CONFIG_PATH", configPath)
            putExtra("generation", startGeneration)
            putExtra("authorizationRevision", startRevision)
            if (notificationTitle != null) {
                putExtra("NOTIFICATION_TITLE", notificationTitle)
            }
            if (dnsServers != null && dnsServers.isNotEmpty()) {
                putStringArrayListExtra("DNS_SERVERS", ArrayList(dnsServers))
            }
            if (probeUrls != null && probeUrls.isNotEmpty()) {
                putStringArrayListExtra("PROBE_URLS", ArrayList(probeUrls))
            }
            putStringArrayListExtra(
                "DISALLOWED_PACKAGES",
                ArrayList(disallowedPackages.orEmpty()),
            )
            // With no route path returned, the extra is omitted entirely.
            routePath?.let { putExtra("EXCLUDED_ROUTE_CIDRS_PATH", it) }
        }
        try {
            activity.startForegroundService(intent)
        } catch (error: Exception) {
            ConfigFiles.deletePayload(activity, configPath)
            ConfigFiles.deletePayload(activity, routePath)
            throw error
        }
    }

    /**
     * For example, socks_port 70000 or a missing key gives 10812, 1080 gives 1080, and malformed
     * JSON is logged and also gives 10812.
     */
    private fun parseSocksPort(configJson: String): Int {
        return try {
            val port = JSONObject(configJson).optInt("socks_port", DEFAULT_SOCKS_PORT)
            if (port in 1..65535) port else DEFAULT_SOCKS_PORT
        } catch (error: Exception) {
            NativeLogger.warn(TAG, describeFailure(FailureKind.CONFIG_PARSE, error))
            DEFAULT_SOCKS_PORT
        }
    }

    /**
     * Credentials are stored for the given port from the config's socks_user and socks_pass. If
     * the config does not parse, that port's credentials are cleared instead of being left from an
     * earlier start.
     */
    private fun armSocksAuthentication(configJson: String, port: Int) {
        val username: String
        val secret: String
        try {
            val config = JSONObject(configJson)
            username = config.optString("socks_user")
            secret = config.optString("socks_pass")
        } catch (error: Exception) {
            LoopbackProxyAuthenticator.current().clearCredentials(port)
            return
        }
        LoopbackProxyAuthenticator.install().setCredentials(port, username, secret)
    }

    /**
     * Runs a preflight in OlcRtcPreflightService using a separate olcrtc_preflight payload file,
     * with no generation check. A ProbeResultReceiver carries the answer back to this Flutter
     * call, and if the service cannot be started the file is deleted and PREFLIGHT_LAUNCH_FAILED
     * is returned.
     */
    private fun preflightOlcRtc(configJson: String, pingUrl: String?, result: MethodChannel.Result) {
        val configPath = ConfigFiles.writePayload(activity, "olcrtc_preflight", "config.json", configJson)
        val receiver = ProbeResultReceiver(
            result,
            this,
            Handler(Looper.getMainLooper())
        )
        val intent = Intent(activity, OlcRtcPreflightService::class.java).apply {
            action = "com.dalvovik.bratvpn.PREFLIGHT_OLCRTC"
            putExtra("CONFIG_PATH", configPath)
            putExtra("PING_URL", pingUrl)
            putExtra("RESULT_RECEIVER", receiver)
        }
        try {
            activity.startService(intent)
        } catch (error: Exception) {
            ConfigFiles.deletePayload(activity, configPath)
            val message = describeFailure(FailureKind.PREFLIGHT_LAUNCH, error)
            NativeLogger.error(TAG, message)
            result.error("PREFLIGHT_LAUNCH_FAILED", message, null)
        }
    }

    /**
     * Separates an absent key, which gives null, from a stored value of 0, which getLong alone
     * would not.
     */
    internal fun optionalLong(bundle: Bundle, key: String): Long? {
        return if (bundle.containsKey(key)) bundle.getLong(key) else null
    }

    /**
     * The generation is checked both before the probe and again when it finishes on the UI thread,
     * so a stop or restart during the probe yields the stale result instead of the probe's map.
     * Any throwable from the worker becomes an ok=false map, and errors while replying are
     * swallowed.
     */
    private fun probeConnectivity(probeUrls: List<String>, requestedGeneration: Long, result: MethodChannel.Result) {
        if (!commandGeneration.isActive(requestedGeneration)) {
            result.success(staleProbeResult(requestedGeneration))
            return
        }
        // Read on the main thread so the worker never touches handler state.
        val socksPort = currentSocksPort
        Thread {
            val map = try {
                runSocksProbe(probeUrls, socksPort)
            } catch (error: Throwable) {
                val message = describeFailure(FailureKind.PROBE, error)
                NativeLogger.error(TAG, message)
                mapOf(
                    "ok" to false,
                    "url" to null,
                    "statusCode" to null,
                    "elapsedMs" to 0,
                    "error" to message
                )
            }
            activity.runOnUiThread {
                try {
                    result.success(
                        if (commandGeneration.isActive(requestedGeneration)) {
                            // The generation is appended so Dart can match the answer to the
                            // tunnel it asked about.
                            map + ("generation" to requestedGeneration)
                        } else {
                            staleProbeResult(requestedGeneration)
                        }
                    )
                } catch (_: Throwable) {
                }
            }
        }.start()
    }

    /**
     * Same flow as probeConnectivity, but the worker runs ExitWitnessProbe and a crash is reported
     * with the fixed error witness-thread-crash.
     */
    private fun probeExitWitness(
        witnessUrls: List<String>,
        requestedGeneration: Long,
        result: MethodChannel.Result
    ) {
        if (!commandGeneration.isActive(requestedGeneration)) {
            result.success(staleProbeResult(requestedGeneration))
            return
        }
        val socksPort = currentSocksPort
        Thread {
            val outcome = try {
                ExitWitnessProbe.probeExitWitness(witnessUrls, socksPort)
            } catch (error: Throwable) {
                NativeLogger.error(TAG, "Native olcRTC witness thread crashed", error)
                mapOf(
                    "ok" to false,
                    "statusCode" to null,
                    "elapsedMs" to 0,
                    "observedExitIp" to null,
                    "error" to "witness-thread-crash"
                )
            }
            activity.runOnUiThread {
                try {
                    result.success(
                        if (commandGeneration.isActive(requestedGeneration)) {
                            outcome + ("generation" to requestedGeneration)
                        } else {
                            staleProbeResult(requestedGeneration)
                        }
                    )
                } catch (_: Throwable) {
                }
            }
        }.start()
    }

    /**
     * Same flow as probeConnectivity, using the IP lookup providers and its own stale shape.
     */
    private fun publicIpLookup(requestedGeneration: Long, result: MethodChannel.Result) {
        if (!commandGeneration.isActive(requestedGeneration)) {
            result.success(staleIpLookupResult(requestedGeneration))
            return
        }
        val socksPort = currentSocksPort
        Thread {
            val map = try {
                runSocksPublicIpLookup(socksPort)
            } catch (error: Throwable) {
                val message = describeFailure(FailureKind.IP_LOOKUP, error)
                NativeLogger.error(TAG, message)
                mapOf(
                    "ok" to false,
                    "ip" to null,
                    "countryCode" to null,
                    "city" to null,
                    "provider" to null,
                    "error" to message
                )
            }
            activity.runOnUiThread {
                try {
                    result.success(
                        if (commandGeneration.isActive(requestedGeneration)) {
                            map + ("generation" to requestedGeneration)
                        } else {
                            staleIpLookupResult(requestedGeneration)
                        }
                    )
                } catch (_: Throwable) {
                }
            }
        }.start()
    }

    /**
     * The replied array is a mutable flag shared by the timeout, BridgeStatsReceiver and the catch
     * below. All three run on the main thread, so whichever runs first answers and the rest
     * return. For example, if the service sends nothing within 3000 ms, the timeout answers with
     * zero counters and bridgeRunning false.
     */
    private fun queryBridgeStats(requestedGeneration: Long, result: MethodChannel.Result) {
        if (!commandGeneration.isActive(requestedGeneration)) {
            // Unlike the probes, a stale stats request gets a STALE_VPN_COMMAND error, not a map.
            reportStaleCommand(requestedGeneration, result)
            return
        }
        val replied = booleanArrayOf(false)
        val timeout = Runnable {
            if (replied[0]) return@Runnable
            replied[0] = true
            runCatching { result.success(TrafficCounters.ZERO.toMap(requestedGeneration, bridgeRunning = false)) }
        }
        val receiver = BridgeStatsReceiver(
            replied,
            this,
            timeout,
            requestedGeneration,
            result,
            mainHandler,
        )
        val intent = Intent(activity, OlcRtcService::class.java).apply {
            action = "com.dalvovik.bratvpn.QUERY_OLCRTC_BRIDGE_STATS"
            putExtra("generation", requestedGeneration)
            putExtra("bridge_stats_receiver", receiver)
        }
        try {
            activity.startService(intent)
            // The timeout is posted only after the service accepted the intent; if it did not, the
            // catch answers directly.
            mainHandler.postDelayed(timeout, BRIDGE_STATS_TIMEOUT_MS)
        } catch (error: Throwable) {
            // Marking the request answered makes the receiver ignore any reply that still arrives.
            replied[0] = true
            NativeLogger.error(TAG, "Failed to query olcRTC bridge stats", error)
            result.success(TrafficCounters.ZERO.toMap(requestedGeneration, bridgeRunning = false))
        }
    }

    private fun clearPendingStart() {
        pendingConfig = null
        pendingNotificationTitle = null
        pendingDnsServers = null
        pendingProbeUrls = null
        pendingDisallowedPackages = null
        pendingExcludedRouteCidrs = null
        pendingStartGeneration = null
        pendingAuthorizationRevision = null
    }

    /**
     * Acts only if the stop for this generation is still pending, since a disconnected broadcast
     * may already have answered it. With no live tombstone left, the stop counts as done: success
     * plus a "disconnected" status. Otherwise the caller gets STOP_TIMEOUT and retainBlock is
     * requested with the tombstone's current process instance.
     */
    private fun stopVpnTimeout(generation: Long) {
        if (pendingStopGeneration != generation) return
        val expected = activeStopTombstone(generation)
        if (expected == null) {
            completePendingStop(null, null, retainBlock = false)
            emitStatusBestEffort("disconnected", generation)
        } else {
            pendingStopProcessInstance = expected.processInstance
            completePendingStop(
                "STOP_TIMEOUT",
                "olcRTC did not acknowledge stop within 8 seconds",
                retainBlock = true
            )
        }
    }

    /**
     * Does nothing if a receiver is already registered. Each broadcast first lets a newer service
     * generation be adopted, then resolves a pending stop and releases a block for the same
     * generation. Only after that is the stale check done, so a disconnect for an older generation
     * still frees them while its status is not forwarded.
     */
    private fun registerStatusReceiver() {
        if (statusReceiver != null) return
        statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                val status = intent?.getStringExtra("status") ?: return
                // A broadcast without a generation is read as 0.
                val generation = intent.getLongExtra("generation", 0L)
                adoptNewerServiceGeneration(generation)
                if (status == "disconnected" && generation == pendingStopGeneration) {
                    completePendingStop(null, null, retainBlock = false)
                }
                if (status == "disconnected") {
                    if (generation == blockedStopGeneration) {
                        deleteStaleTombstones(
                            activity.filesDir,
                            generation,
                            blockedStopProcessInstance,
                        )
                        blockedStopGeneration = null
                        blockedStopProcessInstance = null
                    }
                }
                if (!commandGeneration.isActive(generation)) {
                    NativeLogger.warn(TAG, "Ignoring stale olcRTC status=$status generation=$generation")
                    return
                }
                emitStatusBestEffort(status, generation)
                // The receiver is dropped once no listener, pending stop or block needs it.
                if (eventSink == null && pendingStopResult == null && blockedStopGeneration == null) {
                    unregisterStatusReceiver()
                }
            }
        }
        val filter = IntentFilter("com.dalvovik.bratvpn.OLCRTC_VPN_STATUS")
        // Not exported, so only broadcasts sent from inside this app are received.
        ContextCompat.registerReceiver(activity, statusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Does nothing when no stop is pending. Otherwise it cancels the timeout, clears the pending
     * fields, lets ProbeFailureMessages.buildResult choose the new block and any tombstone to
     * delete, and only then answers the caller. A null code means success, and any other code is
     * sent as that error.
     */
    private fun completePendingStop(code: String?, message: String?, retainBlock: Boolean) {
        val result = pendingStopResult ?: return
        val generation = pendingStopGeneration
        val instance = pendingStopProcessInstance
        stopTimeout?.let(mainHandler::removeCallbacks)
        stopTimeout = null
        pendingStopResult = null
        pendingStopGeneration = null
        pendingStopProcessInstance = null
        ProbeFailureMessages.buildResult(generation, instance, retainBlock).also { state ->
            blockedStopGeneration = state.blockedGeneration
            blockedStopProcessInstance = state.blockedProcessInstance
            state.tombstoneGenerationToClear?.let { cleared ->
                deleteStaleTombstones(activity.filesDir, cleared, instance)
            }
        }
        if (code == null) {
            result.success(null)
        } else {
            result.error(code, message, null)
        }
        // A pending stop was just cleared, so only the listener and the block can still keep the
        // receiver alive.
        if (eventSink == null && blockedStopGeneration == null) unregisterStatusReceiver()
    }

    /**
     * Failures are logged, not thrown, so broadcast, timeout and activity-result paths cannot
     * crash on a closed sink.
     */
    private fun emitStatusBestEffort(status: String, generation: Long) {
        val sink = eventSink ?: return
        runCatching {
            sink.success(
                mapOf(
                    "status" to status,
                    "generation" to generation
                )
            )
        }.onFailure { error -> NativeLogger.warnWithThrowable(TAG, "Failed to emit olcRTC status=$status", error) }
    }

    /**
     * Closes any parked start's authorization attempt and fails a pending stop with STOP_CANCELLED
     * while asking to keep its block. It then drops the receiver and detaches the method handler.
     * Tombstones remain on disk for restoreStopBlock in a later handler.
     */
    fun dispose() {
        val pendingStart = pendingStartGeneration
        clearPendingStart()
        if (pendingStart != null) completeNativeStart(pendingStart)
        completePendingStop("STOP_CANCELLED", "VPN channel disposed while stopping", retainBlock = true)
        pendingStopProcessInstance = null
        unregisterStatusReceiver()
        methodChannel.setMethodCallHandler(null)
    }

    /**
     * Finds the tombstone still in force for a generation and prunes the rest. With no tombstones
     * it returns null. When some tombstones carry process instances, selectLiveToken picks a live
     * one: every other tombstone is deleted and that one is returned, and if none is live all of
     * the generation's tombstones are deleted and null is returned.
     */
    private fun activeStopTombstone(generation: Long): OlcRtcStopTombstone? {
        val tombstones = listTombstones(activity.filesDir)
            .filter { it.generation == generation }
        if (tombstones.isEmpty()) return null
        // Tombstones without an instance are dropped here. When any tombstone has one, those
        // without are later deleted because they differ from the selected tombstone.
        val instances = tombstones.mapNotNull { it.processInstance }
        if (instances.isEmpty()) {
            // A tombstone without a process adopts the active one, or expires after the stop timeout.
            val tombstone = tombstones.first()
            val active = readActiveOlcRtcProcessInstance()
            if (active != null && bindTombstone(activity.filesDir, generation, active)) {
                return OlcRtcStopTombstone(generation, active)
            }
            // Age is measured from the file's last-modified time, compared against
            // STOP_ACK_TIMEOUT_MS.
            val file = File(activity.filesDir, tombstoneFileName(tombstone))
            if (isNewerThan(
                    System.currentTimeMillis() - file.lastModified(),
                    STOP_ACK_TIMEOUT_MS,
                    active != null
                )
            ) {
                deleteTombstonesById(activity.filesDir, generation)
                return null
            }
            return tombstone
        }
        val live = selectLiveToken(instances) { instance -> resolveLiveness(instance) }
        if (live == null) {
            deleteTombstonesById(activity.filesDir, generation)
            return null
        }
        val active = OlcRtcStopTombstone(generation, live)
        for (tombstone in tombstones) {
            if (tombstone != active) {
                deleteTombstone(activity.filesDir, tombstone)
            }
        }
        return active
    }

    /**
     * Reads the process token recorded in the olcrtc_running file and hands it, with the start
     * markers in filesDir, to findLiveToken. Null means no live olcRTC process instance was found.
     */
    private fun readActiveOlcRtcProcessInstance(): ProcessInstance? {
        val durable = readProcessToken(
            File(activity.filesDir, "olcrtc_running"),
        )
        return findLiveToken(
            currentToken = durable,
            startMarkers = listMarkers(activity.filesDir),
            liveness = { instance -> resolveLiveness(instance) },
        )
    }

    /**
     * Liveness is resolved against the process named by the package name plus the olcRTC engine's
     * processSuffix.
     */
    private fun resolveLiveness(instance: ProcessInstance) = resolveProcessState(
        activity, instance, activity.packageName + TunnelEngine.OLCRTC.processSuffix)

    /**
     * Called before every method call and on each new listener. While a tombstone is still live,
     * the block only refreshes its process instance. Otherwise the block is released,
     * "disconnected" is emitted for its generation, and the receiver is dropped if nothing else
     * needs it.
     */
    private fun clearStopBlockIfProcessExited() {
        val generation = blockedStopGeneration ?: return
        val tombstone = activeStopTombstone(generation)
        if (tombstone != null) {
            blockedStopProcessInstance = tombstone.processInstance
            return
        }
        blockedStopGeneration = null
        blockedStopProcessInstance = null
        emitStatusBestEffort("disconnected", generation)
        if (eventSink == null && pendingStopResult == null) {
            unregisterStatusReceiver()
        }
    }

    /**
     * Tries tombstone generations from newest to oldest and adopts the first with a live tombstone
     * as the block. For example, with tombstones for 5 and 9, generation 9 is checked first; if it
     * has nothing live it is pruned and 5 is tried.
     */
    private fun restoreStopBlock() {
        val tombstone = listTombstones(activity.filesDir)
            .sortedBy { it.generation }
            .map { it.generation }
            .asReversed()
            .firstNotNullOfOrNull { candidate ->
                activeStopTombstone(candidate)
            }
        tombstone?.let {
            blockedStopGeneration = it.generation
            blockedStopProcessInstance = it.processInstance
            registerStatusReceiver()
        }
    }

    @Suppress("DEPRECATION")
    private fun unregisterStatusReceiver() {
        // IllegalArgumentException from unregistering a receiver that is no longer registered is
        // ignored, and the field is cleared either way.
        statusReceiver?.let {
            try {
                activity.unregisterReceiver(it)
            } catch (_: IllegalArgumentException) {
            }
            statusReceiver = null
        }
    }

    /**
     * Tries each URL in order through the local SOCKS proxy, and the first 2xx wins. Redirects are
     * not followed, so a 3xx counts as a failure. Each attempt allows 5 s to connect and 5 s to
     * read. On success elapsedMs covers only the winning attempt, while on failure it covers the
     * whole run.
     */
    private fun runSocksProbe(probeUrls: List<String>, socksPort: Int): Map<String, Any?> {
        val urls = if (probeUrls.isNotEmpty()) probeUrls else DEFAULT_PROBE_URLS
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        val probeStart = SystemClock.elapsedRealtime()
        var lastUrl: String? = null
        var lastStatusCode: Int? = null
        var lastError: String? = null
        for (url in urls) {
            lastUrl = url
            val attemptStart = SystemClock.elapsedRealtime()
            val connection = try {
                URL(url).openConnection(proxy) as HttpURLConnection
            } catch (error: Exception) {
                val attemptElapsedMs = SystemClock.elapsedRealtime() - attemptStart
                lastStatusCode = null
                lastError = describeFailure(FailureKind.PROBE, error)
                NativeLogger.warn(TAG, "$lastError (${attemptElapsedMs}ms)")
                continue
            }
            try {
                HttpWorkarounds.applyConnectionClose(connection)
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.instanceFollowRedirects = false
                connection.requestMethod = "GET"
                val statusCode = connection.responseCode
                val attemptElapsedMs = SystemClock.elapsedRealtime() - attemptStart
                if (statusCode in 200..299) {
                    NativeLogger.info(TAG, "Native SOCKS probe passed (HTTP $statusCode, ${attemptElapsedMs}ms)")
                    return mapOf(
                        "ok" to true,
                        "url" to url,
                        "statusCode" to statusCode,
                        "elapsedMs" to attemptElapsedMs,
                        "error" to null
                    )
                }
                lastStatusCode = statusCode
                lastError = "HTTP $statusCode"
                NativeLogger.warn(TAG, "Native SOCKS probe got HTTP $statusCode in ${attemptElapsedMs}ms")
            } catch (error: Exception) {
                val attemptElapsedMs = SystemClock.elapsedRealtime() - attemptStart
                // For example, a 403 from the first URL followed by an exception on the second
                // reports statusCode null and the second URL's error, because the status is reset
                // here.
                lastStatusCode = null
                lastError = describeFailure(FailureKind.PROBE, error)
                NativeLogger.warn(TAG, "$lastError (${attemptElapsedMs}ms)")
            } finally {
                connection.disconnect()
            }
        }
        return mapOf(
            "ok" to false,
            "url" to lastUrl,
            "statusCode" to lastStatusCode,
            "elapsedMs" to (SystemClock.elapsedRealtime() - probeStart),
            "error" to (lastError ?: "No probe URL succeeded")
        )
    }

    /**
     * Tries each provider in order through the local SOCKS proxy and returns the first map
     * parseIpLookupResult accepts. A non-2xx status, unreadable JSON or a missing IP moves on to
     * the next provider, and the connection is still disconnected by finally. When all fail, the
     * last provider tried and its error are reported.
     */
    private fun runSocksPublicIpLookup(socksPort: Int): Map<String, Any?> {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        var lastProvider: String? = null
        var lastError: String? = null
        for (provider in IP_LOOKUP_PROVIDERS) {
            lastProvider = provider.name
            val connection = try {
                URL(provider.url).openConnection(proxy) as HttpURLConnection
            } catch (error: Exception) {
                lastError = describeFailure(FailureKind.IP_LOOKUP, error)
                NativeLogger.warn(TAG, "$lastError (${provider.name})")
                continue
            }
            try {
                HttpWorkarounds.applyConnectionClose(connection)
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.instanceFollowRedirects = false
                connection.requestMethod = "GET"
                val statusCode = connection.responseCode
                if (statusCode !in 200..299) {
                    lastError = "HTTP $statusCode"
                    NativeLogger.warn(TAG, "Native SOCKS IP lookup got HTTP $statusCode from ${provider.name}")
                    continue
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                val map = parseIpLookupResult(provider.name, json)
                if (map != null) {
                    NativeLogger.info(TAG, "Native SOCKS IP lookup passed via ${provider.name}")
                    return map
                }
                lastError = "unexpected response from ${provider.name}"
                NativeLogger.warn(TAG, "Native SOCKS IP lookup got unexpected response from ${provider.name}")
            } catch (error: Exception) {
                lastError = describeFailure(FailureKind.IP_LOOKUP, error)
                NativeLogger.warn(TAG, "$lastError (${provider.name})")
            } finally {
                connection.disconnect()
            }
        }
        return mapOf(
            "ok" to false,
            "ip" to null,
            "countryCode" to null,
            "city" to null,
            "provider" to lastProvider,
            "error" to (lastError ?: "All IP lookup providers failed")
        )
    }

    /**
     * Returns null when no IP can be read, so the caller moves on to the next provider. The first
     * provider's answer counts only when its success field is true, and the two providers name the
     * IP and country fields differently.
     */
    private fun parseIpLookupResult(provider: String, json: JSONObject): Map<String, Any?>? {
        val ip = when (provider) {
            "ipwho.is" -> if (json.optBoolean("success", false)) {
                json.optStringOrNull("ip")
            } else {
                null
            }
            "ip-api.com" -> json.optStringOrNull("query")
            else -> null
        } ?: return null
        return mapOf(
            "ok" to true,
            "ip" to ip,
            "countryCode" to when (provider) {
                "ipwho.is" -> json.optStringOrNull("country_code")
                "ip-api.com" -> json.optStringOrNull("countryCode")
                else -> null
            },
            "city" to json.optStringOrNull("city"),
            "provider" to provider,
            "error" to null
        )
    }

    /**
     * Trims the value and treats an empty string or the text null in any case as missing.
     */
    private fun JSONObject.optStringOrNull(name: String): String? {
        val value = optString(name, "").trim()
        return value.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
    }

    /**
     * Returns true after replying STALE_VPN_COMMAND, so callers only need to return.
     */
    private fun rejectStaleCommand(requestedGeneration: Number?, result: MethodChannel.Result): Boolean {
        if (!commandGeneration.isStale(requestedGeneration)) return false
        reportStaleCommand(requestedGeneration?.toLong(), result)
        return true
    }

    /**
     * A generation is granted only if commandGeneration accepts it and the durable write reports
     * true. If the write fails after an accepted advance, the in-memory generation stays advanced
     * while the caller is told its command is stale, with claim.generation in the details.
     */
    private fun claimCommand(requestedGeneration: Number?, result: MethodChannel.Result): Long? {
        val claim = commandGeneration.advance(requestedGeneration)
        if (claim.accepted) {
            val durable = runCatching {
                VpnGenerationFiles.advanceGeneration(activity, GENERATION_OWNER, claim.generation)
            }.onFailure { error ->
                NativeLogger.error(TAG, "Failed to persist olcRTC generation", error)
            }.getOrDefault(false)
            if (durable) return claim.generation
        }
        reportStaleCommand(claim.generation, result)
        return null
    }

    /**
     * A store exception is reported with reason state-unavailable, and a refusal is reported with
     * the reason from the store's decision; either way the caller gets
     * NATIVE_AUTHORIZATION_REJECTED.
     */
    private fun admitNativeStart(
        generation: Long,
        authorization: NativeTunnelAuthorization,
        result: MethodChannel.Result,
    ): Boolean {
        val transition = runCatching {
            TunnelAuthorizationStore.authorizeStart(activity, TunnelEngine.OLCRTC, generation, authorization)
        }.getOrElse {
            result.error(
                "NATIVE_AUTHORIZATION_REJECTED",
                "Native tunnel authorization could not be persisted",
                mapOf("reason" to "state-unavailable"),
            )
            return false
        }
        if (transition.isAuthorized) return true
        result.error(
            "NATIVE_AUTHORIZATION_REJECTED",
            "Native tunnel authorization rejected this operation",
            mapOf("reason" to transition.decision.reason),
        )
        return false
    }

    /**
     * Closes the authorization attempt on every start path that does not end with a launched
     * service, and when a stop or dispose drops a parked start. Failures are only logged.
     */
    private fun completeNativeStart(generation: Long) {
        runCatching {
            TunnelAuthorizationStore.stopEngine(activity, TunnelEngine.OLCRTC, generation)
        }.onFailure { NativeLogger.error(TAG, "Failed to clear olcRTC authorization attempt") }
    }

    /**
     * A broadcast generation is adopted only if it is above the current one and equals the
     * generation the service persisted. For example, with current 12 and a broadcast of 15, a
     * service file holding 15 advances this handler to 15, while one holding 14 leaves it at 12. A
     * failed persist is logged and the in-memory advance stands.
     */
    private fun adoptNewerServiceGeneration(generation: Long) {
        if (generation <= commandGeneration.current) return
        val durableServiceGeneration = runCatching {
            VpnGenerationFiles.readGeneration(activity, SERVICE_GENERATION_OWNER)
        }.getOrDefault(0L)
        if (durableServiceGeneration != generation) return
        if (commandGeneration.advance(generation).accepted) {
            runCatching {
                VpnGenerationFiles.advanceGeneration(activity, GENERATION_OWNER, generation)
            }.onFailure { error -> NativeLogger.error(TAG, "Failed to persist adopted olcRTC generation", error) }
        }
    }

    /**
     * The details carry both the requested and the current generation so Dart can resynchronise.
     */
    private fun reportStaleCommand(requestedGeneration: Long?, result: MethodChannel.Result) {
        result.error(
            "STALE_VPN_COMMAND",
            "Ignoring stale olcRTC command generation",
            mapOf("generation" to requestedGeneration, "currentGeneration" to commandGeneration.current)
        )
    }

    /**
     * Shared by the connectivity and exit-witness probes, so it holds the keys of both result
     * shapes.
     */
    private fun staleProbeResult(requestedGeneration: Long): Map<String, Any?> {
        return mapOf(
            "ok" to false,
            "url" to null,
            "statusCode" to null,
            "elapsedMs" to 0,
            "observedExitIp" to null,
            "error" to "stale-probe-generation",
            "generation" to requestedGeneration
        )
    }

    /**
     * Mirrors the keys of runSocksPublicIpLookup's result, with its own stale error tag.
     */
    private fun staleIpLookupResult(requestedGeneration: Long): Map<String, Any?> {
        return mapOf(
            "ok" to false,
            "ip" to null,
            "countryCode" to null,
            "city" to null,
            "provider" to null,
            "error" to "stale-ip-lookup-generation",
            "generation" to requestedGeneration
        )
    }
}
