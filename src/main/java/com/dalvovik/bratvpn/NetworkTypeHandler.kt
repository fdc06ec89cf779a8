/*
 * Tracks the device's physical and default networks through two ConnectivityManager callbacks and
 * feeds what they report into one NetworkSelector. It relays the resulting snapshots to Flutter
 * over two event streams and answers one-shot queries over a method channel. Every snapshot that
 * is dispatched or returned passes through recordBootCount, which may persist a qualification
 * record. dispatchNetworkState then drops repeats and posts to the sinks on the main thread. Both
 * streams share one set of callbacks, registered on the first listen and released only by dispose.
 * Telemetry queries add carrier, radio, device, Play Services and root-heuristic fields on demand.
 */
package com.dalvovik.bratvpn

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import app.tunnel.NativeLogger
import app.tunnel.NetworkSelector
import app.tunnel.NetworkTransportClassifier
import app.tunnel.NetworkType
import app.tunnel.PhysicalNetworkSnapshot
import app.tunnel.QualificationStore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Bridges native Android network type detection to Flutter.
 *
 * Provides:
 * - EventChannel (`com.dalvovik.vpn/network_type_events`) streaming physical type events
 * - EventChannel (`com.dalvovik.vpn/network_state_events`) with type + validation state
 * - MethodChannel (`com.dalvovik.vpn/network_type`) for one-shot queries
 *
 * No network traffic is initiated.
 */
class NetworkTypeHandler(
    private val activity: Activity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {

    private val methodChannel = MethodChannel(
        messenger,
        "com.dalvovik.vpn/network_type"
    )

    private val networkTypeEvents = EventChannel(
        messenger,
        "com.dalvovik.vpn/network_type_events"
    )

    private val networkStateEvents = EventChannel(
        messenger,
        "com.dalvovik.vpn/network_state_events"
    )

    /**
     * Null while Flutter has no listener. postNetworkType and postNetworkState use safe calls, so
     * events posted after a cancel or dispose are silently dropped.
     */
    private var networkTypeSink: EventChannel.EventSink? = null
    private var networkStateSink: EventChannel.EventSink? = null
    /**
     * Last type string and epoch sent; both start null so the first dispatch always emits. Each
     * one only gates its own stream.
     */
    private var lastNetworkType: String? = null
    private var lastEpoch: Long? = null
    /**
     * Set only after a successful registration and cleared by unregisterCallbacks, so
     * registerCallbacks can run on every listen without registering twice.
     */
    private var physicalCallbackRegistered = false
    private var defaultCallbackRegistered = false

    /**
     * Callbacks are delivered on this main-looper handler and sink calls are posted to it, because
     * Flutter expects event-sink calls on the platform thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The safe cast yields null instead of throwing when the service is missing; every use below
     * guards for that null.
     */
    private val connectivityManager = activity.getSystemService(
        Context.CONNECTIVITY_SERVICE
    ) as? ConnectivityManager

    private val telephonyManager =
        activity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    /**
     * The single selector mutated by both callbacks and by currentNetworkSnapshot. It supplies
     * each snapshot's transport, validated flag and epoch.
     */
    private val networkStateTracker = NetworkSelector(SystemClock.elapsedRealtimeNanos())

    private val networkRequest = NetworkRequest.Builder()
        // Physical classification only accepts WIFI and Cellular snapshots.
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .build()

    /**
     * Sees every Wi-Fi or cellular network with internet, not just the default one, so the
     * selector can hold several candidates at once.
     */
    private val physicalNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            val type = classifyCapabilities(networkCapabilities)
            // Any other classification leaves the selector's candidates untouched, but a snapshot
            // is still dispatched below.
            if (type == NetworkType.WIFI || type == NetworkType.CELLULAR) {
                networkStateTracker.updateCandidate(
                    network,
                    type,
                    networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED
                    )
                )
            }
            // Re-reads the active network instead of using this network, since the network that
            // changed need not be the default one.
            dispatchNetworkState(currentNetworkSnapshot())
        }

        override fun onLost(network: Network) {
            networkStateTracker.removeNetwork(network)
            dispatchNetworkState(currentNetworkSnapshot())
        }
    }

    /**
     * Follows only the system default network; its capabilities are written to the selector as the
     * active network.
     */
    private val defaultNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            reportNetworkState(network, networkCapabilities)
            // Sends the selector's snapshot directly, skipping a ConnectivityManager query,
            // because reportNetworkState has just updated it from these capabilities.
            dispatchNetworkState(networkStateTracker.snapshot())
        }

        override fun onLost(network: Network) {
            // Uses the selector's lost-active path, unlike the physical callback, which removes a
            // candidate.
            networkStateTracker.onNetworkLost(network)
            dispatchNetworkState(currentNetworkSnapshot())
        }
    }

    init {
        methodChannel.setMethodCallHandler(this)

        networkTypeEvents.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                networkTypeSink = events
                registerCallbacks()
                // forceType makes a new listener receive the current type even if it equals the
                // last one sent. The state stream emits here only if the epoch changed.
                dispatchNetworkState(currentNetworkSnapshot(), forceType = true)
            }

            override fun onCancel(arguments: Any?) {
                // Cancel only drops the sink; the callbacks stay registered until dispose.
                networkTypeSink = null
            }
        })

        networkStateEvents.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                networkStateSink = events
                registerCallbacks()
                dispatchNetworkState(currentNetworkSnapshot(), forceState = true)
            }

            override fun onCancel(arguments: Any?) {
                networkStateSink = null
            }
        })
    }

    private fun buildNetworkStateMap(
        state: PhysicalNetworkSnapshot
    ): Map<String, Any?> {
        // VPN and OTHER both map to "other" here, so the map cannot tell them apart.
        val networkType = networkTypeName(state.transport)
        return mapOf(
            "networkType" to networkType,
            "validated" to state.validated,
            "epoch" to state.epoch
        )
    }

    /**
     * Only the three transport flags reach the classifier; all other capabilities are ignored.
     */
    private fun classifyCapabilities(networkCapabilities: NetworkCapabilities): NetworkType {
        val hasVpnTransport =
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        val hasWifiTransport =
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val hasCellularTransport =
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

        return NetworkTransportClassifier.classify(
            hasVpnTransport,
            hasWifiTransport,
            hasCellularTransport
        )
    }

    /**
     * Each callback is released only if its flag says it was registered. The flag is cleared even
     * when unregistering fails, so a later registerCallbacks starts fresh.
     */
    private fun unregisterCallbacks() {
        if (physicalCallbackRegistered) {
            try {
                connectivityManager?.unregisterNetworkCallback(physicalNetworkCallback)
            } catch (_: IllegalArgumentException) {
                // Callback was never registered - no-op.
            } catch (e: Exception) {
                NativeLogger.errorWithThrowable(
                    LOG_TAG,
                    "Failed to unregister physical network callback",
                    e
                )
            }
            physicalCallbackRegistered = false
        }

        if (defaultCallbackRegistered) {
            try {
                connectivityManager?.unregisterNetworkCallback(defaultNetworkCallback)
            } catch (_: IllegalArgumentException) {
                // Callback was never registered - no-op.
            } catch (e: Exception) {
                NativeLogger.errorWithThrowable(
                    LOG_TAG,
                    "Failed to unregister default network callback",
                    e
                )
            }
            defaultCallbackRegistered = false
        }
    }

    /**
     * Marks this network as the selector's active one, with its classified type and validated
     * flag.
     */
    private fun reportNetworkState(network: Network, capabilities: NetworkCapabilities) {
        val type = classifyCapabilities(capabilities)
        val validated =
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        networkStateTracker.setActive(network, type, validated)
    }

    private fun registerCallbacks() {
        // Returns early only when both callbacks are in place, so a listen after a partial failure
        // retries the missing one.
        if (physicalCallbackRegistered && defaultCallbackRegistered) return
        val cm = connectivityManager ?: return

        // Without the permission nothing is registered and the next listen tries again; snapshots
        // meanwhile report OTHER.
        if (!hasNetworkStatePermission()) {
            NativeLogger.warn(
                LOG_TAG,
                "ACCESS_NETWORK_STATE not granted; skipping listener"
            )
            return
        }

        // Each callback is registered in its own try, so one failure does not block the other.
        if (!physicalCallbackRegistered) {
            try {
                cm.registerNetworkCallback(
                    networkRequest,
                    physicalNetworkCallback,
                    handler
                )
                physicalCallbackRegistered = true
            } catch (e: Exception) {
                NativeLogger.errorWithThrowable(
                    LOG_TAG,
                    "Failed to register physical network callback",
                    e
                )
            }
        }

        if (!defaultCallbackRegistered) {
            try {
                cm.registerDefaultNetworkCallback(defaultNetworkCallback, handler)
                defaultCallbackRegistered = true
            } catch (e: Exception) {
                NativeLogger.errorWithThrowable(
                    LOG_TAG,
                    "Failed to register default network callback",
                    e
                )
            }
        }
    }

    /** Unregisters the network callbacks and detaches all channel handlers. */
    fun dispose() {
        // Callbacks go first so no new dispatches start. Runnables already posted still run, but
        // the sinks are nulled below, so they send nothing.
        unregisterCallbacks()
        networkTypeEvents.setStreamHandler(null)
        networkStateEvents.setStreamHandler(null)
        methodChannel.setMethodCallHandler(null)
        networkTypeSink = null
        networkStateSink = null
    }

    /**
     * recordBootCount runs on every dispatch, even for a snapshot that already went through it.
     */
    private fun dispatchNetworkState(
        state: PhysicalNetworkSnapshot,
        forceType: Boolean = false,
        forceState: Boolean = false
    ) {
        val trueState = recordBootCount(state)
        val type = networkTypeName(trueState.transport)
        // Example: a move from VPN to OTHER yields "other" both times, so no type event is sent
        // unless forced.
        if (forceType || lastNetworkType != type) {
            lastNetworkType = type
            // The captured value is sent on a later main-loop turn, even if a newer dispatch has
            // happened by then.
            handler.post { postNetworkType(type) }
        }

        // Only a changed epoch emits state. A flip of validated under the same epoch is not sent
        // unless forced.
        if (forceState || lastEpoch != trueState.epoch) {
            lastEpoch = trueState.epoch
            val map = buildNetworkStateMap(trueState)
            handler.post { postNetworkState(map) }
        }
    }

    private fun postNetworkType(type: String) {
        networkTypeSink?.success(type)
    }

    private fun postNetworkState(map: Map<String, Any?>) {
        networkStateSink?.success(map)
    }

    private fun networkTypeName(type: NetworkType): String = when (type) {
        NetworkType.WIFI -> "wifi"
        NetworkType.CELLULAR -> "cellular"
        NetworkType.NONE -> "none"
        NetworkType.VPN, NetworkType.OTHER -> "other"
    }

    /**
     * Queries refresh the selector and may persist a qualification record, but they never push
     * stream events.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getNetworkType" -> {
                result.success(currentNetworkType())
            }
            "getCarrierName" -> {
                result.success(getCarrierName())
            }
            "getNetworkState" -> {
                result.success(getNetworkStateMap())
            }
            "getTelemetryContext" -> {
                result.success(buildTelemetryContext())
            }
            else -> result.notImplemented()
        }
    }

    private fun getCarrierName(): String {
        // Empty string when there is no telephony service or the operator name is blank.
        return telephonyManager?.networkOperatorName?.trim().orEmpty()
    }

    private fun buildTelemetryContext(): Map<String, Any?> {
        val state = currentNetworkSnapshot()
        val networkType = networkTypeName(state.transport)
        // The operator code is read only on cellular. A SecurityException there degrades to an
        // empty string, which fails the pattern below.
        val mccMnc = if (networkType == "cellular") {
            try {
                telephonyManager?.networkOperator?.trim().orEmpty()
            } catch (_: SecurityException) {
                ""
            }
        } else {
            ""
        }
        // Only 5 or 6 digits count. For example, "12345" splits into "123" and "45", and "123456"
        // into "123" and "456". Anything else leaves both codes null.
        val hasUsableMccMnc = Regex("^[0-9]{5,6}$").matches(mccMnc)
        val mobileCountryCode = if (hasUsableMccMnc) mccMnc.substring(0, 3) else null
        val mobileNetworkCode = if (hasUsableMccMnc) mccMnc.substring(3) else null
        // The root heuristic and Play Services lookup run on every telemetry call; nothing here
        // caches them.
        val rootState = getRootState()
        val googleServices = getGooglePlayServicesStatus()
        return mapOf(
            "networkType" to networkType,
            "physicalNetworkValidated" to state.validated,
            "networkEpoch" to state.epoch,
            "carrierName" to if (networkType == "cellular") getCarrierName().ifEmpty { null } else null,
            "mobileCountryCode" to mobileCountryCode,
            "mobileNetworkCode" to mobileNetworkCode,
            "radioAccessType" to if (networkType == "cellular") getRadioAccessType() else null,
            "restrictionState" to "unknown",
            "deviceManufacturer" to Build.MANUFACTURER,
            "deviceModel" to Build.MODEL,
            "osVersion" to Build.VERSION.RELEASE,
            "osSdkInt" to Build.VERSION.SDK_INT,
            "deviceAbi" to Build.SUPPORTED_ABIS.toList(),
            "deviceClass" to getDeviceClass(),
            "googlePlayServicesPresent" to googleServices.first,
            "googlePlayServicesVersion" to googleServices.second,
            "rootState" to rootState.first,
            "rootSignals" to rootState.second,
        )
    }

    private fun getDeviceClass(): String {
        val uiMode = activity.resources.configuration.uiMode
        // The type bits are masked out of uiMode first, so night-mode bits cannot affect the TV
        // check.
        if (uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) {
            return "tv"
        }
        // Uses the smallest width, so rotation does not change the result: 600dp or more gives
        // "tablet", 599 gives "phone".
        return if (activity.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
    }

    /**
     * Three outcomes: true with a version when the package is found, false with null when it is
     * not installed, and null with null when the lookup itself fails.
     */
    private fun getGooglePlayServicesStatus(): Pair<Boolean?, String?> {
        return try {
            val packageInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.packageManager.getPackageInfo(
                        "com.google.android.gms",
                        PackageManager.PackageInfoFlags.of(0)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    activity.packageManager.getPackageInfo("com.google.android.gms", 0)
                }
            val version =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On API 28 and later the long version code is used. Older releases only have
                    // the int field.
                    packageInfo.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toString()
                }
            true to version
        } catch (_: PackageManager.NameNotFoundException) {
            false to null
        } catch (e: RuntimeException) {
            NativeLogger.warnWithThrowable(
                LOG_TAG,
                "Unable to inspect Google Play Services",
                e
            )
            null to null
        }
    }

    private fun getRadioAccessType(): String {
        val networkType = try {
            // A RuntimeException here, such as a SecurityException when phone-state access is
            // missing, falls back to UNKNOWN, which maps to "unknown".
            telephonyManager?.dataNetworkType ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
        } catch (_: RuntimeException) {
            TelephonyManager.NETWORK_TYPE_UNKNOWN
        }
        return when (networkType) {
            TelephonyManager.NETWORK_TYPE_NR -> "5g"
            TelephonyManager.NETWORK_TYPE_LTE -> "4g"
            TelephonyManager.NETWORK_TYPE_IWLAN -> "iwlan"
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3g"
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_GSM -> "2g"
            else -> "unknown"
        }
    }

    /**
     * Collects the build-property and file-existence signals in insertion order without
     * duplicates, then derives a coarse verdict from them.
     */
    private fun getRootState(): Pair<String, List<String>> {
        return try {
            val signals = linkedSetOf<String>()
            if (Build.TAGS?.contains("test-keys", ignoreCase = true) == true) {
                signals.add("build_test_keys")
            }
            if (!Build.TYPE.equals("user", ignoreCase = true)) {
                signals.add("build_non_user")
            }
            listOf(
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su"
            ).any { File(it).exists() }.let { present ->
                if (present) signals.add("su_path_present")
            }
            listOf("/sbin/.magisk", "/data/adb/magisk").any { File(it).exists() }.let { present ->
                if (present) signals.add("magisk_path_present")
            }
            // Either path signal alone is enough. Otherwise two build signals are needed, so
            // test-keys plus a non-user build gives "likely", while a non-user build alone gives
            // "not_detected".
            val state =
                if (
                    signals.contains("su_path_present") ||
                    signals.contains("magisk_path_present") ||
                    signals.size >= 2
                ) {
                    "likely"
                } else {
                    "not_detected"
                }
            state to signals.toList()
        } catch (e: RuntimeException) {
            NativeLogger.warnWithThrowable(
                LOG_TAG,
                "Root heuristic collection failed",
                e
            )
            "unknown" to emptyList()
        }
    }

    /** Returns an OTHER snapshot when connectivity is unavailable or ACCESS_NETWORK_STATE is denied. */
    private fun currentNetworkSnapshot(): PhysicalNetworkSnapshot {
        // With no service or no permission, OTHER and not-validated are reported, but the
        // selector's current epoch is kept.
        val cm = connectivityManager ?: return recordBootCount(
            PhysicalNetworkSnapshot(
                NetworkType.OTHER,
                false,
                networkStateTracker.snapshot().epoch
            )
        )

        if (!hasNetworkStatePermission()) {
            return recordBootCount(
                PhysicalNetworkSnapshot(
                NetworkType.OTHER,
                false,
                networkStateTracker.snapshot().epoch
                )
            )
        }

        val activeNetwork = cm.activeNetwork
        if (activeNetwork == null) {
            // No active network is recorded in the selector as NONE with no network.
            networkStateTracker.setActive(null, NetworkType.NONE)
            return recordBootCount(networkStateTracker.snapshot())
        }

        // When capabilities are unavailable, the selector's existing snapshot is returned
        // unchanged.
        val caps = cm.getNetworkCapabilities(activeNetwork)
            ?: return recordBootCount(networkStateTracker.snapshot())
        reportNetworkState(activeNetwork, caps)
        return recordBootCount(networkStateTracker.snapshot())
    }

    /**
     * Persists a qualification record as a side effect and always returns its input unchanged, so
     * it can wrap any snapshot.
     */
    private fun recordBootCount(
        state: PhysicalNetworkSnapshot,
    ): PhysicalNetworkSnapshot {
        // Requires an allowed transport, a positive epoch and the permission. Otherwise nothing is
        // saved.
        if (state.transport in QualificationPhysicalNetwork.ALLOWED_TRANSPORTS && state.epoch > 0L && hasNetworkStatePermission()) {
            // NONE skips the network scan, so its record carries an empty available set.
            val available = if (state.transport == NetworkType.NONE) emptySet() else getAvailableNetworkTypes()
            // A transport listed as available-checked is saved only if a network of that type is
            // actually present now. Other allowed transports skip this check.
            if (state.transport !in QualificationPhysicalNetwork.AVAILABLE_TRANSPORTS || available.contains(state.transport)) {
                runCatching {
                    // A missing or unreadable boot count becomes null through runCatching, and the
                    // save is skipped.
                    Settings.Global.getInt(activity.contentResolver, Settings.Global.BOOT_COUNT).toLong()
                }.getOrNull()?.let { bootCount ->
                    val recordedAt = SystemClock.elapsedRealtime()
                    // Saves only with a positive uptime and a non-negative boot count.
                    if (recordedAt > 0L && bootCount >= 0L)
                        QualificationStore.save(
                            activity.applicationContext,
                            QualificationPhysicalNetwork(state, available, recordedAt, bootCount)
                        )
                }
            }
        }
        return state
    }

    /**
     * Classifies every known network and keeps only the types listed as available-checked; any
     * failure yields an empty set.
     */
    private fun getAvailableNetworkTypes(): Set<NetworkType> {
        val cm = connectivityManager ?: return emptySet()
        if (!hasNetworkStatePermission()) return emptySet()
        return runCatching {
            cm.allNetworks.mapNotNull { network ->
                cm.getNetworkCapabilities(network)?.let(::classifyCapabilities)
                    ?.takeIf { it in QualificationPhysicalNetwork.AVAILABLE_TRANSPORTS }
            }.toSet()
        }.getOrDefault(emptySet())
    }

    private fun hasNetworkStatePermission(): Boolean =
        ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_NETWORK_STATE
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Both query helpers run a full snapshot refresh, including recordBootCount, on every call.
     */
    private fun getNetworkStateMap(): Map<String, Any?> {
        return buildNetworkStateMap(currentNetworkSnapshot())
    }

    private fun currentNetworkType(): String {
        return networkTypeName(currentNetworkSnapshot().transport)
    }

    companion object {
        private const val LOG_TAG = "NetworkTypeHandler"
    }
}
