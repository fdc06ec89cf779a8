/*
 * Bridges Flutter commands to the Xray VPN service: start and stop calls are checked against a
 * generation counter, persisted, authorized and then sent as intents to XrayService, while probes
 * run on background threads and answer on the UI thread. Start and stop must each claim a newer
 * generation through commandGeneration and persist it before acting, and work that finishes for a
 * generation that is no longer active is answered as stale. A start that needs the system VPN
 * consent dialog parks its arguments in the pending fields until onActivityResult picks them up. A
 * stop holds its result until a status broadcast acknowledges it or an eight-second timer fires.
 * The status receiver forwards broadcasts to the event sink and stays registered while a listener,
 * a pending stop or a blocked stop needs it.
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
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.tunnel.ExitProofStatus
import app.tunnel.ExitWitnessProbe
import app.tunnel.GenerationTracker
import app.tunnel.NativeLogger
import app.tunnel.NetworkProbe
import app.tunnel.ConfigFiles
import app.tunnel.RecoveryProbe
import app.tunnel.StaleStopCheck
import app.tunnel.buildStatusPayload
import app.tunnel.VpnGenerationFiles
import app.tunnel.runOwnerAdoption

/**
 * Platform channel handler for Xray VPN on Android.
 *
 * Manages the Xray VPN lifecycle via XrayService and streams status
 * events to Flutter via EventChannel. Key behaviours:
 *
 * - VPN permission request via VpnService.prepare if needed
 * - Status streaming via BroadcastReceiver
 * - Stop waits up to STOP_ACK_TIMEOUT_MS for the service's stop
 *     acknowledgement broadcast
 * - Disposal during pending permission or teardown cancels the operation
 */
class XrayChannelHandler(
    private val activity: Activity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {

    /**
     * Command channel; init installs this handler on it and dispose removes it.
     */
    private val methodChannel = MethodChannel(messenger, ENGINE_CHANNEL)
    /**
     * Its listen and cancel callbacks decide whether the status receiver is registered.
     */
    private val eventChannel = EventChannel(messenger, STATUS_CHANNEL)

    /**
     * Set while Flutter listens on the status channel. When null, status events are dropped and
     * the receiver may be unregistered once no stop is outstanding.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Non-null exactly while registered, so registerStatusReceiver can return early instead of
     * registering a second receiver.
     */
    private var statusReceiver: BroadcastReceiver? = null
    /**
     * Runs the stop timeout on the main looper, the same thread that receives method calls and
     * activity results, so the pending stop fields are only touched from one thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Pending VPN permission start params
    private var pendingConfig: String? = null
    /**
     * onActivityResult needs both this login and pendingConfig to be present; if either is null
     * the consent result is treated as belonging to a cancelled start.
     */
    private var pendingSocksLogin: LoopbackProxyLogin? = null
    private var pendingNotificationTitle: String? = null
    private var pendingDnsServers: ArrayList<String>? = null
    private var pendingProbeUrls: ArrayList<String>? = null
    private var pendingDisallowedPackages: ArrayList<String>? = null
    private var pendingExcludedRouteCidrs: ArrayList<String>? = null
    /**
     * Revision of the authorization that admitted the parked start. onActivityResult rechecks it
     * before launching and rejects the start when it is null.
     */
    private var pendingAuthorizationRevision: Long? = null
    private var pendingQualification: DeviceLabNativeQualification? = null
    /**
     * Non-null while a consent dialog is outstanding. Further starts are refused with
     * START_IN_PROGRESS until stop, dispose or onActivityResult clears it.
     */
    private var pendingStartResult: MethodChannel.Result? = null
    /**
     * Generation claimed by the parked start, so whoever cancels it can release that attempt
     * through completeNativeStart.
     */
    private var pendingStartGeneration: Long? = null

    // Pending stop result (resolved when the service acknowledges the stop)
    private var pendingStopResult: MethodChannel.Result? = null
    /**
     * Generation of the stop being awaited. Only a clean stop broadcast for this generation
     * completes it, and the timeout runnable compares against it to ignore an outdated run.
     */
    private var pendingStopGeneration: Long? = null
    /**
     * The posted timeout for the current stop, kept so that an early acknowledgement can remove it
     * from mainHandler.
     */
    private var stopTimeout: Runnable? = null
    /**
     * Generation of a stop that timed out without acknowledgement. While it is set, new start and
     * stop calls are refused and the receiver stays registered; a later clean stop broadcast for
     * this generation clears it.
     */
    private var blockedStopGeneration: Long? = null
    /**
     * Seeded with the elapsed-realtime clock and the generation last persisted under
     * GENERATION_OWNER; if reading that file throws, the seed falls back to 0L.
     */
    private val commandGeneration =
        GenerationTracker(
            SystemClock.elapsedRealtime(),
            runCatching { VpnGenerationFiles.readGeneration(activity, GENERATION_OWNER) }
                .getOrDefault(0L)
        )

    companion object {
        private const val TAG = "XrayChannelHandler"
        private const val ENGINE_CHANNEL = "com.dalvovik.vpn/xray"
        private const val STATUS_CHANNEL = "com.dalvovik.vpn/xray_status"
        // This handler persists its claimed generations under GENERATION_OWNER, while
        // adoptNewerServiceGeneration reads the service's own record under
        // SERVICE_GENERATION_OWNER.
        private const val GENERATION_OWNER = "xray_channel"
        private const val SERVICE_GENERATION_OWNER = "xray_service"
        // Request code passed to startActivityForResult and matched in onActivityResult; results
        // carrying any other code are returned as not handled.
        private const val VPN_PERMISSION_REQUEST = 24603

        // Timeout waiting for XrayService to acknowledge a stop request.
        private const val STOP_ACK_TIMEOUT_MS = 8000L
    }

    init {
        methodChannel.setMethodCallHandler(this)

        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
                // Registering on listen lets status events flow to Flutter even when no stop is
                // pending.
                registerStatusReceiver()
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
                // Keeps the receiver while a stop is awaited or blocked, because only its
                // broadcasts can complete or clear them.
                if (pendingStopResult == null && blockedStopGeneration == null) {
                    unregisterStatusReceiver()
                }
            }
        })
    }

    /**
     * Records the start attempt with TunnelAuthorizationStore synchronously and returns true only
     * when the transition is authorized. On rejection, or if the store throws, it answers result
     * with NATIVE_AUTHORIZATION_REJECTED, carrying the decision reason or "state-unavailable", and
     * returns false so the caller stops.
     */
    private fun admitNativeStart(
        generation: Long,
        authorization: com.dalvovik.bratvpn.NativeTunnelAuthorization,
        result: MethodChannel.Result,
    ): Boolean {
        // The return true inside onSuccess leaves admitNativeStart directly, since fold is inline;
        // both error branches fall through to return false.
        runCatching {
            TunnelAuthorizationStore.authorizeStart(
                activity,
                TunnelEngine.XRAY,
                generation,
                authorization,
            )
        }.fold(
            onSuccess = { transition ->
                if (transition.isAuthorized) return true
                result.error(
                    "NATIVE_AUTHORIZATION_REJECTED",
                    "Native tunnel authorization rejected this operation",
                    mapOf("reason" to transition.decision!!.reason),
                )
            },
            onFailure = {
                result.error(
                    "NATIVE_AUTHORIZATION_REJECTED",
                    "Native tunnel authorization could not be persisted",
                    mapOf("reason" to "state-unavailable"),
                )
            },
        )
        return false
    }

    /**
     * Performs the same authorization as admitNativeStart, but passes it to runOwnerAdoption
     * together with a completion callback. That callback first rechecks that the generation is
     * still active, the activity is alive and no stop is pending or blocked. If any check fails,
     * the caller gets STALE_VPN_COMMAND. Otherwise a rejected or failed authorization becomes
     * NATIVE_AUTHORIZATION_REJECTED, and an authorized one invokes onAuthorized.
     */
    private fun admitNativeStartAsync(
        generation: Long,
        authorization: com.dalvovik.bratvpn.NativeTunnelAuthorization,
        result: MethodChannel.Result,
        onAuthorized: () -> Unit,
    ) {
        runOwnerAdoption(
            work = {
                TunnelAuthorizationStore.authorizeStart(
                    activity,
                    TunnelEngine.XRAY,
                    generation,
                    authorization,
                )
            },
        ) { atomic ->
                if (!commandGeneration.isActive(generation) || activity.isDestroyed ||
                    pendingStopResult != null || blockedStopGeneration != null) {
                    // An attempt that was authorized after the command went stale would otherwise
                    // stay recorded, so it is released before the stale answer.
                    atomic.getOrNull()?.takeIf { it.isAuthorized }?.let { completeNativeStart(generation) }
                    reportStaleCommand(generation, result)
                    return@runOwnerAdoption
                }
                atomic.fold(
                    onSuccess = { transition ->
                        if (!transition.isAuthorized) {
                            result.error(
                                "NATIVE_AUTHORIZATION_REJECTED",
                                "Native tunnel authorization rejected this operation",
                                mapOf("reason" to transition.decision!!.reason),
                            )
                        } else {
                            onAuthorized()
                        }
                    },
                    onFailure = {
                        result.error(
                            "NATIVE_AUTHORIZATION_REJECTED",
                            "Native tunnel authorization could not be persisted",
                            mapOf("reason" to "state-unavailable"),
                        )
                    },
                )
            }
    }

    /**
     * Moves this handler's generation up to one seen in a service broadcast. This happens only
     * when the broadcast generation is newer than current and equals what the service persisted.
     * Example: current 5, broadcast 7, service file 7 advances the tracker to 7 and persists it,
     * whereas broadcast 7 with file 6 is ignored. A persist failure is only logged.
     */
    private fun adoptNewerServiceGeneration(generation: Long) {
        val current = commandGeneration.current
        if (generation <= current) return
        val serviceGeneration =
            runCatching { VpnGenerationFiles.readGeneration(activity, SERVICE_GENERATION_OWNER) }
                .getOrDefault(0L)
        if (serviceGeneration != generation) return
        if (!commandGeneration.advance(generation).accepted) return
        runCatching { VpnGenerationFiles.advanceGeneration(activity, GENERATION_OWNER, generation) }
            .onFailure { NativeLogger.errorWithThrowable(TAG, "Failed to persist adopted Xray generation", it) }
    }

    /**
     * Claims the command's generation. The tracker must accept it, and the accepted value must
     * then be persisted under GENERATION_OWNER. It returns the generation on success. If the
     * tracker refuses, persistence throws, or advanceGeneration returns false, the result gets
     * STALE_VPN_COMMAND and null is returned, so callers write claimCommand(...) ?: return.
     */
    private fun claimCommand(number: Number?, result: MethodChannel.Result): Long? {
        val decision = commandGeneration.advance(number)
        if (decision.accepted) {
            val persisted =
                runCatching {
                    VpnGenerationFiles.advanceGeneration(activity, GENERATION_OWNER, decision.generation)
                }
                    .onFailure {
                        NativeLogger.errorWithThrowable(
                            TAG,
                            "Failed to persist Xray generation",
                            it,
                        )
                    }
                    .getOrDefault(false)
            if (persisted) return decision.generation
        }
        reportStaleCommand(decision.generation, result)
        return null
    }

    /**
     * Resets every parked start field, including the result, without answering it; callers capture
     * pendingStartResult and pendingStartGeneration first when they still owe a reply.
     */
    private fun clearPendingStart() {
        pendingStartResult = null
        pendingStartGeneration = null
        pendingConfig = null
        pendingSocksLogin = null
        pendingNotificationTitle = null
        pendingDnsServers = null
        pendingProbeUrls = null
        pendingDisallowedPackages = null
        pendingExcludedRouteCidrs = null
        pendingAuthorizationRevision = null
        pendingQualification = null
    }

    /**
     * Calls stopEngine for the generation on every path where the tunnel will not start.
     * Failures are logged only, so callers still answer their result.
     */
    private fun completeNativeStart(generation: Long) {
        runCatching { TunnelAuthorizationStore.stopEngine(activity, TunnelEngine.XRAY, generation) }
            .onFailure { NativeLogger.debug(TAG, "Failed to clear Xray authorization attempt") }
    }

    /**
     * Answers the held stop result exactly once: success when errorCode is null, otherwise the
     * given error. It cancels the timeout and clears the pending stop. With blockStop it records
     * the generation in blockedStopGeneration, so further start and stop calls wait for a late
     * acknowledgement. It returns at once when no stop is pending, so the receiver, the timeout
     * and dispose cannot answer twice.
     */
    private fun completePendingStop(
        errorCode: String? = null,
        errorMessage: String? = null,
        blockStop: Boolean = false,
    ) {
        val result = pendingStopResult ?: return
        val generation = pendingStopGeneration
        stopTimeout?.let(mainHandler::removeCallbacks)
        stopTimeout = null
        pendingStopResult = null
        pendingStopGeneration = null
        // Set before the unregister check below, so a blocked stop keeps the receiver alive to
        // hear the late broadcast.
        if (blockStop) blockedStopGeneration = generation
        if (errorCode == null) result.success(null) else result.error(errorCode, errorMessage, null)
        // Drops the receiver only when nobody listens and no stop is blocked.
        if (eventSink == null && blockedStopGeneration == null) unregisterStatusReceiver()
    }

    // ── MethodChannel ────────────────────────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Start and stop claim a new generation; probes and stats only check that the generation
        // they carry is still active.
        when (call.method) {
            "start" -> {
                val generation = call.argument<Number>("generation")
                // The stale check comes before argument validation, so a superseded call is
                // answered as stale whatever its arguments are.
                if (rejectStaleCommand(generation, result)) return
                // A stop still awaiting or missing its acknowledgement blocks new starts, so the
                // old tunnel is not overlapped.
                if (pendingStopResult != null || blockedStopGeneration != null) {
                    result.error("TEARDOWN_IN_PROGRESS", "Previous Xray tunnel is still stopping", null)
                    return
                }
                if (pendingStartResult != null) {
                    result.error("START_IN_PROGRESS", "VPN permission request already in progress", null)
                    return
                }
                val config = call.argument<String>("config")
                if (config == null) {
                    result.error("NO_CONFIG", "Config string is required", null)
                    return
                }
                // A null from create is reported as missing credentials; launchService hands both
                // values to the service and to the loopback authenticator.
                val socksLogin =
                    LoopbackProxyLogin.create(
                        call.argument<String>("socksUser"),
                        call.argument<String>("socksPass"),
                    )
                if (socksLogin == null) {
                    result.error("NO_LOOPBACK_LOGIN", "Loopback proxy credentials are required", null)
                    return
                }
                val authorization =
                    com.dalvovik.bratvpn.NativeTunnelAuthorization.fromMap(call.argument<Any>("nativeAuthorization"))
                if (authorization == null) {
                    result.error("INVALID_NATIVE_AUTHORIZATION", "A complete native tunnel authorization is required", null)
                    return
                }
                // Only IllegalArgumentException becomes INVALID_NATIVE_QUALIFICATION; any other
                // exception from fromMap propagates out of onMethodCall.
                val qualification =
                    try {
                        DeviceLabNativeQualification.fromMap(call.argument<Any>("nativeQualification"))
                    } catch (_: IllegalArgumentException) {
                        result.error("INVALID_NATIVE_QUALIFICATION", "Native qualification fields are invalid", null)
                        return
                    }
                val dnsServers = call.argument<List<String>>("dnsServers")
                val notificationTitle = call.argument<String>("notificationTitle")
                val probeUrls = call.argument<List<String>>("probeUrls")
                val disallowedPackages = call.argument<List<String>>("disallowedPackages")
                val excludedRouteCidrs = call.argument<List<String>>("excludedRouteCidrs")
                // The claim comes only after every argument has validated, so a malformed request
                // never advances the generation. This local name shadows the commandGeneration
                // field for the rest of the branch.
                val commandGeneration = claimCommand(generation, result) ?: return
                // Authorization is recorded against the just-claimed generation, so it has to
                // follow claimCommand.
                if (!admitNativeStart(commandGeneration, authorization, result)) return
                startVpn(
                    config,
                    socksLogin,
                    notificationTitle,
                    dnsServers,
                    probeUrls,
                    disallowedPackages,
                    excludedRouteCidrs,
                    commandGeneration,
                    authorization.revision,
                    qualification,
                    result,
                )
            }

            "stop" -> {
                stopVpn(call.argument<Number>("generation"), result)
            }

            "probeConnectivity" -> {
                val probeUrls = call.argument<List<String>>("probeUrls") ?: emptyList()
                val expectedExitIps = call.argument<List<String>>("expectedExitIps") ?: emptyList()
                val exitProbeUrls = call.argument<List<String>>("exitProbeUrls") ?: emptyList()
                val forceRawExitWitness = call.argument<Boolean>("forceRawExitWitness") ?: false
                // A missing or non-positive generation becomes 0L, which must still pass isActive
                // in probeConnectivity or the caller gets the stale map.
                val generation = call.argument<Number>("generation")?.toLong()?.takeIf { it > 0L }
                probeConnectivity(
                    probeUrls,
                    expectedExitIps,
                    exitProbeUrls,
                    forceRawExitWitness,
                    generation ?: 0L,
                    result,
                )
            }

            "probeExitWitness" -> {
                val witnessUrls = call.argument<List<String>>("witnessUrls") ?: emptyList()
                val generation = call.argument<Number>("generation")?.toLong()?.takeIf { it > 0L }
                probeExitWitness(witnessUrls, generation ?: 0L, result)
            }

            "probeRecoveredTunnel" -> {
                // RecoveryProbe receives isActive so it can check generations itself; it answers
                // result directly.
                RecoveryProbe.startRecoveryProbe(
                    activity,
                    call,
                    TunnelEngine.XRAY,
                    commandGeneration::isActive,
                    result,
                )
            }

            "isRunning" -> {
                // Answers from ProcessStateStore's live snapshot rather than asking the service;
                // the answer is true only for an Xray snapshot in the CONNECTED state.
                val state = ProcessStateStore.loadLiveSnapshot(activity)
                // When the engine comparison is true, state is non-null, so the smart cast permits
                // state.state.
                result.success(state?.engine == TunnelEngine.XRAY && state.state == ConnectionState.CONNECTED)
            }

            "queryBridgeStats" -> {
                // A missing generation becomes 0L and is answered as stale unless the tracker
                // reports 0 as active.
                val generation = call.argument<Number>("generation")?.toLong() ?: 0L
                if (!commandGeneration.isActive(generation)) {
                    result.error(
                        "STALE_VPN_COMMAND",
                        "Ignoring stale Xray bridge stats generation",
                        mapOf(
                            "generation" to generation,
                            "currentGeneration" to commandGeneration.current,
                        ),
                    )
                } else {
                    // A missing or non-Xray snapshot, or a null from stats, yields zero counters
                    // tagged with the generation, so a successful answer is a map either way.
                    val session =
                        ProcessStateStore.loadLiveSnapshot(activity)
                            ?.takeIf { it.engine == TunnelEngine.XRAY }
                    result.success(
                        session?.stats(generation)
                            ?: TrafficCounters.ZERO.toMap(generation, false)
                    )
                }
            }

            else -> result.notImplemented()
        }
    }

    // ── Connectivity probe via SOCKS5 ────────────────────────────────

    private fun probeConnectivity(
        probeUrls: List<String>,
        expectedExitIps: List<String>,
        exitProbeUrls: List<String>,
        forceRawExitWitness: Boolean,
        generation: Long,
        result: MethodChannel.Result,
    ) {
        // Checked before spawning a thread, so stale callers get an immediate answer without any
        // network work.
        if (!commandGeneration.isActive(generation)) {
            result.success(staleProbeResult(generation))
            return
        }
        // The blocking SOCKS probe runs on its own thread, and the answer goes back through
        // runOnUiThread because Flutter results are answered on the platform thread.
        Thread {
            val probeResult =
                try {
                    NetworkProbe.probeThroughSocks(
                        probeUrls,
                        expectedExitIps,
                        exitProbeUrls,
                        forceRawExitWitness,
                    )
                } catch (throwable: Throwable) {
                    NativeLogger.errorWithThrowable(TAG, "Native Xray SOCKS probe thread crashed", throwable)
                    // The crash map carries the same keys as a normal probe result. exitProof is
                    // "not_requested" when no exit IPs were expected and UNAVAILABLE otherwise.
                    mapOf(
                        "ok" to false,
                        "payloadOk" to false,
                        "url" to null,
                        "statusCode" to null,
                        "elapsedMs" to 0,
                        "exitProof" to
                            if (expectedExitIps.isEmpty()) "not_requested" else ExitProofStatus.UNAVAILABLE.wireValue,
                        "exitProofMs" to null,
                        "observedExitIp" to null,
                        "error" to "probe-thread-crash: ${throwable.javaClass.simpleName}",
                    )
                }
            activity.runOnUiThread {
                try {
                    result.success(
                        if (commandGeneration.isActive(generation)) {
                            // Tags the answer with its generation so Flutter can match it to the
                            // session it asked about.
                            probeResult + ("generation" to generation)
                        } else {
                            staleProbeResult(generation)
                        },
                    )
                } catch (_: Throwable) {
                    // The result may no longer be deliverable.
                }
            }
        }.start()
    }

    // ── Exit witness probe ─────────────────────────────────────────────


    private fun probeExitWitness(
        witnessUrls: List<String>,
        generation: Long,
        result: MethodChannel.Result,
    ) {
        // Same early stale answer as probeConnectivity, before any thread starts.
        if (!commandGeneration.isActive(generation)) {
            result.success(staleProbeResult(generation))
            return
        }
        // Runs the witness fetch through the probe SOCKS port off the main thread, then delivers
        // the answer on the UI thread under the same generation recheck as probeConnectivity.
        Thread {
            val witnessResult =
                try {
                    // PROBE_SOCKS_PORT is the same key passed to setCredentials in launchService.
                    ExitWitnessProbe.probeExitWitness(witnessUrls, XrayService.PROBE_SOCKS_PORT)
                } catch (throwable: Throwable) {
                    NativeLogger.errorWithThrowable(TAG, "Native Xray witness thread crashed", throwable)
                    // Crash fallback with the smaller key set of a witness result, with the error
                    // marked as a thread crash.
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
                        if (commandGeneration.isActive(generation)) {
                            witnessResult + ("generation" to generation)
                        } else {
                            staleProbeResult(generation)
                        },
                    )
                } catch (_: Throwable) {
                    // The result may no longer be deliverable.
                }
            }
        }.start()
    }

    // ── Stop VPN ─────────────────────────────────────────────────────

    private fun stopVpn(number: Number?, result: MethodChannel.Result) {
        // Order matters: the stale check, the concurrent-stop refusal, the generation claim,
        // cancelling any parked start, sending STOP_XRAY, then arming the acknowledgement timeout.
        if (rejectStaleCommand(number, result)) return
        if (pendingStopResult != null || blockedStopGeneration != null) {
            result.error("STOP_IN_PROGRESS", "Xray stop is already in progress", null)
            return
        }

        val generation = claimCommand(number, result) ?: return
        // Records a stop fence for the claimed generation through startEngine; a failure is only
        // logged, so the stop still goes ahead.
        runCatching { TunnelAuthorizationStore.startEngine(activity, TunnelEngine.XRAY, generation) }
            .onFailure { NativeLogger.debug(TAG, "Failed to persist Xray stop fence") }
        // Captured before clearPendingStart wipes them, so the cancelled start can still be
        // released and answered.
        val startGeneration = pendingStartGeneration
        val pendingStart = pendingStartResult
        if (pendingConfig != null) NativeLogger.info(TAG, "Cancelling pending VPN permission start")
        clearPendingStart()
        // Removes the loopback credentials that launchService installed for PROBE_SOCKS_PORT.
        LoopbackProxyAuthenticator.instance.clearCredentials(XrayService.PROBE_SOCKS_PORT)
        // The parked start's attempt is released first, then its caller gets START_CANCELLED.
        startGeneration?.let(::completeNativeStart)
        pendingStart?.error("START_CANCELLED", "VPN start cancelled", null)

        // Registered before the intent is sent, so the acknowledgement broadcast cannot arrive
        // unheard.
        registerStatusReceiver()
        // The result is held before startService, so a synchronous failure below can answer it
        // through completePendingStop.
        pendingStopResult = result
        pendingStopGeneration = generation

        val serviceIntent = Intent(activity, XrayService::class.java).apply {
            action = "com.dalvovik.bratvpn.STOP_XRAY"
            putExtra("generation", generation)
        }
        // If startService throws, the stop is answered at once with STOP_FAILED and no timeout is
        // armed.
        try {
            activity.startService(serviceIntent)
        } catch (throwable: Throwable) {
            NativeLogger.errorWithThrowable(TAG, "Failed to stop VPN service", throwable)
            completePendingStop("STOP_FAILED", "Failed to stop VPN service")
            return
        }

        // Only fires for the stop that armed it; a later stop has a different
        // pendingStopGeneration and is left alone.
        val timeout = Runnable {
            if (pendingStopGeneration != generation) return@Runnable
            NativeLogger.debug(TAG, "Timed out waiting for Xray stop acknowledgement")
            // A timed-out stop is answered with an error and marked blocked, so new commands wait
            // until the service confirms it stopped.
            completePendingStop("STOP_TIMEOUT", "Xray did not acknowledge stop within 8 seconds", blockStop = true)
        }
        stopTimeout = timeout
        mainHandler.postDelayed(timeout, STOP_ACK_TIMEOUT_MS)
    }

    // ── Permission-aware start ───────────────────────────────────────

    private fun startVpn(
        config: String,
        socksLogin: LoopbackProxyLogin,
        notificationTitle: String?,
        dnsServers: List<String>?,
        probeUrls: List<String>?,
        disallowedPackages: List<String>?,
        excludedRouteCidrs: List<String>?,
        generation: Long,
        authorizationRevision: Long,
        qualification: DeviceLabNativeQualification?,
        result: MethodChannel.Result
    ) {
        // VpnService.prepare returns null when the app already holds VPN consent, and otherwise an
        // intent for the system consent dialog.
        val vpnIntent = VpnService.prepare(activity)
        if (vpnIntent != null) {
            // Rechecked here, so a parked start is never overwritten and its result never lost.
            if (pendingStartResult != null) {
                result.error("START_IN_PROGRESS", "VPN permission request already in progress", null)
                return
            }
            // Store start params, request permission
            pendingStartResult = result
            pendingStartGeneration = generation
            pendingConfig = config
            pendingSocksLogin = socksLogin
            pendingNotificationTitle = notificationTitle
            // Lists are copied into new ArrayLists when parked.
            pendingDnsServers = dnsServers?.let { ArrayList(it) }
            pendingProbeUrls = probeUrls?.let { ArrayList(it) }
            pendingDisallowedPackages = disallowedPackages?.let { ArrayList(it) }
            pendingExcludedRouteCidrs = excludedRouteCidrs?.let { ArrayList(it) }
            pendingAuthorizationRevision = authorizationRevision
            pendingQualification = qualification
            // If the dialog cannot be launched, the parked fields are cleared and the attempt is
            // released before LAUNCH_FAILED.
            try {
                activity.startActivityForResult(vpnIntent, VPN_PERMISSION_REQUEST)
            } catch (e: Exception) {
                clearPendingStart()
                completeNativeStart(generation)
                NativeLogger.errorWithThrowable(TAG, "Failed to launch VPN permission dialog", e)
                result.error("LAUNCH_FAILED", "Failed to request VPN permission", null)
            }
            // Result will be delivered in onActivityResult
            return
        }

        // Permission already granted — launch service directly
        try {
            // Success here means the service was started; connection progress arrives later as
            // status events.
            launchService(
                config,
                socksLogin,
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
        } catch (e: Exception) {
            // A launch failure releases the authorized attempt so it is not left recorded for this
            // generation.
            completeNativeStart(generation)
            NativeLogger.errorWithThrowable(TAG, "Failed to launch XrayService", e)
            result.error("LAUNCH_FAILED", "Failed to start VPN service", null)
        }
    }

    /**
     * Handles the result of the VPN_PERMISSION_REQUEST activity.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        // Returns false only for other request codes; every VPN_PERMISSION_REQUEST result is
        // consumed, even when its start was already cancelled.
        if (requestCode != VPN_PERMISSION_REQUEST) return false

        val result = pendingStartResult
        val config = pendingConfig
        val socksLogin = pendingSocksLogin
        // Missing fields mean stop or dispose already cleared and answered the parked start, so
        // there is nobody left to reply to.
        if (config == null || socksLogin == null || result == null) {
            NativeLogger.info(TAG, "Ignoring VPN permission result for cancelled start")
            return true
        }

        val notificationTitle = pendingNotificationTitle
        val dnsServers = pendingDnsServers
        val probeUrls = pendingProbeUrls
        val disallowedPackages = pendingDisallowedPackages
        val excludedRouteCidrs = pendingExcludedRouteCidrs
        // Falls back to the current generation if none was parked.
        val generation = pendingStartGeneration ?: commandGeneration.current
        val authorizationRevision = pendingAuthorizationRevision
        val qualification = pendingQualification
        // Cleared before any answer, so a start that Flutter sends in response finds no parked
        // start.
        clearPendingStart()

        // A stop or newer start may have claimed a later generation while the dialog was open;
        // that caller gets STALE_VPN_COMMAND and the attempt is released.
        if (!commandGeneration.isActive(generation)) {
            NativeLogger.info(TAG, "Ignoring stale VPN permission result")
            result.error(
                "STALE_VPN_COMMAND",
                "VPN start was superseded before permission completed",
                mapOf(
                    "generation" to generation,
                    "currentGeneration" to commandGeneration.current,
                ),
            )
            completeNativeStart(generation)
            return true
        }
        if (authorizationRevision == null) {
            completeNativeStart(generation)
            result.error(
                "NATIVE_AUTHORIZATION_REJECTED",
                "Native tunnel authorization is unavailable",
                mapOf("reason" to "missing-attempt"),
            )
            return true
        }

        if (resultCode == Activity.RESULT_OK) {
            // The authorization is rechecked because it may have expired or been revoked while the
            // dialog was shown; if the check throws, the reason given is "state-unavailable".
            val refreshed =
                runCatching {
                    TunnelAuthorizationStore.checkAttempt(
                        activity,
                        TunnelEngine.XRAY,
                        generation,
                        authorizationRevision,
                    )
                }.getOrNull()
            if (refreshed?.isAuthorized != true) {
                completeNativeStart(generation)
                result.error(
                    "NATIVE_AUTHORIZATION_REJECTED",
                    "Native tunnel authorization expired or was revoked",
                    mapOf("reason" to (refreshed?.decision?.reason ?: "state-unavailable")),
                )
                return true
            }
            try {
                launchService(
                    config,
                    socksLogin,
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
            } catch (e: Exception) {
                completeNativeStart(generation)
                NativeLogger.errorWithThrowable(TAG, "Failed to launch XrayService after VPN permission", e)
                result.error("LAUNCH_FAILED", "Failed to start VPN service", null)
            }
        } else {
            // A denial releases the attempt, emits a permission_denied event tagged with the
            // generation, and fails the start.
            completeNativeStart(generation)
            NativeLogger.warn(TAG, "VPN permission denied")
            eventSink?.success(mapOf("status" to "permission_denied", "generation" to generation))
            result.error("PERMISSION_DENIED", "VPN permission denied", null)
        }

        return true
    }

    /**
     * Writes the config and the excluded CIDRs to files, passes their paths and the other
     * arguments as intent extras, installs loopback credentials for PROBE_SOCKS_PORT and starts
     * XrayService in the foreground. If the start throws, the credentials and written files are
     * removed before rethrowing, so callers can answer LAUNCH_FAILED.
     */
    private fun launchService(
        config: String,
        socksLogin: LoopbackProxyLogin,
        notificationTitle: String?,
        dnsServers: List<String>?,
        probeUrls: List<String>?,
        disallowedPackages: List<String>?,
        excludedRouteCidrs: List<String>?,
        generation: Long,
        authorizationRevision: Long,
        qualification: DeviceLabNativeQualification?,
    ) {
        val configPath = ConfigFiles.writePayload(activity, "xray", "config.json", config)
        // The returned path may be null, in which case the EXCLUDED_ROUTE_CIDRS_PATH extra is
        // omitted.
        val excludedRouteCidrsPath =
            ConfigFiles.writeValues(
                activity,
                "xray",
                "excluded_route_cidrs.txt",
                excludedRouteCidrs ?: emptyList(),
            )
        val intent = Intent(activity, XrayService::class.java).apply {
            action = "com.dalvovik.bratvpn.START_XRAY"
            putExtra("CONFIG_PATH", configPath)
            putExtra("SOCKS_USER", socksLogin.user)
            putExtra("SOCKS_PASS", socksLogin.pass)
            putExtra("generation", generation)
            putExtra("authorizationRevision", authorizationRevision)
            qualification?.applyTo(this)
            notificationTitle?.let { putExtra("NOTIFICATION_TITLE", it) }
            // Empty DNS and probe lists are left out entirely, while DISALLOWED_PACKAGES is always
            // sent, as an empty list when none were given.
            if (!dnsServers.isNullOrEmpty()) putStringArrayListExtra("DNS_SERVERS", ArrayList(dnsServers))
            if (!probeUrls.isNullOrEmpty()) putStringArrayListExtra("PROBE_URLS", ArrayList(probeUrls))
            putStringArrayListExtra("DISALLOWED_PACKAGES", ArrayList(disallowedPackages ?: emptyList()))
            excludedRouteCidrsPath?.let { putExtra("EXCLUDED_ROUTE_CIDRS_PATH", it) }
        }
        // Credentials are installed before the service starts, and they are cleared again if
        // startForegroundService throws.
        LoopbackProxyAuthenticator.install().setCredentials(XrayService.PROBE_SOCKS_PORT, socksLogin.user, socksLogin.pass)
        try {
            activity.startForegroundService(intent)
        } catch (e: Exception) {
            LoopbackProxyAuthenticator.instance.clearCredentials(XrayService.PROBE_SOCKS_PORT)
            ConfigFiles.deletePayload(activity, configPath)
            ConfigFiles.deletePayload(activity, excludedRouteCidrsPath)
            throw e
        }
    }

    // ── Status BroadcastReceiver → EventChannel ──────────────────────

    private fun registerStatusReceiver() {
        // Returns early when already registered, so onListen and stopVpn can both call it freely.
        if (statusReceiver != null) return

        statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Broadcasts without a status extra are ignored; a missing generation reads as 0L.
                val status = intent?.getStringExtra("status") ?: return
                val generation = intent.getLongExtra("generation", 0L)
                val tunPayloadProven = intent.getBooleanExtra("tunPayloadProven", false)
                // Adopted first, so a generation the service advanced on its own counts as active
                // in the check below.
                adoptNewerServiceGeneration(generation)

                // Stop completion and blocked-stop clearance are checked before the stale filter,
                // because the stop's generation may already be older than current.
                if (StaleStopCheck.isCleanStopStatus(status, generation, pendingStopGeneration)) {
                    completePendingStop()
                }
                if (StaleStopCheck.isCleanStopStatus(status, generation, blockedStopGeneration)) {
                    blockedStopGeneration = null
                }
                // Stale statuses are logged and dropped, so Flutter only sees events for the
                // active generation.
                if (!commandGeneration.isActive(generation)) {
                    NativeLogger.warn(TAG, "Ignoring stale Xray status=$status generation=$generation")
                    return
                }

                eventSink?.success(buildStatusPayload(status, generation, tunPayloadProven))

                // The receiver unregisters itself once no listener, pending stop or blocked stop
                // still needs it.
                if (eventSink == null && pendingStopResult == null && blockedStopGeneration == null) {
                    unregisterStatusReceiver()
                }
            }
        }

        val filter = IntentFilter("com.dalvovik.bratvpn.XRAY_VPN_STATUS")
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this status action to the
        // receiver.
        androidx.core.content.ContextCompat.registerReceiver(
            activity,
            statusReceiver,
            filter,
            androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun unregisterStatusReceiver() {
        // Does nothing when no receiver is registered.
        val receiver = statusReceiver ?: return
        try {
            activity.unregisterReceiver(receiver)
        } catch (_: IllegalArgumentException) {
            // Already unregistered — safe to ignore.
        }
        statusReceiver = null
    }

    /** Clean up all resources. */
    fun dispose() {
        // Cancels a parked start by releasing its attempt and answering START_CANCELLED, then
        // answers any pending stop with STOP_CANCELLED. It then forgets a blocked stop and
        // detaches the receiver and the method handler.
        val runningStart = pendingStartResult
        val runningGeneration = pendingStartGeneration
        clearPendingStart()
        runningGeneration?.let(::completeNativeStart)
        runningStart?.error("START_CANCELLED", "VPN start cancelled", null)
        completePendingStop("STOP_CANCELLED", "VPN channel disposed while stopping")
        blockedStopGeneration = null
        unregisterStatusReceiver()
        methodChannel.setMethodCallHandler(null)
    }

    /**
     * This pre-check only asks isStale and does not advance the tracker; claiming happens later in
     * claimCommand.
     */
    private fun rejectStaleCommand(number: Number?, result: MethodChannel.Result): Boolean {
        if (!commandGeneration.isStale(number)) return false
        reportStaleCommand(number?.toLong(), result)
        return true
    }

    /**
     * The error details carry both the rejected and the current generation, so Flutter can tell
     * which side is behind.
     */
    private fun reportStaleCommand(generation: Long?, result: MethodChannel.Result) {
        result.error(
            "STALE_VPN_COMMAND",
            "Ignoring stale Xray command generation",
            mapOf(
                "generation" to generation,
                "currentGeneration" to commandGeneration.current,
            ),
        )
    }

    /**
     * Uses the same keys as a probe result, tagged with the caller's generation, with error
     * "stale-probe-generation" so callers can tell a superseded probe from a failed one.
     */
    private fun staleProbeResult(generation: Long): Map<String, Any?> = mapOf(
        "ok" to false,
        "payloadOk" to false,
        "url" to null,
        "statusCode" to null,
        "elapsedMs" to 0,
        "exitProof" to ExitProofStatus.UNAVAILABLE.wireValue,
        "exitProofMs" to null,
        "observedExitIp" to null,
        "error" to "stale-probe-generation",
        "generation" to generation,
    )

}
