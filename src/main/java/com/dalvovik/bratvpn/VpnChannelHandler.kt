/*
 * Connects a Flutter method channel and event channel to the AmneziaWG foreground service: method
 * calls become service intents, and the service's "VPN_STATUS" broadcasts are sent back as status
 * events. A generation counter, persisted under "awg_channel", orders all commands: start and stop
 * each allocate a new value, older values are rejected, and broadcasts for inactive generations
 * are not forwarded. A start that needs VPN consent stores its arguments in the pending fields
 * until onPermissionResult resumes it. A stop holds its Result until a matching "disconnected" or
 * "error" broadcast arrives or an 8-second timer fires. Method calls, broadcasts, timeouts and
 * polling all run on the main looper, so the mutable fields are read and written without locks.
 */
package com.dalvovik.bratvpn

import android.app.Activity
import android.app.ActivityManager
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.ResultReceiver
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.tunnel.GenerationTracker
import app.tunnel.LivenessState
import app.tunnel.NativeLogger
import app.tunnel.NativeTunnelAuthorizationTransition
import app.tunnel.OwnerMatch
import app.tunnel.PermissionAction
import app.tunnel.PermissionPolicy
import app.tunnel.RequestSlotTracker
import app.tunnel.SlotRequest
import app.tunnel.NativeQualificationTrafficCounters
import app.tunnel.GenerationValidator
import app.tunnel.VpnGenerationFiles
import app.tunnel.countOwnerMatches
import app.tunnel.detectServiceKind
import app.tunnel.isAndroid11OrNewer
import app.tunnel.isCredentialMissing
import java.io.File

/**
 * One instance serves both channels. init binds them as soon as it is constructed, and dispose
 * detaches the method handler and the status receiver.
 */
class VpnChannelHandler(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {

    private val engineChannel = MethodChannel(messenger, CHANNEL)
    private val statusChannel = EventChannel(messenger, STATUS_CHANNEL)

    /**
     * Non-null only between onListen and onCancel. Events sent while it is null are dropped by the
     * safe call, so a start that fails after consent produces no visible event.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * At most one receiver is registered at a time. registerStatusReceiver returns early while
     * this is set, and unregisterStatusReceiver clears it.
     */
    private var statusReceiver: BroadcastReceiver? = null

    /**
     * The seven pending fields together describe one start that is waiting on the consent
     * activity. startTunnel sets all of them, clearPendingStart clears all of them, and a non-null
     * pendingConfig is what marks such a start as present.
     */
    private var pendingConfig: String? = null
    private var pendingNotificationTitle: String? = null
    private var pendingDisallowedPackages: ArrayList<String>? = null
    private var pendingExcludedRouteCidrs: ArrayList<String>? = null
    private var pendingStartGeneration: Long? = null
    private var pendingAuthorizationRevision: Long? = null
    private var pendingQualification: DeviceLabNativeQualification? = null
    /**
     * Set once a start intent reaches the service, and cleared when a broadcast with the same
     * generation arrives or a stop is dispatched. While it is set, "start" answers
     * TUNNEL_STARTING.
     */
    private var lastStartGeneration: Long? = null
    /**
     * Paired with pendingStopResult: both are set when a stop is dispatched and both are cleared
     * in completeStop.
     */
    private var pendingStopGeneration: Long? = null
    /**
     * A stop fence: the generation of a stop whose outcome was timeout or teardown failure. While
     * it is set, "start" is refused, and "stop" is refused unless acknowledgedStopGeneration
     * equals it. A later "disconnected" broadcast for it, or clearStaleRunningFlag, removes it.
     */
    private var activeStopGeneration: Long? = null
    /**
     * Equal to activeStopGeneration only after a teardown-error broadcast (keepFence = true).
     * After a timeout it stays null, so a retry stop stays blocked.
     */
    private var acknowledgedStopGeneration: Long? = null
    private var pendingStopResult: MethodChannel.Result? = null
    private var stopTimeoutRunnable: Runnable? = null
    /**
     * Only one traffic query is in flight at a time: its slot token, the Result waiting for it,
     * and its timeout are kept together and cleared together in finishTrafficStats.
     */
    private var pendingTrafficRequest: SlotRequest? = null
    private var trafficStatsResult: MethodChannel.Result? = null
    private var trafficStatsTimeoutRunnable: Runnable? = null
    /**
     * The open, finish, promote and cancel calls on this tracker decide whether a given traffic
     * request may still deliver a reply; reset discards every slot.
     */
    private val trafficStats = RequestSlotTracker()
    /**
     * Starts from the persisted "awg_channel" value, or 0 if the read throws, so a new handler
     * instance keeps the ordering it had before.
     */
    private val generationTracker = GenerationTracker(
        initial = runCatching {
            VpnGenerationFiles.readGeneration(activity, "awg_channel")
        }.getOrDefault(0L),
    )
    /**
     * Runs the stop timeout, the traffic timeout and the hard-stop polling on the main thread,
     * which is the same thread that handles method calls.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Handlers are bound right away. A Dart listener registers the status receiver, and cancelling
     * it releases the receiver only when no stop is pending or fenced.
     */
    init {
        engineChannel.setMethodCallHandler(this)
        statusChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
                registerStatusReceiver()
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
                releaseIfIdle()
            }
        })
    }

    // ── VPN permission result ──

    fun onPermissionResult(requestCode: Int, resultCode: Int): Boolean {
        // Returning false lets the caller pass the result to other handlers; only the request code
        // used in startTunnel is handled here.
        if (requestCode != 24601) return false
        // Copies are taken before clearPendingStart wipes the fields below.
        val config = pendingConfig
        val title = pendingNotificationTitle
        val disallowed = pendingDisallowedPackages
        val excluded = pendingExcludedRouteCidrs
        val generation = pendingStartGeneration
        val authorizationRevision = pendingAuthorizationRevision
        val qualification = pendingQualification
        // generationIsCurrent becomes false when another command has advanced the tracker while
        // the consent dialog was open.
        val action = PermissionPolicy.evaluate(
            hasPendingConfig = config != null,
            hasStartGeneration = generation != null,
            generationIsCurrent = generation != null && generationTracker.isActive(generation),
            permissionGranted = resultCode == Activity.RESULT_OK,
        )
        // A null config means a stop already discarded the parked start. Otherwise the parked
        // start is outdated and its authorization attempt is released. Either way the result
        // counts as handled.
        if (action == PermissionAction.IGNORE) {
            if (config == null) {
                NativeLogger.info(TAG, "Ignoring VPN permission result for cancelled start")
            } else {
                clearPendingStart()
                generation?.let(::clearAuthorization)
                NativeLogger.info(TAG, "Ignoring stale VPN permission result")
            }
            return true
        }
        // These guards only return for a non-IGNORE action when fields are missing. The result is
        // still reported as consumed.
        config ?: return true
        generation ?: return true
        // Without a revision the authorization cannot be checked again, so the start is dropped
        // silently.
        if (authorizationRevision == null) {
            clearPendingStart()
            clearAuthorization(generation)
            return true
        }
        // The parked start is cleared before launching, so a repeated consent result cannot launch
        // it a second time.
        clearPendingStart()
        when (action) {
            PermissionAction.LAUNCH -> {
                val authorization =
                    runCatching {
                        // Authorization is checked again at launch time, because a revoke or
                        // synchronize call may have run while the dialog was open. An exception
                        // from the store counts as not authorized.
                        TunnelAuthorizationStore.checkAttempt(
                            activity,
                            TunnelEngine.AMNEZIA_WG,
                            generation,
                            authorizationRevision,
                        )
                    }.getOrNull()
                if (authorization?.isAuthorized == true) {
                    try {
                        startAwgService(
                            config,
                            title,
                            disallowed,
                            excluded,
                            generation,
                            authorizationRevision,
                            qualification,
                        )
                        // Blocks a new start until a broadcast for this generation arrives or a
                        // stop is dispatched.
                        lastStartGeneration = generation
                    } catch (exception: Throwable) {
                        clearAuthorization(generation)
                        NativeLogger.errorWithThrowable(
                            TAG,
                            "Failed to start AmneziaWG after permission",
                            exception,
                        )
                        // Failures here go to the event stream, because the original "start"
                        // Result was already answered with success when consent was requested.
                        eventSink?.success(
                            mapOf("status" to "error", "generation" to generation),
                        )
                    }
                } else {
                    clearAuthorization(generation)
                    eventSink?.success(
                        mapOf("status" to "error", "generation" to generation),
                    )
                }
            }
            PermissionAction.PERMISSION_DENIED -> {
                clearAuthorization(generation)
                NativeLogger.warn(TAG, "VPN permission denied")
                // PERMISSION_DENIED must carry a reason, and that reason string becomes the status
                // sent to Dart. checkNotNull throws IllegalStateException if it is missing.
                val status = checkNotNull(action.reason)
                eventSink?.success(
                    mapOf(
                        "status" to status,
                        "generation" to generation,
                    ),
                )
            }
            // IGNORE already returned above, so this branch does nothing.
            PermissionAction.IGNORE -> Unit
        }
        return true
    }

    /**
     * Tears down in order: the parked start and its authorization, any outstanding traffic query
     * (answered null), then any pending stop (answered STOP_CANCELLED). After that the fences are
     * cleared and the receiver is unregistered.
     */
    fun dispose() {
        val startGeneration = pendingStartGeneration
        clearPendingStart()
        startGeneration?.let(::clearAuthorization)
        // With no request argument, finishTrafficStats answers whatever query is outstanding,
        // whatever its identity.
        finishTrafficStats(null)
        trafficStats.reset()
        trafficStatsTimeoutRunnable?.let(mainHandler::removeCallbacks)
        trafficStatsTimeoutRunnable = null
        // acknowledge = false leaves activeStopGeneration untouched; it is cleared explicitly a
        // few lines below.
        completeStop(
            errorCode = "STOP_CANCELLED",
            errorMessage = "VPN channel was disposed while stopping",
            acknowledge = false,
            keepFence = false,
        )
        stopTimeoutRunnable?.let(mainHandler::removeCallbacks)
        stopTimeoutRunnable = null
        lastStartGeneration = null
        activeStopGeneration = null
        acknowledgedStopGeneration = null
        unregisterStatusReceiver()
        engineChannel.setMethodCallHandler(null)
    }

    // ── MethodChannel handler ──

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every branch answers result exactly once, either directly or by storing it for a later
        // callback.
        when (call.method) {
            "synchronizeNativeTunnelAuthorization" ->
                synchronizeAuthorization(call, result)
            "start" -> {
                // The value is read as Number because Dart integers can arrive as either Integer
                // or Long.
                val generation = call.argument<Number>("generation")
                // The staleness check comes before any state change, so an outdated start has no
                // side effects.
                if (rejectIfStale(generation, result)) return
                // If a fence exists but the engine process is gone, this removes the fence so the
                // checks below can pass.
                clearStaleRunningFlag()
                // For example, after a stop timed out with generation 7, activeStopGeneration is 7
                // and this call answers TEARDOWN_BLOCKED with generation 7.
                if (pendingStopGeneration != null || activeStopGeneration != null) {
                    result.error(
                        "TEARDOWN_BLOCKED",
                        "The previous AmneziaWG stop has not been acknowledged",
                        mapOf(
                            "generation" to (
                                pendingStopGeneration ?: activeStopGeneration
                            ),
                        ),
                    )
                    return
                }
                // pendingStartGeneration covers a consent dialog in flight; lastStartGeneration
                // covers a start intent that has been sent but not yet reported on.
                val pendingGeneration = pendingStartGeneration ?: lastStartGeneration
                if (pendingGeneration != null) {
                    result.error(
                        "TUNNEL_STARTING",
                        "An AmneziaWG start is already being delivered",
                        mapOf("generation" to pendingGeneration),
                    )
                    return
                }
                // This check also deletes the "awg_running" marker when the engine process is
                // absent.
                if (isAwgTunnelRunning()) {
                    result.error(
                        "TUNNEL_ACTIVE",
                        "The existing AmneziaWG tunnel must be stopped first",
                        null,
                    )
                    return
                }

                val config = call.argument<String>("config")
                if (config == null) {
                    result.error("NO_CONFIG", "Config string is required", null)
                    return
                }
                val authorization =
                    NativeTunnelAuthorization.fromMap(
                        call.argument<Any>("nativeAuthorization"),
                    )
                if (authorization == null) {
                    result.error(
                        "INVALID_NATIVE_AUTHORIZATION",
                        "A complete native tunnel authorization is required",
                        null,
                    )
                    return
                }
                // Invalid fields throw IllegalArgumentException. A null return is passed on as "no
                // qualification".
                val qualification =
                    try {
                        DeviceLabNativeQualification.fromMap(
                            call.argument<Any>("nativeQualification"),
                        )
                    } catch (exception: IllegalArgumentException) {
                        result.error(
                            "INVALID_NATIVE_QUALIFICATION",
                            "Native qualification fields are invalid",
                            null,
                        )
                        return
                    }
                val notificationTitle = call.argument<String>("notificationTitle")
                val disallowedPackages =
                    call.argument<List<String>>("disallowedPackages")
                val excludedRouteCidrs =
                    call.argument<List<String>>("excludedRouteCidrs")
                // A generation is allocated only after every argument is valid, so a malformed
                // call does not use one up. On null, allocateGeneration has already answered
                // result.
                val startGeneration = allocateGeneration(generation, result) ?: return
                // The authorization is persisted for this exact generation before any service
                // intent is built.
                if (!authorizeNativeTunnel(startGeneration, authorization, result)) {
                    return
                }
                // startTunnel answers result itself, on both the consent path and the direct path.
                startTunnel(
                    config = config,
                    title = notificationTitle,
                    disallowed = disallowedPackages,
                    excluded = excludedRouteCidrs,
                    generation = startGeneration,
                    authorizationRevision = authorization.revision,
                    qualification = qualification,
                    result = result,
                )
            }
            "stop" -> {
                val generation = call.argument<Number>("generation")
                if (rejectIfStale(generation, result)) return
                // Only one stop Result can be held. A second stop is refused rather than replacing
                // the first.
                if (pendingStopResult != null) {
                    result.error(
                        "STOP_IN_PROGRESS",
                        "An AmneziaWG stop is already pending",
                        null,
                    )
                    return
                }
                clearStaleRunningFlag()
                // For example, after a timeout active is 7 and acknowledged is null, so this call
                // is blocked. After an "error" broadcast both are 7, so a retry is allowed and
                // replaces the fence.
                activeStopGeneration?.let { active ->
                    if (acknowledgedStopGeneration != active) {
                        result.error(
                            "TEARDOWN_BLOCKED",
                            "The previous AmneziaWG stop has not been acknowledged",
                            mapOf("generation" to active),
                        )
                        return
                    }
                }
                // A stop uses its own newly allocated generation, and that value is what the
                // service receives and what broadcasts are matched against.
                val stopGeneration = allocateGeneration(generation, result) ?: return
                // Writes the stop generation to the authorization store as a fence. A failure is
                // only logged, and the stop continues.
                runCatching {
                    TunnelAuthorizationStore.startEngine(
                        activity,
                        TunnelEngine.AMNEZIA_WG,
                        stopGeneration,
                    )
                }.onFailure {
                    NativeLogger.error(
                        TAG,
                        "Failed to persist AmneziaWG stop fence",
                    )
                }
                // Holds the pending start's generation, read before clearPendingStart erases it,
                // so that attempt's authorization can be released.
                val pendingAuthorizationRevision = pendingStartGeneration
                activeStopGeneration?.let {
                    this.activeStopGeneration = null
                    acknowledgedStopGeneration = null
                }
                if (pendingConfig != null) {
                    NativeLogger.info(
                        TAG,
                        "Cancelling pending VPN permission start",
                    )
                }
                clearPendingStart()
                pendingAuthorizationRevision?.let(::clearAuthorization)
                // When neither a marker-backed tunnel nor a dispatched start exists, the stop
                // succeeds at once without contacting the service.
                if (!isAwgTunnelRunning() && lastStartGeneration == null) {
                    activeStopGeneration = null
                    acknowledgedStopGeneration = null
                    result.success(null)
                    return
                }
                // The receiver is needed to catch the stop outcome even when no Dart listener is
                // attached.
                registerStatusReceiver()
                // Both fields are set before dispatch. completeStop does nothing unless
                // pendingStopResult is set.
                pendingStopGeneration = stopGeneration
                pendingStopResult = result
                val intent = Intent(activity, AmneziaWgService::class.java).apply {
                    action = "com.dalvovik.bratvpn.STOP_VPN"
                    putExtra("generation", stopGeneration)
                }
                try {
                    activity.startService(intent)
                    // A dispatched stop supersedes any start that has not been acknowledged, so a
                    // later start is not blocked by TUNNEL_STARTING.
                    lastStartGeneration = null
                } catch (exception: Throwable) {
                    NativeLogger.errorWithThrowable(
                        TAG,
                        "Failed to dispatch AmneziaWG stop",
                        exception,
                    )
                    completeStop(
                        errorCode = "STOP_FAILED",
                        errorMessage = "Failed to stop VPN service",
                        acknowledge = false,
                        keepFence = false,
                    )
                    return
                }
                // The timeout carries its generation. onStopTimeout ignores it if a different stop
                // is now pending.
                val timeout =
                    Runnable { onStopTimeout(stopGeneration) }
                stopTimeoutRunnable = timeout
                mainHandler.postDelayed(
                    timeout,
                    STOP_ACKNOWLEDGEMENT_TIMEOUT_MS,
                )
            }
            "isAndroidTV" -> result.success(isAndroidTv())
            "isSystemVpnActive" -> result.success(isSystemVpnActive())
            "isOurTunnelActive" -> result.success(isOurTunnelActive())
            "getActiveTunnel" -> result.success(activeTunnel())
            "hasVpnConsent" -> {
                // prepare returns null when this app already holds VPN consent.
                result.success(VpnService.prepare(activity) == null)
            }
            "getAndroidDeviceId" ->
                result.success(
                    Settings.Secure.getString(
                        activity.contentResolver,
                        Settings.Secure.ANDROID_ID,
                    ),
                )
            "forceStopOwnedTunnels" -> forceStopOwnedTunnels(result)
            "allocateAttemptGeneration" -> {
                // Uses the authority-aware nextValue overload. Any parse or persistence failure is
                // reported as GENERATION_ALLOCATION_FAILED.
                try {
                    val authority =
                        GenerationAuthority.parse(call.arguments)
                    result.success(
                        VpnGenerationFiles.nextValue(
                            activity,
                            authority,
                        ),
                    )
                } catch (exception: Throwable) {
                    NativeLogger.errorWithThrowable(
                        TAG,
                        "Failed to allocate a durable VPN generation",
                        exception,
                    )
                    result.error(
                        "GENERATION_ALLOCATION_FAILED",
                        "Unable to persist the next VPN attempt generation",
                        null,
                    )
                }
            }
            "getTrafficStats" ->
                queryTrafficStats(call.arguments, result)
            "revokeNativeTunnelAuthorization" ->
                revokeAuthorization(call, result)
            else -> result.notImplemented()
        }
    }

    // ── Start tunnel ──

    private fun startTunnel(
        config: String,
        title: String?,
        disallowed: List<String>?,
        excluded: List<String>?,
        generation: Long,
        authorizationRevision: Long,
        qualification: DeviceLabNativeQualification?,
        result: MethodChannel.Result,
    ) {
        // A non-null intent means consent is still needed, so the start is parked and resumed by
        // onPermissionResult.
        val permissionIntent = VpnService.prepare(activity)
        if (permissionIntent != null) {
            pendingConfig = config
            pendingNotificationTitle = title
            // The lists are copied into new ArrayLists so later changes to the caller's lists do
            // not affect the parked start.
            pendingDisallowedPackages = disallowed?.let { ArrayList(it) }
            pendingExcludedRouteCidrs = excluded?.let { ArrayList(it) }
            pendingStartGeneration = generation
            pendingAuthorizationRevision = authorizationRevision
            pendingQualification = qualification
            try {
                // Success here only means the dialog was launched; the outcome of the start
                // arrives later as a status event.
                activity.startActivityForResult(permissionIntent, 24601)
                result.success(null)
            } catch (exception: Throwable) {
                clearPendingStart()
                clearAuthorization(generation)
                NativeLogger.errorWithThrowable(
                    TAG,
                    "Failed to request VPN permission",
                    exception,
                )
                result.error(
                    "PERMISSION_REQUEST_FAILED",
                    "Failed to request VPN permission",
                    mapOf("generation" to generation),
                )
            }
            return
        }

        try {
            // Direct path when consent is already held. The Result reflects only whether the
            // service intent was dispatched.
            startAwgService(
                config,
                title,
                disallowed,
                excluded,
                generation,
                authorizationRevision,
                qualification,
            )
            lastStartGeneration = generation
            result.success(null)
        } catch (exception: Throwable) {
            clearAuthorization(generation)
            NativeLogger.errorWithThrowable(
                TAG,
                "Failed to start AmneziaWG service",
                exception,
            )
            result.error(
                "START_FAILED",
                "Failed to start VPN service",
                mapOf("generation" to generation),
            )
        }
    }

    /**
     * Builds the start intent. Both list extras are always present, as empty lists when the caller
     * sent null. Callers catch any Throwable thrown by startForegroundService.
     */
    private fun startAwgService(
        config: String,
        title: String?,
        disallowed: List<String>?,
        excluded: List<String>?,
        generation: Long,
        authorizationRevision: Long,
        qualification: DeviceLabNativeQualification?,
    ) {
        val intent = Intent(activity, AmneziaWgService::class.java).apply {
            action = "com.dalvovik.bratvpn.START_VPN"
            putExtra("CONFIG", config)
            putExtra("generation", generation)
            putExtra(
                "authorizationRevision",
                authorizationRevision,
            )
            // applyTo writes the qualification's own extras into this intent.
            qualification?.applyTo(this)
            if (title != null) putExtra("NOTIFICATION_TITLE", title)
            putStringArrayListExtra(
                "DISALLOWED_PACKAGES",
                ArrayList(disallowed ?: emptyList()),
            )
            putStringArrayListExtra(
                "EXCLUDED_ROUTE_CIDRS",
                ArrayList(excluded ?: emptyList()),
            )
        }
        activity.startForegroundService(intent)
    }

    /**
     * Hard stop across all engines: allocate a generation, fence every engine with it, find the
     * live tunnel, send that engine's stop action, then poll every 100 ms for up to 8 seconds
     * until no tunnel or owned VPN remains.
     */
    private fun forceStopOwnedTunnels(result: MethodChannel.Result) {
        val generation = try {
            // Uses the single-argument nextValue, not the per-channel "awg_channel" counter. If
            // allocation fails, nothing is fenced or stopped.
            VpnGenerationFiles.nextValue(activity)
        } catch (exception: Exception) {
            NativeLogger.error(
                TAG,
                "Hard stop generation allocation failed",
            )
            result.error(
                "STOP_FAILED",
                "Native hard stop generation unavailable",
                null,
            )
            return
        }
        var fenceFailed = false
        // Every engine is fenced even after one fails. fenceFailed records any rejected decision
        // or exception.
        TunnelEngine.entries.forEach { engine ->
            try {
                val decision =
                    TunnelAuthorizationStore.startEngine(
                        activity,
                        engine,
                        generation,
                    )
                fenceFailed = fenceFailed || !decision.isAuthorized
                NativeLogger.info(
                    TAG,
                    "Hard stop fence engine=${engine.displayName} " +
                        "decision=${decision.decision.reason}",
                )
            } catch (exception: Exception) {
                fenceFailed = true
                NativeLogger.warn(
                    TAG,
                    "Hard stop fence engine=${engine.displayName} " +
                        "decision=fence-exception " +
                        "exception=${exception.javaClass.simpleName}",
                )
            }
        }
        val active = activeTunnel()
        // The tunnelType from activeTunnel picks the service and action below.
        val engine = active?.get("tunnelType") as String?
        if (engine == null) {
            // A fence failure is reported only when no tunnel was found. When a tunnel is
            // identified, the stop is sent anyway.
            if (fenceFailed) {
                result.error(
                    "STOP_FAILED",
                    "Native hard stop fence failed",
                    null,
                )
                return
            }
            // currentOwnership can throw; that case is treated as missing proof of teardown.
            val inactive =
                try {
                    !currentOwnership().isOwned
                } catch (exception: Exception) {
                    result.error(
                        "TEARDOWN_BLOCKED",
                        "Native teardown proof unavailable",
                        null,
                    )
                    return
                }
            if (inactive) {
                result.success(null)
            } else {
                // The VPN is owned by this app, but no tunnel type maps it to a service, so there
                // is nothing to stop.
                result.error(
                    "TEARDOWN_BLOCKED",
                    "Owned tunnel service is unidentified",
                    null,
                )
            }
            return
        }
        val implementation: Class<*>
        val action: String
        // The "owned" type that describeAwgStatus returns on a generation mismatch matches none of
        // these, so it ends in TEARDOWN_BLOCKED.
        when (engine) {
            "xray" -> {
                implementation = XrayService::class.java
                action = "com.dalvovik.bratvpn.FORCE_STOP_XRAY"
            }
            "amneziawg" -> {
                implementation = AmneziaWgService::class.java
                // AmneziaWG reuses the normal stop action, but with the hard-stop generation.
                action = "com.dalvovik.bratvpn.STOP_VPN"
            }
            "olcrtc" -> {
                implementation = OlcRtcService::class.java
                action = "com.dalvovik.bratvpn.STOP_OLCRTC"
            }
            "singbox" -> {
                implementation = SingBoxService::class.java
                action = "com.dalvovik.bratvpn.FORCE_STOP_SINGBOX"
            }
            else -> {
                result.error(
                    "TEARDOWN_BLOCKED",
                    "Owned tunnel service is unidentified",
                    null,
                )
                return
            }
        }
        try {
            activity.startService(
                Intent(activity, implementation).apply {
                    this.action = action
                    putExtra("generation", generation)
                },
            )
        } catch (exception: Exception) {
            result.error(
                "STOP_FAILED",
                "Native hard stop dispatch failed",
                null,
            )
            return
        }
        NativeLogger.info(
            TAG,
            "Hard stop dispatched; waiting for owned tunnel teardown",
        )
        // elapsedRealtime is used because it is not affected by changes to the wall clock.
        val deadline =
            SystemClock.elapsedRealtime() + 8_000L
        // Polls until the owned tunnel is gone or the deadline passes.
        val poll = object : Runnable {
            // Each branch that answers result returns without rescheduling, so the Result is
            // answered once. With a 100 ms delay this gives roughly 80 checks before the deadline.
            override fun run() {
                val inactive =
                    try {
                        // Teardown counts only when no marker, session or snapshot remains and the
                        // app no longer owns a VPN network.
                        !hasAnyTunnel() && currentOwnership().isOwned.not()
                    } catch (exception: Exception) {
                        result.error(
                            "TEARDOWN_BLOCKED",
                            "Native teardown proof unavailable",
                            null,
                        )
                        return
                    }
                if (inactive) {
                    NativeLogger.info(
                        TAG,
                        "Hard stop completed; owned tunnel is inactive",
                    )
                    result.success(null)
                    return
                }
                if (SystemClock.elapsedRealtime() >= deadline) {
                    result.error(
                        "STOP_TIMEOUT",
                        "Owned tunnel did not stop within 8 seconds",
                        null,
                    )
                    return
                }
                mainHandler.postDelayed(this, 100)
            }
        }
        mainHandler.post(poll)
    }

    /**
     * Clears only the stored arguments. Callers release the matching authorization themselves
     * through clearAuthorization.
     */
    private fun clearPendingStart() {
        pendingConfig = null
        pendingNotificationTitle = null
        pendingDisallowedPackages = null
        pendingExcludedRouteCidrs = null
        pendingStartGeneration = null
        pendingAuthorizationRevision = null
        pendingQualification = null
    }

    /**
     * Returns true only when the store authorizes this generation. On false, result has already
     * been answered with NATIVE_AUTHORIZATION_REJECTED.
     */
    private fun authorizeNativeTunnel(
        generation: Long,
        authorization: NativeTunnelAuthorization,
        result: MethodChannel.Result,
    ): Boolean {
        val decision =
            runCatching {
                TunnelAuthorizationStore.authorizeStart(
                    activity,
                    TunnelEngine.AMNEZIA_WG,
                    generation,
                    authorization,
                )
            }.getOrElse {
                result.error(
                    "NATIVE_AUTHORIZATION_REJECTED",
                    "Native tunnel authorization could not be persisted",
                    mapOf("reason" to "state-unavailable"),
                )
                return false
            }
        if (decision.isAuthorized) return true
        sendAuthorizationRejected(decision, result)
        return false
    }

    /**
     * Revokes by applying an unauthorized record at the given revision. parseRevision returns null
     * for a missing or unusable value.
     */
    private fun revokeAuthorization(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val revision =
            NativeTunnelAuthorization.parseRevision(call.argument<Any>("authRevision"))
        if (revision == null) {
            result.error(
                "INVALID_NATIVE_AUTHORIZATION",
                "A positive native authorization revision is required",
                null,
            )
            return
        }
        val decision =
            runCatching {
                TunnelAuthorizationStore.applyAuthorization(
                    activity,
                    NativeTunnelAuthorization.createUnauthorized(revision),
                )
            }.getOrElse {
                result.error(
                    "NATIVE_AUTHORIZATION_REJECTED",
                    "Native tunnel authorization could not be persisted",
                    mapOf("reason" to "state-unavailable"),
                )
                return
            }
        if (decision.isAuthorized) {
            // The broadcast is limited to this package, so only this app's components receive the
            // authorization change.
            val broadcast =
                Intent("com.dalvovik.bratvpn.NATIVE_TUNNEL_AUTHORIZATION_CHANGED")
                    .setPackage(activity.packageName)
            activity.sendBroadcast(broadcast)
            result.success(null)
        } else {
            sendAuthorizationRejected(decision, result)
        }
    }

    /**
     * Releases the store entry for one generation. Failures are logged and not propagated, so
     * cleanup never interrupts the caller's error reply.
     */
    private fun clearAuthorization(generation: Long) {
        runCatching {
            TunnelAuthorizationStore.stopEngine(
                activity,
                TunnelEngine.AMNEZIA_WG,
                generation,
            )
        }.onFailure {
            NativeLogger.error(
                TAG,
                "Failed to clear AmneziaWG authorization attempt",
            )
        }
    }

    /**
     * Succeeds only if the tracker accepts the requested generation and "awg_channel" persists it.
     * Otherwise the caller receives STALE_VPN_COMMAND carrying allocation.generation, and null is
     * returned.
     */
    private fun allocateGeneration(
        requestedGeneration: Number?,
        result: MethodChannel.Result,
    ): Long? {
        val allocation = generationTracker.advance(requestedGeneration)
        if (allocation.accepted) {
            val persisted = runCatching {
                VpnGenerationFiles.advanceGeneration(
                    activity,
                    "awg_channel",
                    allocation.generation,
                )
            }.onFailure {
                NativeLogger.errorWithThrowable(
                    TAG,
                    "Failed to persist AmneziaWG generation",
                    it,
                )
            }.getOrDefault(false)
            if (persisted) {
                // A new generation makes any traffic query for an older one meaningless, so it is
                // answered null and the slots are reset.
                clearTrafficStats()
                return allocation.generation
            }
        }
        sendStaleCommand(allocation.generation, result)
        return null
    }

    /**
     * Returns true after answering result, so callers simply return.
     */
    private fun rejectIfStale(
        requestGeneration: Number?,
        result: MethodChannel.Result,
    ): Boolean {
        if (!generationTracker.isStale(requestGeneration)) return false
        sendStaleCommand(requestGeneration?.toLong(), result)
        return true
    }

    private fun sendStaleCommand(
        requestGeneration: Long?,
        result: MethodChannel.Result,
    ) {
        // currentGeneration is included so Dart can resynchronize its counter.
        result.error(
            "STALE_VPN_COMMAND",
            "Ignoring stale AmneziaWG command generation",
            mapOf(
                "generation" to requestGeneration,
                "currentGeneration" to generationTracker.current,
            ),
        )
    }

    /**
     * Adopts a newer generation reported by a broadcast only when it equals the value the service
     * persisted under "awg_service". For example, with current 4, broadcast 6 and service file 6,
     * the tracker and "awg_channel" move to 6; if the file holds 5, nothing changes.
     */
    private fun adoptGeneration(generation: Long) {
        if (generation <= generationTracker.current) return
        val serviceGeneration =
            runCatching {
                VpnGenerationFiles.readGeneration(
                    activity,
                    "awg_service",
                )
            }.getOrDefault(0L)
        if (serviceGeneration != generation) return
        val allocation = generationTracker.advance(generation)
        if (!allocation.accepted) return
        val persisted = runCatching {
            VpnGenerationFiles.advanceGeneration(
                activity,
                "awg_channel",
                generation,
            )
        }.onFailure {
            NativeLogger.errorWithThrowable(
                TAG,
                "Failed to persist adopted AmneziaWG generation",
                it,
            )
        }.getOrDefault(false)
        if (persisted) {
            clearTrafficStats()
        }
    }

    /**
     * The pending query is answered null before the tracker is reset, so no Result is left
     * waiting.
     */
    private fun clearTrafficStats() {
        if (pendingTrafficRequest != null) {
            finishTrafficStats(null)
        }
        trafficStats.reset()
    }

    /**
     * Answers null for every case that cannot produce trustworthy counters. Only a query matching
     * all generation sources on a running tunnel reaches the service.
     */
    private fun queryTrafficStats(
        requestArgument: Any?,
        result: MethodChannel.Result,
    ) {
        val requestedGeneration =
            GenerationValidator.parseGeneration(requestArgument)
        if (requestedGeneration == null) {
            result.success(null)
            return
        }
        // A second query while one is in flight gets null instead of replacing the first.
        if (trafficStatsResult != null) {
            result.success(null)
            return
        }
        val currentGeneration = generationTracker.current
        val publishedGeneration = readStoredGeneration("awg_channel")
        val serviceGeneration = readStoredGeneration("awg_service")
        // For example, a request for 6 with tracker 6, "awg_channel" 6 and "awg_service" 5 answers
        // null.
        if (
            requestedGeneration != currentGeneration ||
            requestedGeneration != publishedGeneration ||
            requestedGeneration != serviceGeneration ||
            !isAwgTunnelRunning()
        ) {
            result.success(null)
            return
        }
        val request = trafficStats.open(requestedGeneration)
        if (request == null) {
            result.success(null)
            return
        }
        val statsReceiver =
            object : ResultReceiver(mainHandler) {
                override fun onReceiveResult(
                    resultCode: Int,
                    resultData: Bundle?,
                ) {
                    // The tracker decides whether this request may still complete, for example
                    // after a timeout has promoted it. A false return discards the reply.
                    if (!trafficStats.finish(request)) return
                    // The reply is also discarded when a newer query has taken the pending slot.
                    if (pendingTrafficRequest != request) return
                    // The bundle must contain exactly these three keys. A missing or extra key
                    // yields a null snapshot.
                    val keys = setOf("generation", "txBytes", "rxBytes")
                    val actualGeneration = if (
                        resultData != null && resultData.keySet() == keys
                    ) {
                        readBundleLong(resultData, "generation")
                    } else {
                        null
                    }
                    val txBytes = resultData?.takeIf {
                        actualGeneration != null
                    }?.let { readBundleLong(it, "txBytes") }
                    val rxBytes = resultData?.takeIf {
                        actualGeneration != null
                    }?.let { readBundleLong(it, "rxBytes") }
                    val snapshot =
                        if (
                            actualGeneration != null &&
                            txBytes != null &&
                            rxBytes != null
                        ) {
                            // State is re-read at reply time, so a generation change or tunnel
                            // loss during the query still prevents a snapshot.
                            GenerationValidator.tryCreateSnapshot(
                                expectedGeneration = requestedGeneration,
                                witnessGeneration =
                                    generationTracker.current,
                                stateGeneration =
                                    readStoredGeneration("awg_service"),
                                active =
                                    isAwgTunnelRunning() &&
                                        readStoredGeneration(
                                            "awg_channel",
                                        ) == requestedGeneration,
                                stateCode = resultCode,
                                lastBackendEpoch = actualGeneration,
                                trafficTxBytes = txBytes,
                                trafficRxBytes = rxBytes,
                            )
                        } else {
                            null
                        }
                    finishTrafficStats(snapshot, request)
                }
            }
        val intent =
            Intent(activity, AmneziaWgService::class.java).apply {
                action = "com.dalvovik.bratvpn.QUERY_AWG_TRAFFIC_STATS"
                putExtra(
                    "generation",
                    requestedGeneration,
                )
                putExtra(
                    "TRAFFIC_STATS_RECEIVER",
                    statsReceiver,
                )
            }
        // The slot is claimed before dispatch. The timeout is posted only if startService
        // succeeds.
        pendingTrafficRequest = request
        trafficStatsResult = result
        val timeout =
            Runnable { onTrafficStatsTimeout(request) }
        trafficStatsTimeoutRunnable = timeout
        try {
            activity.startService(intent)
            mainHandler.postDelayed(
                timeout,
                TRAFFIC_STATS_TIMEOUT_MS,
            )
        } catch (_: Throwable) {
            NativeLogger.error(
                TAG,
                "Failed to query AmneziaWG traffic counters",
            )
            // On dispatch failure the slot is cancelled and the Result is answered null
            // immediately.
            trafficStats.cancel(request)
            finishTrafficStats(null, request)
        }
    }

    /**
     * Falls back to 0 when the file cannot be read.
     */
    private fun readStoredGeneration(name: String): Long =
        runCatching {
            VpnGenerationFiles.readGeneration(activity, name)
        }.getOrDefault(0L)

    /**
     * promote returns false when the request already completed or was superseded.
     */
    private fun onTrafficStatsTimeout(request: SlotRequest) {
        if (!trafficStats.promote(request)) return
        finishTrafficStats(null, request)
    }

    /**
     * With a request, only that request may finish; without one, any outstanding Result is
     * answered. The generation returned is the tracker's value at reply time.
     */
    private fun finishTrafficStats(
        snapshot: NativeQualificationTrafficCounters?,
        request: SlotRequest? = null,
    ) {
        if (request != null && pendingTrafficRequest != request) return
        val result = trafficStatsResult ?: return
        trafficStatsTimeoutRunnable?.let(
            mainHandler::removeCallbacks,
        )
        trafficStatsTimeoutRunnable = null
        pendingTrafficRequest = null
        trafficStatsResult = null
        // Exceptions from result.success are swallowed. The fields above are already cleared, so
        // state stays consistent either way.
        runCatching {
            result.success(
                snapshot?.let {
                    mapOf(
                        "generation" to generationTracker.current,
                        "txBytes" to it.txBytes,
                        "rxBytes" to it.rxBytes,
                    )
                },
            )
        }
    }

    /**
     * Only a boxed Long is accepted; an Integer or any other type yields null.
     */
    private fun readBundleLong(bundle: Bundle, key: String): Long? =
        when (val value = bundle.get(key)) {
            is Long -> value
            else -> null
        }

    private fun sendAuthorizationRejected(
        decision: NativeTunnelAuthorizationTransition,
        result: MethodChannel.Result,
    ) {
        result.error(
            "NATIVE_AUTHORIZATION_REJECTED",
            "Native tunnel authorization rejected this operation",
            mapOf("reason" to decision.decision.reason),
        )
    }

    /**
     * Persists the authorization Dart supplies. On success, in-app components are notified through
     * the package-limited broadcast.
     */
    private fun synchronizeAuthorization(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val authorization =
            NativeTunnelAuthorization.fromMap(
                call.argument<Any>(
                    "nativeAuthorization",
                ),
            )
        if (authorization == null) {
            result.error(
                "INVALID_NATIVE_AUTHORIZATION",
                "A complete native tunnel authorization is required",
                null,
            )
            return
        }
        val decision =
            runCatching {
                TunnelAuthorizationStore.applyAuthorization(
                    activity,
                    authorization,
                )
            }.getOrElse {
                result.error(
                    "NATIVE_AUTHORIZATION_REJECTED",
                    "Native tunnel authorization could not be persisted",
                    mapOf("reason" to "state-unavailable"),
                )
                return
            }
        if (decision.isAuthorized) {
            val broadcast = android.content.Intent(
                "com.dalvovik.bratvpn.NATIVE_TUNNEL_AUTHORIZATION_CHANGED",
            ).setPackage(activity.packageName)
            activity.sendBroadcast(broadcast)
            result.success(null)
        } else {
            sendAuthorizationRejected(decision, result)
        }
    }

    /**
     * Requires both the "awg_running" marker and a live engine process. A marker without a process
     * is deleted, so this check also cleans up.
     */
    private fun isAwgTunnelRunning(): Boolean {
        val marker = File(activity.filesDir, "awg_running")
        if (!marker.exists()) return false
        if (
            isEngineProcessRunning(
                TunnelEngine.AMNEZIA_WG.processSuffix,
            )
        ) {
            return true
        }
        // The marker is also deleted when the process list cannot be read, because
        // isEngineProcessRunning treats an unknown result as false.
        marker.delete()
        return false
    }

    /**
     * Sets the fence without acknowledging it (keepFence = false), so later starts and stops are
     * blocked until a matching "disconnected" broadcast arrives or the process is found gone.
     */
    private fun onStopTimeout(generation: Long) {
        if (pendingStopGeneration != generation) return
        NativeLogger.error(
            TAG,
            "Timed out waiting for AmneziaWG stop acknowledgement",
        )
        completeStop(
            errorCode = "TEARDOWN_TIMEOUT",
            errorMessage = "AmneziaWG did not stop within 8 seconds",
            acknowledge = true,
            keepFence = false,
        )
    }

    /**
     * Answers the stored stop exactly once. acknowledge sets the fence to this generation, and
     * keepFence also marks it acknowledged. Success clears both fences whatever acknowledge did.
     */
    private fun completeStop(
        errorCode: String?,
        errorMessage: String?,
        acknowledge: Boolean,
        keepFence: Boolean,
    ) {
        // Does nothing when no stop is stored.
        val result = pendingStopResult ?: return
        val generation = pendingStopGeneration
        stopTimeoutRunnable?.let(mainHandler::removeCallbacks)
        stopTimeoutRunnable = null
        pendingStopResult = null
        pendingStopGeneration = null
        if (acknowledge) {
            activeStopGeneration = generation
            acknowledgedStopGeneration = if (keepFence) generation else null
        }
        if (errorCode == null) {
            activeStopGeneration = null
            acknowledgedStopGeneration = null
            result.success(null)
        } else {
            result.error(
                errorCode,
                errorMessage,
                mapOf("generation" to generation),
            )
        }
        // The receiver may now be released, if no listener or fence still needs it.
        releaseIfIdle()
    }

    /**
     * A fence is no longer needed once the engine process has exited, so the marker and fence are
     * removed together.
     */
    private fun clearStaleRunningFlag() {
        if (
            activeStopGeneration != null &&
            !isEngineProcessRunning(TunnelEngine.AMNEZIA_WG.processSuffix)
        ) {
            File(activity.filesDir, "awg_running").delete()
            activeStopGeneration = null
            acknowledgedStopGeneration = null
            releaseIfIdle()
        }
    }

    /**
     * Only SecurityException is caught here; any other exception propagates to the method call.
     */
    private fun isSystemVpnActive(): Boolean = try {
        currentOwnership().isSystemVpn
    } catch (_: SecurityException) {
        NativeLogger.warn(TAG, "Unable to inspect system VPN ownership")
        false
    }

    private fun isAppOwnedVpn(): Boolean = try {
        currentOwnership().isOwned
    } catch (_: SecurityException) {
        NativeLogger.warn(TAG, "Unable to inspect app-owned VPN")
        false
    }

    private fun isOurTunnelActive(): Boolean =
        hasAnyTunnel() || isAppOwnedVpn()

    /**
     * A tunnel is present if any of three sources reports one: a live process snapshot, a live
     * OlcRtc marker, or a running AmneziaWG marker.
     */
    private fun hasAnyTunnel(): Boolean =
        ProcessStateStore.loadLiveSnapshot(activity) != null ||
            isOlcRtcRunning() ||
            isAwgTunnelRunning()

    private fun isOlcRtcRunning(): Boolean =
        isMarkerRunning("olcrtc_running")

    /**
     * With a process token, the marker's liveness decides. Without one, the OlcRtc process list
     * decides, and an unreadable list counts as running. The OlcRtc suffix is used whatever the
     * marker name.
     */
    private fun isMarkerRunning(markerName: String): Boolean {
        val marker = File(activity.filesDir, markerName)
        if (!marker.exists()) {
            return false
        }
        val token = readProcessToken(marker)
        if (token != null) {
            return resolveProcessState(
                activity,
                token,
                activity.packageName + TunnelEngine.OLCRTC.processSuffix,
            ) != LivenessState.DEAD
        }
        return when (isProcessRunning(TunnelEngine.OLCRTC.processSuffix)) {
            true -> true
            false -> false
            null -> true
        }
    }

    /**
     * Returns null when the ActivityManager or its process list is unavailable, so callers can
     * tell "unknown" from "not running".
     */
    private fun isProcessRunning(suffix: String): Boolean? {
        val manager =
            activity.getSystemService(Context.ACTIVITY_SERVICE)
                as? ActivityManager ?: return null
        val processes = manager.runningAppProcesses ?: return null
        val processName = activity.packageName + suffix
        return processes.any { it.processName == processName }
    }

    private fun isEngineProcessRunning(suffix: String): Boolean =
        isProcessRunning(suffix) == true

    /**
     * All probes run first, so the AWG marker cleanup happens even when an earlier source wins.
     * Priority order: process snapshot, OlcRtc, AmneziaWG, an OlcRtc start in progress, then an
     * app-owned VPN.
     */
    private fun activeTunnel(): Map<String, Any?>? {
        val processSnapshot =
            ProcessStateStore.loadLiveSnapshot(activity)
        val olcRtcRunning = isOlcRtcRunning()
        val awgRunning = isAwgTunnelRunning()
        val olcRtcStarting = hasLiveOlcRtcSession()
        if (processSnapshot != null) {
            return StatusMapper.fromSession(processSnapshot)
        }
        if (olcRtcRunning) {
            return mapOf(
                "tunnelType" to "olcrtc",
                "status" to if (olcRtcStarting) {
                    "connecting"
                } else {
                    "connected"
                },
            )
        }
        if (awgRunning) {
            return describeAwgStatus()
        }
        if (olcRtcStarting) {
            return mapOf(
                "tunnelType" to "olcrtc",
                "status" to "connecting",
            )
        }
        if (isAppOwnedVpn()) {
            return StatusMapper.forService(
                null,
                findOwnedServiceKind(),
            )
        }
        return null
    }

    /**
     * A session counts as live if any listed marker's process is not DEAD, or if the
     * "olcrtc_starting" marker is live.
     */
    private fun hasLiveOlcRtcSession(): Boolean =
        listMarkers(activity.filesDir)
            .any {
                resolveProcessState(
                    activity,
                    it.processInstance,
                    activity.packageName + TunnelEngine.OLCRTC.processSuffix,
                ) != LivenessState.DEAD
            } ||
            isMarkerRunning("olcrtc_starting")

    /**
     * Reports "connected" only when the service, tracker and channel generations all agree and are
     * positive. For example, service 6, tracker 6, channel 5 gives "owned"/"disconnecting".
     */
    private fun describeAwgStatus(): Map<String, Any> {
        val activeGeneration =
            readStoredGeneration("awg_service")
        // A higher service generation is adopted first, so a service started by an earlier handler
        // instance can match the tracker.
        if (activeGeneration > generationTracker.current) {
            adoptGeneration(activeGeneration)
        }
        return if (
            activeGeneration > 0 &&
            activeGeneration == generationTracker.current &&
            activeGeneration == readStoredGeneration("awg_channel")
        ) {
            mapOf(
                "tunnelType" to "amneziawg",
                "status" to "connected",
                "generation" to activeGeneration.toString(),
            )
        } else {
            mapOf(
                "tunnelType" to "owned",
                "status" to "disconnecting",
            )
        }
    }

    /**
     * Either leanback feature is enough; otherwise the current UI mode type decides.
     */
    private fun isAndroidTv(): Boolean {
        val packageManager = activity.packageManager
        if (
            packageManager.hasSystemFeature(
                PackageManager.FEATURE_LEANBACK,
            ) ||
            packageManager.hasSystemFeature(
                PackageManager.FEATURE_LEANBACK_ONLY,
            )
        ) {
            return true
        }
        val uiModeManager =
            activity.getSystemService(Context.UI_MODE_SERVICE)
                as? UiModeManager ?: return false
        return uiModeManager.currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Does nothing if a receiver is already registered.
     */
    private fun registerStatusReceiver() {
        if (statusReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val status = intent?.getStringExtra("status") ?: return
                // A missing generation reads as 0.
                val generation = intent.getLongExtra("generation", 0L)
                // Adoption runs first, so a newer generation that the service persisted counts as
                // active in the check below.
                adoptGeneration(generation)
                // Any broadcast for the started generation lifts the TUNNEL_STARTING gate.
                lastStartGeneration
                    ?.takeIf { it == generation }
                    ?.let { lastStartGeneration = null }
                // "disconnected" for the pending stop completes it successfully; "error" completes
                // it with TEARDOWN_FAILED and an acknowledged fence.
                pendingStopGeneration
                    ?.takeIf { status == "disconnected" && it == generation }
                    ?.let {
                        completeStop(
                            errorCode = null,
                            errorMessage = null,
                            acknowledge = false,
                            keepFence = false,
                        )
                    }
                pendingStopGeneration
                    ?.takeIf { status == "error" && it == generation }
                    ?.let {
                        completeStop(
                            errorCode = "TEARDOWN_FAILED",
                            errorMessage =
                                "AmneziaWG native teardown failed",
                            acknowledge = true,
                            keepFence = true,
                        )
                    }
                // A late "disconnected" for a fenced stop lifts the fence, for example after a
                // timeout.
                activeStopGeneration
                    ?.takeIf {
                        status == "disconnected" && generation == it
                    }
                    ?.let {
                        activeStopGeneration = null
                        acknowledgedStopGeneration = null
                    }
                // Stale statuses are not forwarded, but the stop bookkeeping above has already
                // applied them.
                if (!generationTracker.isActive(generation)) {
                    NativeLogger.info(
                        TAG,
                        "Ignoring stale AmneziaWG status=$status " +
                            "generation=$generation",
                    )
                    releaseIfIdle()
                    return
                }
                eventSink?.success(
                    mapOf(
                        "status" to status,
                        "generation" to generation,
                    ),
                )
                releaseIfIdle()
            }
        }
        statusReceiver = receiver
        val filter = IntentFilter("com.dalvovik.bratvpn.VPN_STATUS")
        // Not exported, so only senders within the app can deliver this status.
        ContextCompat.registerReceiver(
            activity,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * The catch covers the case where the receiver is already unregistered.
     */
    private fun unregisterStatusReceiver() {
        val receiver = statusReceiver ?: return
        try {
            activity.unregisterReceiver(receiver)
        } catch (_: IllegalArgumentException) {
            // Already unregistered.
        }
        statusReceiver = null
    }

    /**
     * The receiver is kept while a Dart listener, a pending stop or a stop fence still needs
     * status broadcasts.
     */
    private fun releaseIfIdle() {
        if (eventSink == null && pendingStopGeneration == null && activeStopGeneration == null) {
            unregisterStatusReceiver()
        }
    }

    /**
     * Compares the owner UIDs of VPN networks with this process's UID. vpnWasEstablished combines
     * local tunnel evidence with the pre-Android 11 consent check.
     */
    private fun currentOwnership(): OwnerMatch =
        countOwnerMatches(
            reportedOwnerUids = listNetworkOwnerUids(),
            vpnOwnerUid = Process.myUid(),
            isTestVpnOwner =
                isAndroid11OrNewer(Build.VERSION.SDK_INT),
            vpnWasEstablished =
                hasAnyTunnel() || hasLegacyOwnership(),
        )

    @Suppress("DEPRECATION")
    private fun listNetworkOwnerUids(): List<Int?> {
        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return emptyList()
        return connectivityManager.allNetworks.mapNotNull { network ->
            connectivityManager.getNetworkCapabilities(network)
                ?.takeIf { it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
        }.map { capabilities ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                capabilities.ownerUid.takeIf { it != -1 }
            } else {
                null
            }
        }
    }

    /**
     * Applies only before Android 11. An exception from prepare is logged and treated as consent
     * not prepared.
     */
    private fun hasLegacyOwnership(): Boolean {
        if (isAndroid11OrNewer(Build.VERSION.SDK_INT)) return false
        val credentialPrepared =
            try {
                VpnService.prepare(activity) == null
            } catch (exception: SecurityException) {
                NativeLogger.warnWithThrowable(
                    TAG,
                    "Unable to inspect legacy VPN authorization",
                    exception,
                )
                false
            }
        return isCredentialMissing(
            requiresCredential = false,
            credential = findOwnedServiceKind(),
            enforceStartGate = credentialPrepared,
        )
    }

    /**
     * getRunningServices is limited to 32 entries and filtered to this package. The class names
     * are then classified by detectServiceKind.
     */
    private fun findOwnedServiceKind(): String? = try {
        val manager =
            activity.getSystemService(Context.ACTIVITY_SERVICE)
                as? ActivityManager
        if (manager == null) {
            null
        } else {
            @Suppress("DEPRECATION")
            val services =
                manager.getRunningServices(32)
                    .filter { it.service.packageName == activity.packageName }
                    .map { it.service.className }
            detectServiceKind(services)
        }
    } catch (exception: SecurityException) {
        NativeLogger.warnWithThrowable(
            TAG,
            "Unable to identify owned VPN service",
            exception,
        )
        null
    }

    /**
     * STOP_ACKNOWLEDGEMENT_TIMEOUT_MS matches the "8 seconds" in the timeout message. The
     * hard-stop poll uses its own literal 8_000L.
     */
    companion object {
        private const val TAG = "VpnChannelHandler"
        private const val CHANNEL = "com.dalvovik.vpn/engine"
        private const val STATUS_CHANNEL = "com.dalvovik.vpn/status"
        private const val STOP_ACKNOWLEDGEMENT_TIMEOUT_MS = 8_000L
        private const val TRAFFIC_STATS_TIMEOUT_MS = 1_500L
    }
}
