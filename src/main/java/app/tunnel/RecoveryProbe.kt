/*
 * Runs a recovery health proof across two sides joined by an Intent and a ResultReceiver. On the
 * app side, startRecoveryProbe checks that the command generation is current and the live session
 * is a connected tunnel for that generation and engine. It then sends a PROBE_RECOVERED_TUNNEL
 * intent to the engine's service and answers the Flutter result exactly once, from the receiver, a
 * 7,000 ms timeout or a start failure. On the service side, handleRecoveryIntent reads the extras,
 * arms the proxy login and probes through SOCKS on a background thread. The reduced result goes
 * back through the receiver as a Bundle. Generation checks on both sides make a superseded request
 * reply with staleResult instead of a proof.
 */
package app.tunnel

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.dalvovik.bratvpn.ConnectionState
import com.dalvovik.bratvpn.TunnelEngine
import com.dalvovik.bratvpn.LoopbackProxyAuthenticator
import com.dalvovik.bratvpn.LoopbackProxyLogin
import com.dalvovik.bratvpn.ProcessStateStore
import com.dalvovik.bratvpn.SingBoxService
import com.dalvovik.bratvpn.TunnelSession
import com.dalvovik.bratvpn.XrayService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

object RecoveryProbe {
    private fun runProbeAndReply(
        armed: Boolean,
        generation: Long,
        label: String,
        isCurrent: (Long) -> Boolean,
        probeUrls: List<String>,
        witnessRequired: Boolean,
        expectedExitIps: List<String>,
        exitProbeUrls: List<String>,
        intent: Intent,
        socksPort: Int,
        receiver: ResultReceiver,
    ) {
        // When the login could not be armed, no probe runs and the stale map is sent back.
        val proof = if (!armed) staleResult(generation) else {
            NativeLogger.info("AndroidRecoveryProbe", "$label call started")
            runProofIfCurrent(
                generation,
                { invokeIsCurrent(isCurrent, generation) },
                { runNativeProof(probeUrls, witnessRequired, expectedExitIps, exitProbeUrls, intent, socksPort) },
            )
        }
        // Strict comparison means a missing or non-Boolean payloadOk counts as false.
        val payloadOk = proof["payloadOk"] == true
        val witnessOk = proof["exitProof"] == "matched"
        NativeLogger.info(
            "AndroidRecoveryProbe",
            "$label verdict payload=$payloadOk witness=$witnessOk " +
                "exit=${proof["exitProof"] ?: "not_requested"}",
        )
        val payload = Bundle()
        // Only primitive and string values cross the process boundary; nulls are dropped.
        sanitizeProof(proof, expectedExitIps.isNotEmpty()).forEach { (key, value) ->
            when (value) {
                is Boolean -> payload.putBoolean(key, value)
                is Int -> payload.putInt(key, value)
                is Long -> payload.putLong(key, value)
                is String -> payload.putString(key, value)
            }
        }
        // A failed send is swallowed; the requesting side then finishes through its own 7,000 ms
        // timeout.
        runCatching { receiver.send(0, payload) }
    }

    private fun invokeIsCurrent(isCurrent: (Long) -> Boolean, generation: Long): Boolean =
        isCurrent(generation)

    /**
     * When no witness is required, the exit lists are emptied so only the payload URLs are probed.
     * The 6,000 ms overall budget is below the requester's 7,000 ms timeout.
     */
    private fun runNativeProof(
        probeUrls: List<String>,
        witnessRequired: Boolean,
        expectedExitIps: List<String>,
        exitProbeUrls: List<String>,
        intent: Intent,
        socksPort: Int,
    ): Map<String, Any?> = NetworkProbe.probeThroughSocks(
        probeUrls = probeUrls,
        expectedExitIps = if (witnessRequired) expectedExitIps else emptyList(),
        exitProbeUrls = if (witnessRequired) exitProbeUrls else emptyList(),
        forceRawWitness = intent.getBooleanExtra("forceRawExitWitness", false),
        overallTimeoutMs = 6_000L,
        socksPort = socksPort,
        requireExitIdentity = witnessRequired,
    )

    /**
     * Both the timeout and the receiver may try to answer the same Flutter result; the flag lets
     * only the first one reply, since a second reply on a Result is an error.
     */
    private fun completeOnce(
        delivered: Ref.BooleanRef,
        result: MethodChannel.Result,
        map: Map<String, Any?>,
    ) {
        if (delivered.element) return
        delivered.element = true
        result.success(map)
    }

    /**
     * Adding the pair to the stale map replaces its error value, so the reply carries
     * request-budget-timeout instead of stale-probe-generation.
     */
    private fun replyTimeout(
        generation: Long,
        delivered: Ref.BooleanRef,
        result: MethodChannel.Result,
    ) {
        completeOnce(
            delivered,
            result,
            staleResult(generation) + ("error" to "request-budget-timeout"),
        )
    }

    /**
     * Returns false if the generation is no longer current, if arming fails, or if either lambda
     * throws; armLogin is skipped when the generation is stale.
     */
    fun armLoginIfCurrent(
        generation: Long,
        isCurrent: (Long) -> Boolean,
        armLogin: () -> Boolean,
    ): Boolean = runCatching { isCurrent(generation) && armLogin() }.getOrDefault(false)

    /**
     * A null login sets no credentials and returns false; otherwise the user and pass are
     * registered for the probe SOCKS port.
     */
    fun applyCredentials(
        login: LoopbackProxyLogin?,
        authenticator: LoopbackProxyAuthenticator,
    ): Boolean {
        val value = login ?: return false
        authenticator.setCredentials(
            port = XrayService.PROBE_SOCKS_PORT,
            user = value.user,
            pass = value.pass,
        )
        return true
    }

    /**
     * The generation is checked both before and after the proof, so a proof that finishes after
     * the request was superseded is dropped. For example, if generation 5 is current at the start
     * but replaced during the probe, staleResult(5) is returned. Any exception becomes the
     * native-probe-error map.
     */
    fun runProofIfCurrent(
        generation: Long,
        isCurrent: () -> Boolean,
        runProof: () -> Map<String, Any?>,
    ): Map<String, Any?> = runCatching {
        if (!isCurrent()) return@runCatching staleResult(generation)
        val proof = runProof()
        if (!isCurrent()) return@runCatching staleResult(generation)
        proof + ("generation" to generation)
    }.getOrDefault(
        mapOf(
            "ok" to false,
            "payloadOk" to false,
            "generation" to generation,
            "error" to "native-probe-error",
        ),
    )

    fun handleRecoveryIntent(
        intent: Intent,
        socksPort: Int,
        isCurrent: (Long) -> Boolean,
        armLogin: () -> Boolean,
    ) {
        // Without a receiver there is nobody to answer, so the intent is ignored.
        val receiver = intent.getParcelableExtra<ResultReceiver>("recoveryReceiver")
            ?: return
        // A missing generation reads as 0, which the app side never treats as a recovered tunnel.
        val generation = intent.getLongExtra("generation", 0L)
        val label = if (intent.getBooleanExtra("healthProbe", false)) "Android adopted session native health proof" else "Android recovery native proof"
        // Defaults to true, matching the requester, which only sends false when Dart passed false.
        val witnessRequired = intent.getBooleanExtra("witnessRequired", true)
        // The requester caps each list at 16; payload and exit probe URLs are cut further to 3
        // here, while up to 16 exit IPs are kept.
        val probeUrls = intent.getStringArrayListExtra("probeUrls")
            .orEmpty()
            .take(3)
        val expectedExitIps = intent.getStringArrayListExtra("expectedExitIps")
            .orEmpty()
            .take(16)
        val exitProbeUrls = intent.getStringArrayListExtra("exitProbeUrls")
            .orEmpty()
            .take(3)
        // Arming happens on the calling thread before the probe thread starts, so the probe sees a
        // fixed armed value.
        val armed = armLoginIfCurrent(generation, isCurrent, armLogin)
        // The probe does network I/O for up to its 6,000 ms budget, so it runs on its own thread.
        Thread {
            runProbeAndReply(armed, generation, label, isCurrent, probeUrls, witnessRequired, expectedExitIps, exitProbeUrls, intent, socksPort, receiver)
        }.apply {
            name = "android-recovery-proof"
            start()
        }
    }

    /**
     * first is the session read now and second the baseline; equal recoveryEpoch values mean no
     * new recovery happened in between. A generation of 0 or below, or any null session, is
     * rejected; only first must be CONNECTED.
     */
    fun isRecoveredTunnel(
        first: TunnelSession?,
        second: TunnelSession?,
        engine: TunnelEngine,
        generation: Long,
    ): Boolean {
        if (generation <= 0L || first == null || second == null) return false
        return first.engine == engine &&
            first.generation == generation &&
            first.state == ConnectionState.CONNECTED &&
            first.recoveryEpoch == second.recoveryEpoch &&
            second.engine == engine &&
            second.generation == generation
    }

    fun startRecoveryProbe(
        activity: Activity,
        call: MethodCall,
        engine: TunnelEngine,
        commandIsCurrent: (Long) -> Boolean,
        result: MethodChannel.Result,
    ) {
        // Any numeric Dart type is accepted; a missing generation becomes 0 and fails the
        // recovered-tunnel check.
        val generation = (call.argument<Number>("generation"))?.toLong() ?: 0L
        val initialSession = ProcessStateStore.loadLiveSnapshot(activity)
        // Passing the same snapshot twice checks only that it is a connected session of this
        // engine and generation.
        if (!commandIsCurrent(generation) || !isRecoveredTunnel(initialSession, initialSession, engine, generation)) {
            result.success(staleResult(generation))
            return
        }

        // The receiver callbacks and the timeout are both posted to this main-looper handler, so
        // they run one after another on the main thread.
        val handler = Handler(Looper.getMainLooper())
        val delivered = Ref.BooleanRef()
        val timeout = Runnable {
            replyTimeout(generation, delivered, result)
        }
        val receiver = object : ResultReceiver(handler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                // A result arriving after the timeout has already replied is ignored.
                if (delivered.element) return
                handler.removeCallbacks(timeout)
                // The session is read again so a new recovery, engine change or generation change
                // during the probe turns the answer stale.
                val currentSession = ProcessStateStore.loadLiveSnapshot(activity)
                if (commandIsCurrent(generation) &&
                    isRecoveredTunnel(currentSession, initialSession, engine, generation) &&
                    resultData != null &&
                    resultData.getLong("generation") == generation
                ) {
                    // Missing boolean keys read as false; statusCode and elapsedMs are added only
                    // when the service included them.
                    val map = buildMap<String, Any?> {
                        put("generation", generation)
                        put("payloadOk", resultData.getBoolean("payloadOk"))
                        put("witnessOk", resultData.getBoolean("witnessOk"))
                        put("exitMatched", resultData.getBoolean("exitMatched"))
                        put("exitMismatch", resultData.getBoolean("exitMismatch"))
                        if (resultData.containsKey("statusCode")) put("statusCode", resultData.getInt("statusCode"))
                        if (resultData.containsKey("elapsedMs")) put("elapsedMs", resultData.getLong("elapsedMs"))
                        put("error", resultData.getString("error"))
                    }
                    completeOnce(delivered, result, map)
                    return
                }
                completeOnce(delivered, result, staleResult(generation))
            }
        }

        // Every engine other than XRAY is sent to SingBoxService.
        val serviceClass = if (engine == TunnelEngine.XRAY) XrayService::class.java else SingBoxService::class.java
        val intent = Intent(activity, serviceClass).apply {
            action = "com.dalvovik.bratvpn.PROBE_RECOVERED_TUNNEL"
            putExtra("generation", generation)
            putExtra("recoveryReceiver", receiver)
            // Only a Boolean true enables these flags, while witnessRequired stays on unless Dart
            // passes exactly false.
            putExtra("forceRawExitWitness", call.argument<Any>("forceRawExitWitness") == true)
            putExtra("healthProbe", call.argument<Any>("healthProbe") == true)
            putExtra("witnessRequired", call.argument<Any>("witnessRequired") != false)
            listOf("probeUrls", "exitProbeUrls", "expectedExitIps").forEach { key ->
                putStringArrayListExtra(key, ArrayList((call.argument<List<String>>(key) ?: emptyList()).take(16)))
            }
        }
        // The timeout is armed before the service starts, so even a service that never replies
        // ends the Flutter call.
        handler.postDelayed(timeout, 7_000)
        try {
            activity.startService(intent)
        } catch (e: Exception) {
            // If the service cannot be started, the pending timeout is cancelled and the call is
            // answered stale right away.
            handler.removeCallbacks(timeout)
            completeOnce(delivered, result, staleResult(generation))
        }
    }

    /**
     * Shared shape for every non-proof answer; callers may replace the error value.
     */
    fun staleResult(generation: Long): Map<String, Any?> = mapOf(
        "ok" to false,
        "payloadOk" to false,
        "generation" to generation,
        "error" to "stale-probe-generation",
    )

    /**
     * Reduces a proof to Bundle-friendly values. witnessOk follows exitProof alone, but
     * exitMatched and exitMismatch also need expected exit IPs; for example, exitProof matched
     * with no IPs gives witnessOk true and exitMatched false. statusCode and elapsedMs are kept
     * only as Int and Long.
     */
    fun sanitizeProof(proof: Map<String, Any?>, exitRequested: Boolean): Map<String, Any?> = buildMap {
        put("generation", proof["generation"])
        put("payloadOk", proof["payloadOk"] == true)
        put("witnessOk", proof["exitProof"] == "matched")
        put("exitMatched", exitRequested && proof["exitProof"] == "matched")
        put("exitMismatch", exitRequested && proof["exitProof"] == "mismatch")
        (proof["statusCode"] as? Int)?.let { put("statusCode", it) }
        (proof["elapsedMs"] as? Long)?.let { put("elapsedMs", it) }
        put("error", proof["error"] as? String)
    }
}
