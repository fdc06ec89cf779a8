/*
 * Bridges a Flutter method channel and a status event channel to a foreground VPN service. "start"
 * checks generation, authorization and arguments, may go through the system VPN-consent activity,
 * then writes config files and launches the service with intent extras. "stop" sends a stop intent
 * and holds the Flutter result until a status broadcast or an 8-second timeout completes it. A
 * broadcast receiver relays service statuses to the event sink and feeds a stop policy that
 * decides when a pending stop finishes or a teardown block lifts. A generation tracker, seeded
 * from a persisted counter, gates most commands and replies, and probe and IP-lookup calls run
 * HTTP requests on background threads through a loopback SOCKS proxy, replying on the UI thread.
 */
package com.dalvovik.bratvpn

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.tunnel.ExitWitnessProbe
import app.tunnel.GenerationTracker
import app.tunnel.HttpWorkarounds
import app.tunnel.NativeLogger
import app.tunnel.ConfigFiles
import app.tunnel.RecoveryProbe
import app.tunnel.StopPolicy
import app.tunnel.VpnGenerationFiles
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import org.json.JSONObject

/**
 * Handles method channel calls for sing-box VPN control.
 */
class SingBoxChannelHandler(
    private val activity: Activity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {

    private companion object {
        /**
         * Tags the consent activity launch so onActivityResult can tell this handler's result from
         * other activity results sharing the same callback.
         */
        const val VPN_REQUEST_CODE = 24602

        /**
         * The name field is not just a label: parseIpLookupResponse switches on it to choose which
         * JSON keys to read, so a new entry needs a matching branch there or its responses always
         * parse to null.
         */
        data class IpLookupProvider(
            val name: String,
            val url: String,
        )

        /**
         * Used by runSocksProbes only when the caller passes an empty list; URLs are tried in
         * order and the first 2xx response ends the run.
         */
        val DEFAULT_PROBE_URLS =
            listOf(
                "https://1.1.1.1/cdn-cgi/trace",
                "https://www.google.com/generate_204",
            )

        /**
         * Tried in list order by lookupPublicIpViaSocksDefault; the first provider whose response
         * parses wins, so later entries act only as fallbacks.
         */
        val IP_LOOKUP_PROVIDERS =
            listOf(
                IpLookupProvider("ipwho.is", "https://ipwho.is/?fields=ip,country_code,city,success"),
                IpLookupProvider("ip-api.com", "http://ip-api.com/json/?fields=query,countryCode,city"),
            )
    }

    /**
     * Both channel names must match the ones the Dart side opens, or calls and status events never
     * arrive.
     */
    private val channel = MethodChannel(messenger, "com.dalvovik.vpn/singbox")
    private val statusChannel = EventChannel(messenger, "com.dalvovik.vpn/singbox_status")
    /**
     * Non-null only while the Dart side listens; while null, status broadcasts are still fed to
     * the stop policy but no event is sent.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Runs the stop timeout on the main looper, the same thread that delivers channel calls and
     * the receiver callbacks, so the stop fields are touched from one thread only.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Seeded with the boot-relative clock and the last generation persisted under
     * "singbox_channel"; if reading that file throws, the tracker starts from 0.
     */
    private val generationTracker = GenerationTracker(
        SystemClock.elapsedRealtime(),
        runCatching {
            VpnGenerationFiles.readGeneration(activity, "singbox_channel")
        }.getOrDefault(0L),
    )

    // Pending start data (while waiting for VPN permission)
    private var pendingConfig: String? = null
    private var pendingNotificationTitle: String? = null
    private var pendingDnsServers: ArrayList<String>? = null
    private var pendingProbeUrls: ArrayList<String>? = null
    private var pendingDisallowedPackages: ArrayList<String>? = null
    private var pendingExcludedRouteCidrs: ArrayList<String>? = null
    /**
     * A non-null value means a consent request is outstanding; "start" refuses a second start with
     * START_IN_PROGRESS until onActivityResult, stopVpn or dispose resets it.
     */
    private var pendingGeneration: Long? = null
    private var pendingAuthorizationRevision: Long? = null
    private var pendingQualification: DeviceLabNativeQualification? = null
    /**
     * The Flutter result of an in-flight stop; completePendingResult answers it exactly once and
     * then nulls it, and a non-null value blocks new starts and stops.
     */
    private var stopResult: MethodChannel.Result? = null
    /**
     * Generation the outstanding stop was sent for; the timeout runnable compares against it so a
     * timer from an older stop does nothing.
     */
    private var stopGeneration: Long? = null
    /**
     * Set when a stop ended by timeout or fatal teardown; while non-null, start and stop are
     * refused until the stop policy's clearStopBlock callback or clearStaleTeardown clears it.
     */
    private var teardownGeneration: Long? = null
    private var fatalGeneration: Long? = null
    /**
     * Process instance taken from a fatal broadcast; clearStaleTeardown needs it to decide whether
     * the blocked owner process has died.
     */
    private var fatalInstance: ProcessInstance? = null
    /**
     * Kept so completePendingResult can cancel the posted timeout when the stop finishes first.
     */
    private var stopTimeoutTask: Runnable? = null
    private var statusReceiver: BroadcastReceiver? = null

    init {
        channel.setMethodCallHandler(this)
        statusChannel.setStreamHandler(object : EventChannel.StreamHandler {
            // A listener needs live statuses, so the receiver is registered here as well as during
            // a stop.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
                registerStatusReceiver()
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
                // The receiver is kept while a stop or teardown still waits for broadcasts;
                // completePendingResult or the receiver itself unregisters it later.
                if (stopResult == null && teardownGeneration == null) {
                    unregisterStatusReceiver()
                }
            }
        })
    }

    /**
     * Handles the VPN permission result.
     * Returns true if this result was for our request.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        // Returning false lets the caller pass the result on to other handlers.
        if (requestCode != VPN_REQUEST_CODE) return false
        val config = pendingConfig
        // pendingConfig is only null here when stopVpn or dispose cancelled the start while the
        // dialog was open, so the result is consumed and ignored.
        if (config == null) {
            NativeLogger.info("SingBoxChannelHandler", "Ignoring VPN permission result for cancelled start")
            return true
        }

        // All pending values are copied into locals first because resetPendingStart below clears
        // them before any branch runs, which frees the pending slot whatever the outcome.
        val notificationTitle = pendingNotificationTitle
        val dnsServers = pendingDnsServers
        val probeUrls = pendingProbeUrls
        val disallowedPackages = pendingDisallowedPackages
        val excludedRouteCidrs = pendingExcludedRouteCidrs
        val requestGeneration = pendingGeneration ?: generationTracker.current
        val requestAuthorizationRevision = pendingAuthorizationRevision
        val qualification = pendingQualification
        resetPendingStart()

        // A newer command may have claimed a generation while the dialog was showing; the stale
        // attempt's authorization is cleared and nothing starts.
        if (!generationTracker.isActive(requestGeneration)) {
            NativeLogger.info("SingBoxChannelHandler", "Ignoring stale VPN permission result")
            clearAuthorization(requestGeneration)
            return true
        }
        val authorizationRevision = requestAuthorizationRevision
        // Without a revision the store cannot be checked, so the attempt is failed through an
        // error event rather than started.
        if (authorizationRevision == null) {
            clearAuthorization(requestGeneration)
            eventSink?.success(mapOf("status" to "error", "generation" to requestGeneration))
            return true
        }

        // Consent alone is not enough: the stored authorization for this exact generation and
        // revision is checked again, and a store exception becomes null and is treated as not
        // authorized.
        if (resultCode == Activity.RESULT_OK) {
            val engineState = runCatching {
                TunnelAuthorizationStore.checkAttempt(
                    activity,
                    TunnelEngine.SINGBOX,
                    requestGeneration,
                    authorizationRevision,
                )
            }.getOrNull()
            if (engineState == null || !engineState.isAuthorized) {
                clearAuthorization(requestGeneration)
                eventSink?.success(mapOf("status" to "error", "generation" to requestGeneration))
                return true
            }
            // The original "start" call was already answered when the dialog launched, so failures
            // here can only be reported as status events.
            try {
                startService(
                    config,
                    notificationTitle,
                    dnsServers,
                    probeUrls,
                    disallowedPackages,
                    excludedRouteCidrs,
                    requestGeneration,
                    authorizationRevision,
                    qualification,
                )
            } catch (error: Throwable) {
                clearAuthorization(requestGeneration)
                eventSink?.success(mapOf("status" to "error", "generation" to requestGeneration))
            }
        } else {
            // Denial clears the authorization attempt and emits "permission_denied" tagged with
            // the request generation so the Dart side can match it.
            clearAuthorization(requestGeneration)
            NativeLogger.warn("SingBoxChannelHandler", "VPN permission denied")
            eventSink?.success(mapOf("status" to "permission_denied", "generation" to requestGeneration))
        }

        return true
    }

    /**
     * Cancels any pending consent start, fails an in-flight stop with STOP_CANCELLED without
     * setting a teardown block, drops fatal bookkeeping and detaches from the channel;
     * unregistering is tolerated if completePendingResult already did it.
     */
    fun dispose() {
        val staleGeneration = pendingGeneration
        resetPendingStart()
        if (staleGeneration != null) {
            clearAuthorization(staleGeneration)
        }
        completePendingResult(
            "STOP_CANCELLED",
            "VPN channel disposed while stopping",
            teardown = false,
        )
        teardownGeneration = null
        fatalGeneration = null
        fatalInstance = null
        unregisterStatusReceiver()
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Dispatches channel calls; every branch answers the result exactly once, either directly
        // or later from a background thread, a consent result path, or the stop machinery.
        when (call.method) {
            "start" -> {
                val generation = call.argument<Number>("generation")
                // The stale check comes first so an outdated command neither clears teardown state
                // nor advances the generation.
                if (rejectIfStale(generation, result)) return
                // Runs before the blocking check so a teardown whose owner process has already
                // died and been replaced does not keep refusing starts.
                clearStaleTeardown()
                if (stopResult != null || teardownGeneration != null) {
                    result.error("TEARDOWN_IN_PROGRESS", "Previous Hysteria2 tunnel is still stopping", null)
                    return
                }
                // Only one consent request may be open at a time because the pending fields hold a
                // single start.
                if (pendingGeneration != null) {
                    result.error("START_IN_PROGRESS", "VPN permission request already in progress", null)
                    return
                }
                val configString = call.argument<String>("config")
                if (configString == null) {
                    result.error("NO_CONFIG", "Config string is required", null)
                    return
                }
                val nativeAuthorization =
                    NativeTunnelAuthorization.fromMap(call.argument<Any?>("nativeAuthorization"))
                // fromMap returning null means the map was missing or incomplete; nothing is
                // claimed or persisted in that case.
                if (nativeAuthorization == null) {
                    result.error(
                        "INVALID_NATIVE_AUTHORIZATION",
                        "A complete native tunnel authorization is required",
                        null,
                    )
                    return
                }
                // A malformed qualification map throws IllegalArgumentException, and the return
                // inside the catch exits onMethodCall after the error reply.
                val nativeQualification = try {
                    DeviceLabNativeQualification.fromMap(call.argument<Any?>("nativeQualification"))
                } catch (_: IllegalArgumentException) {
                    result.error("INVALID_NATIVE_QUALIFICATION", "Native qualification fields are invalid", null)
                    return
                }
                val notificationTitle = call.argument<String>("notificationTitle")
                val dnsServers = call.argument<List<String>>("dnsServers")
                val probeUrls = call.argument<List<String>>("probeUrls")
                val disallowedPackages = call.argument<List<String>>("disallowedPackages")
                val excludedRouteCidrs = call.argument<List<String>>("excludedRouteCidrs")
                // The generation is claimed only after every argument has been validated, so a
                // malformed call never advances or persists a new generation.
                val owned = claimGeneration(generation, result) ?: return
                // The authorization attempt is recorded under the freshly claimed generation;
                // startVpn and onActivityResult later check and clear it under the same number.
                if (!authorizeOperation(owned, nativeAuthorization, result)) return
                startVpn(
                    configString,
                    notificationTitle,
                    dnsServers,
                    probeUrls,
                    disallowedPackages,
                    excludedRouteCidrs,
                    owned,
                    nativeAuthorization.revision,
                    nativeQualification,
                    result,
                )
            }
            "stop" -> stopVpn(call.argument<Number>("generation"), result)
            "queryBridgeStats" -> {
                // A missing generation becomes 0 and goes through the same isActive check as any
                // other value.
                val generation = call.argument<Number>("generation")?.toLong() ?: 0L
                if (!generationTracker.isActive(generation)) {
                    result.error(
                        "STALE_VPN_COMMAND",
                        "Ignoring stale Hysteria2 bridge stats generation",
                        mapOf(
                            "generation" to generation,
                            "currentGeneration" to generationTracker.current,
                        ),
                    )
                    return
                }
                // Only a live snapshot from this engine is used; otherwise zero counters are
                // returned with bridgeRunning false so the reply shape stays the same.
                val snapshot = ProcessStateStore.loadLiveSnapshot(activity)
                    ?.takeIf { it.engine == TunnelEngine.SINGBOX }
                result.success(
                    snapshot?.stats(generation)
                        ?: TrafficCounters.ZERO.toMap(generation, bridgeRunning = false),
                )
            }
            "probeConnectivity" -> {
                val probeUrls = call.argument<List<String>>("probeUrls") ?: emptyList()
                // Zero, negative and missing generations all normalise to 0 before the active
                // check in probeConnectivity.
                val generation =
                    call.argument<Number>("generation")?.toLong()?.takeIf { it > 0L }
                        ?: 0L
                probeConnectivity(probeUrls, generation, result)
            }
            "probeRecoveredTunnel" ->
                RecoveryProbe.startRecoveryProbe(
                    activity,
                    call,
                    TunnelEngine.SINGBOX,
                    generationTracker::isActive,
                    result,
                )
            "probeExitWitness" -> {
                val witnessUrls = call.argument<List<String>>("witnessUrls") ?: emptyList()
                val generation =
                    call.argument<Number>("generation")?.toLong()?.takeIf { it > 0L }
                        ?: 0L
                probeExitWitness(witnessUrls, generation, result)
            }
            "publicIpLookup" -> publicIpLookup(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Returns true only when the store accepts the start; a rejection reports the store's decision
     * reason, while an exception from the store is reported as "state-unavailable".
     */
    private fun authorizeOperation(
        generation: Long,
        authorization: NativeTunnelAuthorization,
        result: MethodChannel.Result,
    ): Boolean {
        val startAuthorization = runCatching {
            TunnelAuthorizationStore.authorizeStart(
                activity,
                TunnelEngine.SINGBOX,
                generation,
                authorization,
            )
        }
        if (startAuthorization.isSuccess) {
            val state = startAuthorization.getOrThrow()
            if (state.isAuthorized) return true
            result.error(
                "NATIVE_AUTHORIZATION_REJECTED",
                "Native tunnel authorization rejected this operation",
                mapOf("reason" to state.decision.reason),
            )
            return false
        }
        result.error(
            "NATIVE_AUTHORIZATION_REJECTED",
            "Native tunnel authorization could not be persisted",
            mapOf("reason" to "state-unavailable"),
        )
        return false
    }

    /**
     * Clears the engine's authorization state for the given generation; failures are only logged
     * so callers can still reply to Flutter and reset their own state.
     */
    private fun clearAuthorization(generation: Long) {
        if (runCatching {
                TunnelAuthorizationStore.stopEngine(
                    activity,
                    TunnelEngine.SINGBOX,
                    generation,
                )
            }.isFailure
        ) {
            NativeLogger.error(
                "SingBoxChannelHandler",
                "Failed to clear Hysteria2 authorization attempt",
            )
        }
    }

    /**
     * A generation is owned only when the tracker accepts it and the advance is persisted under
     * "singbox_channel"; a persistence exception is logged and, like a false return, ends in a
     * STALE_VPN_COMMAND error carrying the tracker's decided generation.
     */
    private fun claimGeneration(
        rawGeneration: Number?,
        result: MethodChannel.Result,
    ): Long? {
        val decision = generationTracker.advance(rawGeneration)
        if (decision.accepted) {
            val persisted = runCatching {
                VpnGenerationFiles.advanceGeneration(
                    activity,
                    "singbox_channel",
                    decision.generation,
                )
            }
            persisted.exceptionOrNull()?.let { error ->
                NativeLogger.errorWithThrowable(
                    "SingBoxChannelHandler",
                    "Failed to persist Hysteria2 generation",
                    error,
                )
            }
            if (persisted.getOrDefault(false)) return decision.generation
        }
        sendStaleCommandError(decision.generation, result)
        return null
    }

    /**
     * Adopts a newer generation seen in a status broadcast only when the service's persisted
     * generation matches it; for example with current 5, a broadcast of 7 is adopted if the
     * service file holds 7 but ignored if it holds 6, and a read failure yields 0, which never
     * matches a positive broadcast.
     */
    private fun adoptIfCurrent(generation: Long) {
        if (generation <= generationTracker.current) return
        val serviceGeneration = runCatching {
            VpnGenerationFiles.readGeneration(activity, "singbox_service")
        }.getOrDefault(0L)
        if (serviceGeneration != generation) return
        if (generationTracker.advance(generation).accepted) {
            val persisted = runCatching {
                VpnGenerationFiles.advanceGeneration(
                    activity,
                    "singbox_channel",
                    generation,
                )
            }
            persisted.exceptionOrNull()?.let { error ->
                NativeLogger.errorWithThrowable(
                    "SingBoxChannelHandler",
                    "Failed to persist adopted Hysteria2 generation",
                    error,
                )
            }
        }
    }

    /**
     * The error details carry both the requested and the current generation so the Dart side can
     * resynchronise.
     */
    private fun sendStaleCommandError(
        requested: Long?,
        result: MethodChannel.Result,
    ) {
        result.error(
            "STALE_VPN_COMMAND",
            "Ignoring stale Hysteria2 command generation",
            mapOf(
                "generation" to requested,
                "currentGeneration" to generationTracker.current,
            ),
        )
    }

    /**
     * Returns true after replying, so callers only need to return; a null raw generation is passed
     * to the tracker unchanged.
     */
    private fun rejectIfStale(
        rawGeneration: Number?,
        result: MethodChannel.Result,
    ): Boolean {
        if (!generationTracker.isStale(rawGeneration)) return false
        sendStaleCommandError(rawGeneration?.toLong(), result)
        return true
    }

    /**
     * Lifts a teardown block only when a fatal instance was recorded, the stop policy reports that
     * instance's process dead after the blocked generation, and the live snapshot no longer shows
     * that same instance; a timeout-only block has no instance and stays until a broadcast clears
     * it.
     */
    private fun clearStaleTeardown() {
        val generation = teardownGeneration ?: return
        val instance = fatalInstance ?: return
        // The process name is the app package plus the engine's suffix, which identifies the
        // service's separate process.
        val processState = resolveProcessState(
            activity,
            instance,
            activity.packageName + TunnelEngine.SINGBOX.processSuffix,
        )
        if (!StopPolicy.isOwnerDeadAfter(generation, fatalGeneration, processState)) return
        val latest = ProcessStateStore.loadLiveSnapshot(activity)
        if (latest?.processInstance != instance) {
            teardownGeneration = null
            fatalGeneration = null
            fatalInstance = null
        }
    }

    /**
     * VpnService.prepare returns an intent when the user still has to grant VPN consent and null
     * when consent already exists, which selects between the deferred and the direct start.
     */
    private fun startVpn(
        config: String,
        notificationTitle: String?,
        dnsServers: List<String>?,
        probeUrls: List<String>?,
        disallowedPackages: List<String>?,
        excludedRouteCidrs: List<String>?,
        generation: Long,
        authorizationRevision: Long,
        qualification: DeviceLabNativeQualification?,
        result: MethodChannel.Result,
    ) {
        // Check if VPN permission is needed
        val vpnIntent = VpnService.prepare(activity)
        if (vpnIntent != null) {
            // Permission not granted yet - store args and request
            pendingConfig = config
            pendingNotificationTitle = notificationTitle
            // The lists are copied into ArrayLists so the held values do not depend on the
            // caller's list objects.
            pendingDnsServers = dnsServers?.let { ArrayList(it) }
            pendingProbeUrls = probeUrls?.let { ArrayList(it) }
            pendingDisallowedPackages = disallowedPackages?.let { ArrayList(it) }
            pendingExcludedRouteCidrs = excludedRouteCidrs?.let { ArrayList(it) }
            pendingGeneration = generation
            pendingAuthorizationRevision = authorizationRevision
            pendingQualification = qualification
            try {
                @Suppress("DEPRECATION")
                activity.startActivityForResult(vpnIntent, VPN_REQUEST_CODE)
                // Success here only means the dialog opened; the real outcome arrives later as a
                // status event from onActivityResult.
                result.success(null)
            } catch (error: Throwable) {
                // If the dialog cannot be launched, the pending slot and the authorization attempt
                // are both undone so the next start is not blocked.
                resetPendingStart()
                clearAuthorization(generation)
                result.error(
                    "LAUNCH_FAILED",
                    "Failed to request VPN permission",
                    mapOf("generation" to generation),
                )
            }
            return
        }

        // Permission already granted - start service directly
        try {
            // startService rethrows launch failures after deleting its files, and the catch here
            // clears authorization and reports LAUNCH_FAILED.
            startService(
                config,
                notificationTitle,
                dnsServers,
                probeUrls,
                disallowedPackages,
                excludedRouteCidrs,
                generation,
                authorizationRevision,
                qualification,
            )
            result.success(null)
        } catch (error: Exception) {
            clearAuthorization(generation)
            NativeLogger.errorWithThrowable(
                "SingBoxChannelHandler", "Failed to launch SingBoxService", error
            )
            result.error("LAUNCH_FAILED", "Failed to start VPN service", null)
        }
    }

    /**
     * The config and the excluded CIDRs are written to files and only their paths are sent,
     * keeping large payloads out of the intent; writeValues may return null, in which case the
     * path extra is left out.
     */
    private fun startService(
        config: String,
        notificationTitle: String?,
        dnsServers: List<String>?,
        probeUrls: List<String>?,
        disallowedPackages: List<String>?,
        excludedRouteCidrs: List<String>?,
        generation: Long,
        authorizationRevision: Long,
        qualification: DeviceLabNativeQualification?,
    ) {
        val configPath = ConfigFiles.writePayload(activity, "singbox", "config.json", config)
        val excludedPath = ConfigFiles.writeValues(
            activity,
            "singbox",
            "excluded_route_cidrs.txt",
            excludedRouteCidrs.orEmpty(),
        )
        val intent = Intent(activity, SingBoxService::class.java).apply {
            action = "com.dalvovik.bratvpn.START_SINGBOX"
            putExtra("CONFIG_PATH", configPath)
            putExtra("generation", generation)
            putExtra("authorizationRevision", authorizationRevision)
            qualification?.applyTo(this)
            notificationTitle?.let { putExtra("NOTIFICATION_TITLE", it) }
            // DNS and probe lists are sent only when non-empty, while the disallowed-packages list
            // is always sent, empty when null.
            if (!dnsServers.isNullOrEmpty()) {
                putStringArrayListExtra(
                    "DNS_SERVERS",
                    ArrayList(dnsServers)
                )
            }
            if (!probeUrls.isNullOrEmpty()) {
                putStringArrayListExtra(
                    "PROBE_URLS",
                    ArrayList(probeUrls)
                )
            }
            putStringArrayListExtra(
                "DISALLOWED_PACKAGES",
                ArrayList(disallowedPackages.orEmpty())
            )
            if (excludedPath != null) {
                putExtra("EXCLUDED_ROUTE_CIDRS_PATH", excludedPath)
            }
        }
        // On a launch failure both written files are deleted before rethrowing so no payload is
        // left behind for a service that never started.
        try {
            activity.startForegroundService(intent)
        } catch (error: Exception) {
            ConfigFiles.deletePayload(activity, configPath)
            ConfigFiles.deletePayload(activity, excludedPath)
            throw error
        }
    }

    /**
     * Validates and claims a generation, records it with the store, cancels any pending consent
     * start, then sends a stop intent and waits for a status broadcast or the 8-second timeout to
     * answer the result.
     */
    private fun stopVpn(requestGeneration: Number?, result: MethodChannel.Result) {
        if (rejectIfStale(requestGeneration, result)) return
        clearStaleTeardown()
        // A second stop while one is pending or blocked is refused instead of queued.
        if (stopResult != null || teardownGeneration != null) {
            result.error("STOP_IN_PROGRESS", "Hysteria2 stop is already in progress", null)
            return
        }
        val owned = claimGeneration(requestGeneration, result) ?: return
        // The owned generation is recorded through startEngine before stopping; a failure is only
        // logged and the stop goes on.
        runCatching {
            TunnelAuthorizationStore.startEngine(
                activity,
                TunnelEngine.SINGBOX,
                owned,
            )
        }.onFailure {
            NativeLogger.error("SingBoxChannelHandler", "Failed to persist Hysteria2 stop fence")
        }
        // A stop also cancels an open consent request: onActivityResult will then find no pending
        // config and ignore the dialog's result.
        val staleGeneration = pendingGeneration
        if (pendingConfig != null) {
            NativeLogger.info("SingBoxChannelHandler", "Cancelling pending VPN permission start")
        }
        resetPendingStart()
        if (staleGeneration != null) clearAuthorization(staleGeneration)
        // The receiver is registered before the intent is sent so the acknowledgement broadcast
        // cannot be missed.
        registerStatusReceiver()
        // stopResult and stopGeneration are set before the intent is sent, since
        // completePendingResult only acts when stopResult is set.
        stopResult = result
        stopGeneration = owned
        val intent = Intent(activity, SingBoxService::class.java).apply {
            action = "com.dalvovik.bratvpn.STOP_SINGBOX"
            putExtra("generation", owned)
        }
        try {
            activity.startService(intent)
        } catch (error: Throwable) {
            NativeLogger.errorWithThrowable("SingBoxChannelHandler", "Failed to stop VPN service", error)
            completePendingResult("STOP_FAILED", "Failed to stop VPN service", false)
            return
        }
        // The runnable captures this stop's generation, so if a later stop has replaced
        // stopGeneration the old timer returns without acting.
        stopTimeoutTask = Runnable {
            onStopTimeout(owned)
        }
        mainHandler.postDelayed(stopTimeoutTask!!, 8000L)
    }

    /**
     * A timeout completes with teardown true, so stopGeneration moves into teardownGeneration and
     * blocks new starts and stops until something clears it.
     */
    private fun onStopTimeout(generation: Long) {
        if (stopGeneration != generation) return
        NativeLogger.error("SingBoxChannelHandler", "Timed out waiting for Hysteria2 stop acknowledgement")
        completePendingResult("STOP_TIMEOUT", "Hysteria2 did not acknowledge stop within 8 seconds", true)
    }

    /**
     * Clears every pending-start field together; pendingConfig and pendingGeneration being null is
     * what the rest of the class reads as no start pending.
     */
    private fun resetPendingStart() {
        pendingConfig = null
        pendingNotificationTitle = null
        pendingDnsServers = null
        pendingProbeUrls = null
        pendingDisallowedPackages = null
        pendingExcludedRouteCidrs = null
        pendingGeneration = null
        pendingAuthorizationRevision = null
        pendingQualification = null
    }

    /**
     * Does nothing when no stop is pending; otherwise cancels the timer and clears the stop fields
     * before replying, then keeps the receiver only while a listener exists or a teardown block is
     * set. For example, a timed-out stop of generation 9 sets teardownGeneration to 9 and answers
     * STOP_TIMEOUT.
     */
    private fun completePendingResult(
        code: String?,
        message: String?,
        teardown: Boolean,
    ) {
        val pendingResult = stopResult ?: return
        val generation = stopGeneration
        stopTimeoutTask?.let(mainHandler::removeCallbacks)
        stopTimeoutTask = null
        stopResult = null
        stopGeneration = null
        if (teardown) {
            teardownGeneration = generation
        }
        // A null code means a clean stop and is answered with success; any other code is sent as
        // an error with the given message.
        if (code == null) pendingResult.success(null) else pendingResult.error(code, message, null)
        if (eventSink == null && teardownGeneration == null) unregisterStatusReceiver()
    }

    private fun registerStatusReceiver() {
        // Registration is idempotent, so stop, onListen and repeated calls share a single
        // receiver.
        if (statusReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent == null) return
                val status = intent.getStringExtra("status") ?: return
                // A broadcast without a generation is treated as generation 0.
                val generation = intent.getLongExtra("generation", 0L)
                // Adoption runs before the stop decision and the staleness check, so a newer
                // generation confirmed by the service file is treated as active in both.
                adoptIfCurrent(generation)
                // The lambdas read the fields when the policy calls them, so changes made by
                // earlier callbacks in the same decision are visible to later ones.
                StopPolicy.applyStopDecision(
                    status = status,
                    generation = generation,
                    pendingStopGeneration = { stopGeneration },
                    blockedStopGeneration = { teardownGeneration },
                    fatalGeneration = { fatalGeneration },
                    rememberFatalStopOwner = {
                        recordFatalInstance(intent, it)
                    },
                    completePendingStop = { fatal ->
                        if (fatal) {
                            completePendingResult(
                                "STOP_FATAL",
                                "Hysteria2 teardown required process termination",
                                true,
                            )
                        } else {
                            completePendingResult(null, null, false)
                        }
                    },
                    clearStopBlock = {
                        teardownGeneration = null
                        fatalGeneration = null
                        fatalInstance = null
                    },
                )
                // Stale statuses still reach the stop policy above, but are not forwarded to Dart.
                if (!generationTracker.isActive(generation)) {
                    NativeLogger.warn(
                        "SingBoxChannelHandler",
                        "Ignoring stale Hysteria2 status=$status generation=$generation",
                    )
                    return
                }
                eventSink?.success(mapOf("status" to status, "generation" to generation))
                // Once no listener, stop or teardown needs it, the receiver unregisters itself.
                if (eventSink == null && stopResult == null && teardownGeneration == null) {
                    unregisterStatusReceiver()
                }
            }
        }
        statusReceiver = receiver
        val filter = IntentFilter("com.dalvovik.bratvpn.SINGBOX_VPN_STATUS")
        ContextCompat.registerReceiver(
            activity,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Records a fatal owner only for a generation at or after the stop or blocked teardown it
     * concerns; for example with stopGeneration 9, a fatal broadcast for 8 is ignored, while one
     * for 9 sets fatalGeneration to 9 and parses the instance if the extra is present.
     */
    private fun recordFatalInstance(intent: Intent, generation: Long) {
        val targetGeneration = stopGeneration ?: teardownGeneration
        if (targetGeneration == null || generation < targetGeneration) return
        fatalGeneration = generation
        intent
            .getStringExtra("fatalProcessInstance")
            ?.let { fatalInstance = ProcessInstance.parse(it) }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * and that case is ignored so repeated calls are harmless.
     */
    private fun unregisterStatusReceiver() {
        statusReceiver?.let {
            try {
                activity.unregisterReceiver(it)
            } catch (_: IllegalArgumentException) {
            }
        }
        statusReceiver = null
    }

    /**
     * Checks the generation before starting the thread and again before replying, so a probe that
     * outlives its session is reported as stale rather than as a result.
     */
    private fun probeConnectivity(
        probeUrls: List<String>,
        generation: Long,
        result: MethodChannel.Result,
    ) {
        if (!generationTracker.isActive(generation)) {
            result.success(staleProbeResult(generation))
            return
        }
        Thread {
            // Any throwable from the probe becomes a failure map with the same keys as a normal
            // result, so the Dart side always receives one shape.
            val probeResult = try {
                runSocksProbes(probeUrls)
            } catch (error: Throwable) {
                NativeLogger.errorWithThrowable(
                    "SingBoxChannelHandler",
                    "Native SOCKS probe thread crashed",
                    error,
                )
                mapOf(
                    "ok" to false,
                    "url" to null,
                    "statusCode" to null,
                    "elapsedMs" to 0,
                    "error" to "probe-thread-crash: ${error.javaClass.simpleName}",
                )
            }

            // Flutter results must be answered on the platform thread, so the reply is posted back
            // to the UI thread.
            activity.runOnUiThread {
                try {
                    result.success(
                        if (generationTracker.isActive(generation)) {
                            probeResult + ("generation" to generation)
                        } else {
                            staleProbeResult(generation)
                        },
                    )
                } catch (_: Throwable) {
                    // Failures while replying are ignored.
                }
            }
        }.start()
    }

    /**
     * Uses the same keys as a probe result, plus the generation, with error
     * "stale-probe-generation" so callers can tell staleness from a network failure.
     */
    private fun staleProbeResult(generation: Long): Map<String, Any?> =
        mapOf(
            "ok" to false,
            "url" to null,
            "statusCode" to null,
            "elapsedMs" to 0,
            "error" to "stale-probe-generation",
            "generation" to generation,
        )

    /**
     * Runs the lookup on a background thread because the HTTP calls block, and always replies with
     * a map, including when the thread throws.
     */
    private fun publicIpLookup(result: MethodChannel.Result) {
        Thread {
            val lookupResult = try {
                lookupPublicIpViaSocksDefault()
            } catch (error: Throwable) {
                NativeLogger.errorWithThrowable(
                    "SingBoxChannelHandler",
                    "Native SOCKS IP lookup thread crashed",
                    error,
                )
                mapOf(
                    "ok" to false,
                    "ip" to null,
                    "countryCode" to null,
                    "city" to null,
                    "provider" to null,
                    "error" to "ip-lookup-thread-crash: ${error.javaClass.simpleName}",
                )
            }

            activity.runOnUiThread {
                try {
                    result.success(lookupResult)
                } catch (_: Throwable) {
                    // Failures while replying are ignored.
                }
            }
        }.start()
    }

    /**
     * Works like probeConnectivity but delegates the HTTP work to ExitWitnessProbe through the
     * same loopback SOCKS port; a crash map carries observedExitIp in place of url.
     */
    private fun probeExitWitness(
        witnessUrls: List<String>,
        generation: Long,
        result: MethodChannel.Result,
    ) {
        if (!generationTracker.isActive(generation)) {
            result.success(staleProbeResult(generation))
            return
        }
        Thread {
            val probeResult = try {
                ExitWitnessProbe.probeExitWitness(witnessUrls, 10810)
            } catch (error: Throwable) {
                NativeLogger.errorWithThrowable(
                    "SingBoxChannelHandler",
                    "Native Hysteria2 witness thread crashed",
                    error,
                )
                mapOf(
                    "ok" to false,
                    "statusCode" to null,
                    "elapsedMs" to 0,
                    "observedExitIp" to null,
                    "error" to "witness-thread-crash",
                )
            }

            activity.runOnUiThread {
                try {
                    result.success(
                        if (generationTracker.isActive(generation)) {
                            probeResult + ("generation" to generation)
                        } else {
                            staleProbeResult(generation)
                        },
                    )
                } catch (_: Throwable) {
                    // Failures while replying are ignored.
                }
            }
        }.start()
    }

    /**
     * Tries each provider through the loopback SOCKS proxy; non-2xx codes, unparsable bodies and
     * exceptions record lastError and move on, and the first parsed success is returned.
     */
    private fun lookupPublicIpViaSocksDefault(): Map<String, Any?> {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10810))
        var lastError: String? = null
        var lastProvider: String? = null

        for (provider in IP_LOOKUP_PROVIDERS) {
            lastProvider = provider.name
            try {
                val connection = URL(provider.url).openConnection(proxy) as HttpURLConnection
                try {
                    HttpWorkarounds.applyConnectionClose(connection)
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    // Redirects are not followed, so a 3xx answer counts as a failed provider.
                    connection.instanceFollowRedirects = false
                    connection.requestMethod = "GET"

                    val statusCode = connection.responseCode
                    if (statusCode !in 200..299) {
                        lastError = "HTTP $statusCode"
                        NativeLogger.warn(
                            "SingBoxChannelHandler",
                            "Native SOCKS IP lookup got HTTP $statusCode from ${provider.name}",
                        )
                        continue
                    }

                    // A body that is not a JSON object throws JSONException, which the outer catch
                    // records by class name.
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val parsed = JSONObject(body).parseIpLookupResponse(provider.name)
                    if (parsed != null) {
                        NativeLogger.info(
                            "SingBoxChannelHandler",
                            "Native SOCKS IP lookup passed via ${provider.name}",
                        )
                        return parsed
                    }

                    lastError = "unexpected response from ${provider.name}"
                    NativeLogger.warn(
                        "SingBoxChannelHandler",
                        "Native SOCKS IP lookup got unexpected response from ${provider.name}",
                    )
                } finally {
                    // disconnect runs on every exit from the inner block, including the continue
                    // and return paths.
                    connection.disconnect()
                }
            } catch (error: Exception) {
                lastError = error.javaClass.simpleName
                NativeLogger.warn(
                    "SingBoxChannelHandler",
                    "Native SOCKS IP lookup failed via ${provider.name}: $lastError",
                )
            }
        }

        // Each provider iteration either returns or sets lastError, so the fallback message is
        // used only when the provider list is empty.
        return mapOf(
            "ok" to false,
            "ip" to null,
            "countryCode" to null,
            "city" to null,
            "provider" to lastProvider,
            "error" to (lastError ?: "All IP lookup providers failed"),
        )
    }

    /**
     * Probes URLs in order through the SOCKS proxy and returns on the first 2xx; success reports
     * that attempt's time, failure reports the whole run's time. For example, if the first URL
     * fails after 5000 ms and the second returns 204 after 120 ms, the result is ok with elapsedMs
     * 120.
     */
    private fun runSocksProbes(probeUrls: List<String>): Map<String, Any?> {
        val urls = if (probeUrls.isNotEmpty()) probeUrls else DEFAULT_PROBE_URLS
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10810))
        var lastError: String? = null
        var lastUrl: String? = null
        var lastStatusCode: Int? = null
        val overallStartedAt = SystemClock.elapsedRealtime()

        urls.forEachIndexed { index, url ->
            lastUrl = url
            val attemptStartedAt = SystemClock.elapsedRealtime()
            try {
                val connection = URL(url).openConnection(proxy) as HttpURLConnection
                try {
                    HttpWorkarounds.applyConnectionClose(connection)
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.instanceFollowRedirects = false
                    connection.requestMethod = "GET"
                    val statusCode = connection.responseCode
                    val elapsedMs = SystemClock.elapsedRealtime() - attemptStartedAt
                    if (statusCode in 200..299) {
                        NativeLogger.info(
                            "SingBoxChannelHandler",
                            "Native SOCKS probe ${index + 1} passed " +
                                "(HTTP $statusCode, ${elapsedMs}ms)"
                        )
                        // The return exits runSocksProbes from inside the forEachIndexed lambda,
                        // ending the loop at the first success.
                        return mapOf(
                            "ok" to true,
                            "url" to url,
                            "statusCode" to statusCode,
                            "elapsedMs" to elapsedMs,
                            "error" to null,
                        )
                    }
                    lastStatusCode = statusCode
                    lastError = "HTTP $statusCode"
                    NativeLogger.warn(
                        "SingBoxChannelHandler",
                        "Native SOCKS probe ${index + 1} got HTTP $statusCode in ${elapsedMs}ms"
                    )
                } finally {
                    connection.disconnect()
                }
            } catch (error: Exception) {
                // The status code is reset so a failure map never shows an HTTP code left over
                // from an earlier URL.
                lastStatusCode = null
                val elapsedMs = SystemClock.elapsedRealtime() - attemptStartedAt
                lastError = error.javaClass.simpleName
                NativeLogger.warn(
                    "SingBoxChannelHandler",
                    "Native SOCKS probe ${index + 1} failed in ${elapsedMs}ms: $lastError"
                )
            }
        }

        val elapsedMs = SystemClock.elapsedRealtime() - overallStartedAt
        return mapOf(
            "ok" to false,
            "url" to lastUrl,
            "statusCode" to lastStatusCode,
            "elapsedMs" to elapsedMs,
            "error" to (lastError ?: "No probe URL succeeded"),
        )
    }

    /**
     * Returns null unless the provider's IP field is present and non-blank; the "ipwho.is" branch
     * also requires its success flag to be true, and an unknown provider name always gives null.
     */
    private fun JSONObject.parseIpLookupResponse(provider: String): Map<String, Any?>? {
        val ip = when (provider) {
            "ipwho.is" -> if (optBoolean("success", false)) optNonBlankString("ip") else null
            "ip-api.com" -> optNonBlankString("query")
            else -> null
        } ?: return null

        return mapOf(
            "ok" to true,
            "ip" to ip,
            "countryCode" to when (provider) {
                "ipwho.is" -> optNonBlankString("country_code")
                "ip-api.com" -> optNonBlankString("countryCode")
                else -> null
            },
            "city" to optNonBlankString("city"),
            "provider" to provider,
            "error" to null,
        )
    }

    /**
     * Trims the value and treats empty text or the word "null" in any case as absent, so a JSON
     * null or blank field both yield null.
     */
    private fun JSONObject.optNonBlankString(name: String): String? {
        val value = optString(name, "").trim()
        return value.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
    }
}
